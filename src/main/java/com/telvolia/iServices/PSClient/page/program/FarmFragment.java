/*
 * Builds a screen of views from a program's partition list, with each view driven by a
 * PartitionActor, and keeps those views in step with playback and remote commands. The inner
 * FarmDirector holds all shared state: the program, the actor list and the available and playing
 * flags. It is the object handed to ScheduleDirector. setProgram must come before play, and almost
 * every command is dropped unless the page is selected and a program is playing. Program
 * coordinates are scaled to the real screen size and placed through constraint biases. For the
 * four oversize layouts, only the first-display half is built here; a Presentation2nd on the
 * selected live-video route gets the other half, and commands are forwarded to it.
 */
package com.telvolia.iServices.PSClient.page.program;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.controller.ScheduleDirector;
import com.telvolia.iServices.PSClient.page.transformer.TransformerFragment;
import com.telvolia.iServices.PSClient.service.BGMHandler;
import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.view.AtToast;
import com.telvolia.iServices.PSClient.view.MarqueeTextView;
import com.telvolia.iServices.PSClient.view.MarqueeView;

import imm.cms.enums.EnumMediaType;
import imm.cms.enums.EnumPartitionType;
import imm.cms.info.ButtonPartition;
import imm.cms.info.ImagePartitionInfo;
import imm.cms.info.InteractionPartition;
import imm.cms.info.LabelPartitionInfo;
import imm.cms.info.PartitionInfo;
import imm.cms.info.PdfPartition;
import imm.cms.info.ProgramInfo;
import imm.cms.info.RssData;
import imm.cms.info.ScheduleInfo;
import imm.cms.info.StxtPartitionInfo;
import imm.cms.info.TablePartition;
import imm.cms.info.UrlPartitionInfo;
import imm.cms.info.VideoPartitionInfo;
import imm.cms.info.interaction.RespTranslator;
import imm.cms.logging.CSVLog;
import imm.cms.server.AtWebCommand;

import java.util.ArrayList;
import java.util.List;

import static com.telvolia.iServices.PSClient.utils.Specification.getLabelScaleHDMI2;

/**
 * Lays out the partitions of a program and mirrors the exceeding part onto a second presentation display.
 */
public class FarmFragment extends Fragment implements TransformerFragment.PageActionListener {

    /**
     * Per-instance tag. The identity hash tells apart log lines from different fragment instances.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    /**
     * Real screen size in pixels, refreshed on every onResume. Every addMember* method divides
     * these by the program or display rect to get its scale factors, so they must be set before
     * any program is laid out.
     */
    private int mWidthPixels, mHeightPixels;
    /**
     * Obtained in onCreate. Used to register route callbacks while resumed and to find the display
     * of the selected live-video route.
     */
    private MediaRouter mMediaRouter;
    /**
     * Non-null only while a presentation is shown on a second display. Every forwarding helper
     * checks it and does nothing when it is null.
     */
    private Presentation2nd mPresentation2nd;
    /**
     * Set from outside through setActionListener and may be null; each use checks it first.
     */
    private ActionListener mActionListener;
    /**
     * Background music player created in onCreate and released in onDestroy. The director plays,
     * pauses and stops it together with the partitions.
     */
    private BGMHandler mBGMHandler;

    /**
     * Parent of every member view and of the default background. clearAllMembers empties it
     * completely, so any placeholder must be added again afterwards.
     */
    private ConstraintLayout mFarmLayout;
    /**
     * Click-catching overlay. It starts INVISIBLE, and enableMask switches it between VISIBLE and
     * GONE.
     */
    private View mFarmMask;

    private final MaskViewListener mMaskViewListener = new MaskViewListener();
    private final MediaRouterCallback mMediaRouterCallback = new MediaRouterCallback();
    private final FarmDirector mFarmDirector = new FarmDirector();
    /**
     * Must stay below mFarmDirector. Field initializers run in declaration order, so moving this
     * line above it would pass null to ScheduleDirector.
     */
    private final ScheduleDirector mScheduleDirector = new ScheduleDirector(mFarmDirector);


    /**
     * Each split layout is two screen-sized halves in program coordinates: the 1ST rect starts at
     * the origin and is laid out here, and the matching 2ND rect is the half handed to the second
     * display. Example: a 3840x1080 program puts partitions inside x 0..1920 on this screen and
     * those inside 1920..3840 on the other. A 1920x2160 program splits at y = 1080 instead.
     */
    private static final Rect DISPLAY_1ST_LANDSCAPE            = new Rect(   0,    0, 1920, 1080);
    private static final Rect DISPLAY_2ND_LANDSCAPE_HORIZONTAL = new Rect(1920,    0, 3840, 1080);
    private static final Rect DISPLAY_2ND_LANDSCAPE_VERTICAL   = new Rect(   0, 1080, 1920, 2160);
    private static final Rect DISPLAY_1ST_PORTRAIT             = new Rect(   0,    0, 1080, 1920);
    private static final Rect DISPLAY_2ND_PORTRAIT_HORIZONTAL  = new Rect(1080,    0, 2160, 1920);
    private static final Rect DISPLAY_2ND_PORTRAIT_VERTICAL    = new Rect(   0, 1920, 1080, 3840);
    private static final MLog Log = new MLog(true);


    /**
     * Creates the fragment with an empty arguments bundle, so a framework re-creation after
     * process death goes through the public no-argument constructor the same way.
     */
    public static FarmFragment newInstance() {
        FarmFragment fragment = new FarmFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public FarmFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // The router is used for the whole fragment life: onResume and onPause add and remove the
        // route callback, and hasSecondPresentation and showSecondPresentation query the selected
        // route.
        mMediaRouter = (MediaRouter) getContext().getSystemService(Context.MEDIA_ROUTER_SERVICE );
        mBGMHandler = new BGMHandler(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_farm, container, false);

        // IDs are resolved first because initViews uses both fields.
        initViewIDs(view);
        initViews();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen size is read before anything else on resume, because any layout built
        // afterwards scales by it.
        updateScreenSize();
        // Only reports the current program (possibly null) to the director's callback; it does not
        // rebuild or restart playback.
        mFarmDirector.onFragmentResume();
        // Route changes are only watched while resumed; onPause removes this same callback object.
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the director also stops every partition and the music and dismisses the second
        // display; see onFragmentPause.
        mFarmDirector.onFragmentPause();
        mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    @Override
    public void onDestroy() {
        // onCreate makes a new handler with its own worker thread each time.
        mBGMHandler.release();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returns false, so no key event is consumed by this page.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Back is reported as handled (true) whether or not a listener is set. The only action is
        // asking the host to hide the system UI.
        if (mActionListener != null) mActionListener.onHideSystemUI();
        return true;
    }

    @Override
    public void onPageLeft() {
        // Leaving the page makes the director unavailable, which stops and removes every actor and
        // the music. setProgram, play and all commands are then refused until onPageSelected.
        mFarmDirector.onAvailable(false);
    }

    @Override
    public void onPageSelected() {
        // Only re-enables the director. No program is rebuilt or played here; the schedule side
        // has to call setProgram and play again.
        mFarmDirector.onAvailable(true);
    }

    public void setActionListener(ActionListener mActionListener) {
        this.mActionListener = mActionListener;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////

    private void initViewIDs(View fragmentView) {
        // farmMask is looked up on the whole fragment view, while farmLayout is the container that
        // all members go into.
        mFarmMask = fragmentView.findViewById(R.id.farmMask);
        mFarmLayout = (ConstraintLayout) fragmentView.findViewById(R.id.farmLayout);
    }

    private void initViews() {
        // Clicks on the mask reach the director's callback through MaskViewListener.
        mFarmMask.setOnClickListener(mMaskViewListener);
        mFarmMask.setVisibility(View.INVISIBLE);
        // The layout is emptied before the placeholder is added, so the placeholder ends up as its
        // only child.
        mFarmLayout.removeAllViews();
        addDefaultBackground();
    }

    /**
     * Scales both rects from program coordinates to screen pixels and constrains a new view inside
     * the layout. Every addMember* method repeats these steps. The scale is taken against
     * measuredRect, so that rect maps onto the whole screen. Example: measured (0,0,1920,1080) on
     * a 1280x720 screen gives scales of 0.667 on both axes, and marked (480,270,960,540) becomes
     * (320,180,640,360), a 320x180 view. The view is added before returning, and each later
     * addition draws on top of it.
     */
    private Button addMemberButton(Rect measuredRect, Rect markedRect, int viewId) {
        float hScale = (float) mWidthPixels / measuredRect.width();
        float vScale = (float) mHeightPixels / measuredRect.height();
        Rect modifiedMeasuredRect = resizeRect(measuredRect, hScale, vScale);
        Rect modifiedMarkedRect = resizeRect(markedRect, hScale, vScale);
        ConstraintLayout.LayoutParams params = createMemberLayoutParams(mFarmLayout.getId(), modifiedMeasuredRect, modifiedMarkedRect);
        Button button = new Button(getContext());
        button.setId(viewId);
        button.setLayoutParams(params);
        // Buttons get an all-caps transformation from the theme by default; clearing it shows the
        // partition text exactly as given.
        button.setTransformationMethod(null);
        Log.d(TAG, "addMemberButton():  @ bias ("
                + params.horizontalBias + ", " + params.verticalBias + "), scale ("
                + hScale + ", " + vScale + ")");
        mFarmLayout.addView(button);
        return button;
    }
    
    /**
     * Same scaling and placement as addMemberButton. Used for the program background and for PDF
     * partitions.
     */
    private ImageView addMemberImage(Rect measuredRect, Rect markedRect, int viewId) {
        float hScale = (float) mWidthPixels / measuredRect.width();
        float vScale = (float) mHeightPixels / measuredRect.height();
        Rect modifiedMeasuredRect = resizeRect(measuredRect, hScale, vScale);
        Rect modifiedMarkedRect = resizeRect(markedRect, hScale, vScale);
        ConstraintLayout.LayoutParams params = createMemberLayoutParams(mFarmLayout.getId(), modifiedMeasuredRect, modifiedMarkedRect);
        ImageView imageView = new ImageView(getContext());
        imageView.setId(viewId);
        imageView.setLayoutParams(params);
        // FIT_XY stretches the picture to the view bounds and ignores its aspect ratio, so the
        // image fills the partition exactly.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Log.d(TAG, "addMemberImage():  @ bias ("
                + params.horizontalBias + ", " + params.verticalBias + "), scale ("
                + hScale + ", " + vScale + ")");
        mFarmLayout.addView(imageView);
        return imageView;
    }

    /**
     * Same scaling and placement as addMemberButton, for image partitions and for the image layer
     * of versatile and interaction partitions.
     */
    private ImageSwitcher addMemberImageSwitcher(Rect measuredRect, Rect markedRect, int viewId) {
        float hScale = (float) mWidthPixels / measuredRect.width();
        float vScale = (float) mHeightPixels / measuredRect.height();
        Rect modifiedMeasuredRect = resizeRect(measuredRect, hScale, vScale);
        Rect modifiedMarkedRect = resizeRect(markedRect, hScale, vScale);
        ConstraintLayout.LayoutParams params = createMemberLayoutParams(mFarmLayout.getId(), modifiedMeasuredRect, modifiedMarkedRect);
        ImageSwitcher imageSwitcher = new ImageSwitcher(getContext());
        imageSwitcher.setId(viewId);
        imageSwitcher.setLayoutParams(params);

        // prepare the two ImageViews the ImageSwitcher flips between
        for(int i=0; i<2; i++) {
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            imageSwitcher.addView(iv, -1,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        Log.d(TAG, "addMemberImageSwitcher():  @ bias ("
                + params.horizontalBias + ", " + params.verticalBias + "), scale ("
                + hScale + ", " + vScale + ")");
        mFarmLayout.addView(imageSwitcher);
        return imageSwitcher;
    }

    /**
     * Same scaling and placement as addMemberButton. Label and table partitions both render into
     * the TextView this returns.
     */
    private TextView addMemberLabel(Rect measuredRect, Rect markedRect, int viewId) {
        float hScale = (float) mWidthPixels / measuredRect.width();
        float vScale = (float) mHeightPixels / measuredRect.height();
        Rect modifiedMeasuredRect = resizeRect(measuredRect, hScale, vScale);
        Rect modifiedMarkedRect = resizeRect(markedRect, hScale, vScale);
        ConstraintLayout.LayoutParams params = createMemberLayoutParams(mFarmLayout.getId(), modifiedMeasuredRect, modifiedMarkedRect);
        // AppCompatTextView keeps the appcompat text styling features on older platform versions.
        TextView label = new AppCompatTextView(getContext());
        label.setId(viewId);
        label.setLayoutParams(params);
        Log.d(TAG, "addMemberLabel():  @ bias ("
                + params.horizontalBias + ", " + params.verticalBias + "), scale ("
                + hScale + ", " + vScale + ")");
        mFarmLayout.addView(label);
        return label;
    }

    /**
     * Builds a MarqueeView with the same placement as addMemberButton.
     */
    private MarqueeView addMemberMarquee(Rect measuredRect, Rect markedRect, int viewId) {
        float hScale = (float) mWidthPixels / measuredRect.width();
        float vScale = (float) mHeightPixels / measuredRect.height();
        Rect modifiedMeasuredRect = resizeRect(measuredRect, hScale, vScale);
        Rect modifiedMarkedRect = resizeRect(markedRect, hScale, vScale);
        ConstraintLayout.LayoutParams params = createMemberLayoutParams(mFarmLayout.getId(), modifiedMeasuredRect, modifiedMarkedRect);
        MarqueeView marqueeView = new MarqueeView(getContext());
        marqueeView.setId(viewId);
        marqueeView.setLayoutParams(params);
        Log.d(TAG, "addMemberMarquee():  @ bias ("
                + params.horizontalBias + ", " + params.verticalBias + "), scale ("
                + hScale + ", " + vScale + ")");
        mFarmLayout.addView(marqueeView);
        return marqueeView;
    }

    /**
     * Same placement as addMemberButton, for scrolling-text partitions, which ActorTextMarquee
     * drives.
     */
    private MarqueeTextView addMemberTextViewMarquee(Rect measuredRect, Rect markedRect, int viewId) {
        float hScale = (float) mWidthPixels / measuredRect.width();
        float vScale = (float) mHeightPixels / measuredRect.height();
        Rect modifiedMeasuredRect = resizeRect(measuredRect, hScale, vScale);
        Rect modifiedMarkedRect = resizeRect(markedRect, hScale, vScale);
        ConstraintLayout.LayoutParams params = createMemberLayoutParams(mFarmLayout.getId(), modifiedMeasuredRect, modifiedMarkedRect);
        MarqueeTextView marqueeView = new MarqueeTextView(getContext());
        marqueeView.setId(viewId);
        marqueeView.setLayoutParams(params);
        Log.d(TAG, "addMemberTextViewMarquee():  @ bias ("
                + params.horizontalBias + ", " + params.verticalBias + "), scale ("
                + hScale + ", " + vScale + ")");
        mFarmLayout.addView(marqueeView);
        return marqueeView;
    }

    /**
     * Same placement as addMemberButton. The WebView serves URL and YouTube partitions and the web
     * layer of versatile and interaction partitions.
     */
    private WebView addMemberURL(Rect measuredRect, Rect markedRect, int viewId) {
        float hScale = (float) mWidthPixels / measuredRect.width();
        float vScale = (float) mHeightPixels / measuredRect.height();
        Rect modifiedMeasuredRect = resizeRect(measuredRect, hScale, vScale);
        Rect modifiedMarkedRect = resizeRect(markedRect, hScale, vScale);
        ConstraintLayout.LayoutParams params = createMemberLayoutParams(mFarmLayout.getId(), modifiedMeasuredRect, modifiedMarkedRect);
        WebView webView = new WebView(getContext());
        // Without focus the WebView cannot take key input away from the fragment's own views.
        webView.setFocusable(false);
        webView.setId(viewId);
        webView.setLayoutParams(params);
        Log.d(TAG, "addMemberURL():  @ bias ("
                + params.horizontalBias + ", " + params.verticalBias + "), scale ("
                + hScale + ", " + vScale + ")");
        mFarmLayout.addView(webView);
        return webView;
    }

    /**
     * Pairs the container, which carries the constraint params and the view id, with the VideoView
     * inside it. An actor then plays through the child while the whole container is placed and
     * removed as one view.
     */
    protected static class VideoViewHolder {
        protected final View container;
        protected final VideoView child;

        VideoViewHolder(View container, VideoView child) {
            this.container = container;
            this.child = child;
        }
    }

    /**
     * Same scaling as addMemberButton, but the constraint params go on a RelativeLayout wrapper
     * rather than on the VideoView itself.
     */
    private VideoViewHolder addMemberVideoView(Rect measuredRect, Rect markedRect, int viewId) {
        float hScale = (float) mWidthPixels / measuredRect.width();
        float vScale = (float) mHeightPixels / measuredRect.height();
        Rect modifiedMeasuredRect = resizeRect(measuredRect, hScale, vScale);
        Rect modifiedMarkedRect = resizeRect(markedRect, hScale, vScale);
        ConstraintLayout.LayoutParams params = createMemberLayoutParams(mFarmLayout.getId(), modifiedMeasuredRect, modifiedMarkedRect);
        RelativeLayout container = new RelativeLayout(getContext());

        container.setId(viewId);
        container.setLayoutParams(params);

        RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The video is pinned to all four edges of the wrapper as well as sized MATCH_PARENT, so
        // it takes the wrapper's full bounds.
        videoViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        videoViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        videoViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        videoViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        VideoView videoView = new VideoView(getContext());
        container.addView(videoView, videoViewParams);

        Log.d(TAG, "addMemberVideoView():  @ bias ("
                + params.horizontalBias + ", " + params.verticalBias + "), scale ("
                + hScale + ", " + vScale + ")");

        // Only the container goes into mFarmLayout; the VideoView reaches the layout through it.
        mFarmLayout.addView(container);
        return new VideoViewHolder(container, videoView);
    }

    /**
     * Same placement as addMemberButton. TextClock updates its own text as time passes, so the
     * TIME actor only has to style it.
     */
    private TextClock addMemberTextClock(Rect measuredRect, Rect markedRect, int viewId) {
        float hScale = (float) mWidthPixels / measuredRect.width();
        float vScale = (float) mHeightPixels / measuredRect.height();
        Rect modifiedMeasuredRect = resizeRect(measuredRect, hScale, vScale);
        Rect modifiedMarkedRect = resizeRect(markedRect, hScale, vScale);
        ConstraintLayout.LayoutParams params = createMemberLayoutParams(mFarmLayout.getId(), modifiedMeasuredRect, modifiedMarkedRect);
        TextClock clock = new TextClock(getContext());
        clock.setId(viewId);
        clock.setLayoutParams(params);
        Log.d(TAG, "addMemberTextClock():  @ bias ("
                + params.horizontalBias + ", " + params.verticalBias + "), scale ("
                + hScale + ", " + vScale + ")");
        mFarmLayout.addView(clock);
        return clock;
    }

    /**
     * Fallback member for partitions no actor type handles. It shows the partition name centred so
     * the unsupported area stays visible.
     */
    private View addMemberTextBox(Rect measuredRect, Rect markedRect, int viewId, CharSequence description) {
        float hScale = (float) mWidthPixels / measuredRect.width();
        float vScale = (float) mHeightPixels / measuredRect.height();
        Rect modifiedMeasuredRect = resizeRect(measuredRect, hScale, vScale);
        Rect modifiedMarkedRect = resizeRect(markedRect, hScale, vScale);

        ConstraintLayout.LayoutParams params = createMemberLayoutParams(mFarmLayout.getId(), modifiedMeasuredRect, modifiedMarkedRect);
        TextView box = new TextView(getContext());
        box.setId(viewId);
        // 0x7F000000 is black at about half alpha; the text itself is opaque black at 14 sp.
        box.setBackgroundColor(0x7F000000);
        box.setGravity(Gravity.CENTER);
        box.setLayoutParams(params);
        box.setText(description);
        box.setTextColor(0xFF000000);
        box.setTextSize(14f);
        Log.d(TAG, "addMemberTextBox(): " + description + " @ bias ("
                + params.horizontalBias + ", " + params.verticalBias + "), scale ("
                + hScale + ", " + vScale + ")");

        mFarmLayout.addView(box);
        return box;
    }

    /**
     * Full-screen placeholder shown while no program is laid out. initViews and stop() add it, and
     * setProgram removes it. MATCH_CONSTRAINT with all four edges on the parent makes it fill the
     * layout.
     */
    private void addDefaultBackground() {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);

        params.leftToLeft = mFarmLayout.getId();
        params.rightToRight = mFarmLayout.getId();
        params.topToTop = mFarmLayout.getId();
        params.bottomToBottom = mFarmLayout.getId();

        ImageView background = new ImageView(getContext());
        // The id is the layout's own id plus one; clearDefaultBackground looks for this exact id.
        background.setId(mFarmLayout.getId() + 1);
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        // The portrait image is chosen only when the configuration reports portrait. Landscape and
        // an undefined orientation both get the landscape image.
        background.setImageResource(!isScreenLandscape() && isScreenPortrait() ? R.mipmap.farm_background_portrait : R.mipmap.farm_background);
        background.setLayoutParams(params);
        Log.d(TAG, "addDefaultBackground(): " + background);
        mFarmLayout.addView(background);
    }

    private void clearDefaultBackground(){
        // Returns null when the placeholder is already gone, for example after clearAllMembers
        // emptied the layout, so the removal is skipped.
        View view = mFarmLayout.findViewById(mFarmLayout.getId() +1);
        if (view != null) {
            Log.d(TAG, "clearDefaultBackground(): " + view);
            mFarmLayout.removeView(view);
        }
    }

    private void clearMember(View view) {
        Log.i(TAG, "clearMember(): " + view);

        // A null view is only logged; removeView is never reached with it.
        if (view == null) return;
        mFarmLayout.removeView(view);
    }

    /**
     * Removes every child fragment and every view of the layout, the default background included.
     * Each fragment removal is its own transaction, and commit() runs it later on the main thread,
     * while removeAllViews acts at once.
     */
    private void clearAllMembers() {
        Log.i(TAG, "clearAllMembers()");
        for(Fragment fragment: getChildFragmentManager().getFragments()) {
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
        }
        mFarmLayout.removeAllViews();
    }

    /**
     * Sizes the view to markedRect in pixels and ties all four edges to the parent, so its
     * position comes only from the two biases. ConstraintLayout puts such a view at parentStart +
     * bias * (parentSize - viewSize). The normalize methods solve that equation for markedRect's
     * place inside measuredRect.
     */
    private ConstraintLayout.LayoutParams createMemberLayoutParams(int parentId, Rect measuredRect, Rect markedRect) {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                markedRect.width(), markedRect.height());

        params.leftToLeft = parentId;
        params.rightToRight = parentId;
        params.topToTop = parentId;
        params.bottomToBottom = parentId;
        params.horizontalBias = normalizeHorizontalBias(measuredRect, markedRect);
        params.verticalBias = normalizeVerticalBias(measuredRect, markedRect);
        return params;
    }

    /**
     * Each edge is scaled on its own and truncated toward zero. Example: 481 * 0.667 = 320.8
     * becomes 320, so a scaled size can be a pixel off the exact product.
     */
    private Rect resizeRect(Rect rect, float hScale, float vScale) {
        return new Rect((int) (rect.left * hScale), (int) (rect.top * vScale),
                (int) (rect.right * hScale), (int) (rect.bottom * vScale));
    }

    /**
     * Bias = (marked centre - lowest possible centre) / (highest - lowest possible centre).
     * Example: measured 0..1920 and marked 480..960 (width 480) give a lowest centre of 240, a
     * highest of 1680 and a centre of 720, so the bias is 480/1440 = 0.333. Then 0.333 * (1920 -
     * 480) = 480 puts the left edge back at 480. width() / 2 is integer division done before the
     * float conversion, so odd widths lose half a pixel.
     */
    private float normalizeHorizontalBias(Rect measuredRect, Rect markedRect) {
        float leftInRange = measuredRect.left + markedRect.width() / 2;
        float rightInRange = measuredRect.right - markedRect.width() / 2;
        float halfCenterX = (float) markedRect.centerX() - leftInRange;
        float halfShift = rightInRange - leftInRange;
        float biasValue = halfCenterX / halfShift;

        // When the marked rect is as wide as measured, both ends meet and the division would be
        // 0/0 = NaN, so 0.5 is returned instead.
        return leftInRange == rightInRange ? 0.5f : biasValue;
    }

    /**
     * Same computation on the vertical axis. Example: measured 0..1080 and marked 540..1080
     * (height 540) give a lowest centre of 270, a highest of 810 and a centre of 810, so the bias
     * is 1.0 and the view is bottom-aligned.
     */
    private float normalizeVerticalBias(Rect measuredRect, Rect markedRect) {
        float topInRange = measuredRect.top + markedRect.height() / 2;
        float bottomInRange = measuredRect.bottom - markedRect.height() / 2;
        float halfCenterY = (float) markedRect.centerY() - topInRange;
        float halfShift = bottomInRange - topInRange;
        float biasValue = halfCenterY / halfShift;

        // Equal ends mean the marked rect is exactly as tall as measured; 0.5 replaces the NaN the
        // division would give.
        return topInRange == bottomInRange ? 0.5f : biasValue;
    }

    /**
     * getRealSize, from API 19 on, reports the whole display including areas under system bars.
     * Older versions fall back to getSize, which leaves out the decor. getActivity() must be
     * non-null, which holds while resumed.
     */
    private void updateScreenSize() {
        Point size = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getActivity().getWindowManager().getDefaultDisplay().getRealSize(size);
        else
            getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        mWidthPixels = size.x;
        mHeightPixels = size.y;

        Log.i(TAG, "updateScreenSize(): (" + mWidthPixels + ", " + mHeightPixels + ")");
    }

    private boolean isScreenLandscape() {
        // Only the current configuration counts. Both checks return false for
        // ORIENTATION_UNDEFINED, so every split branch is skipped in that case.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean isScreenPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Presentation displays on a media route need API 17. True only when a live-video route is
     * selected and it reports a display to present on.
     */
    private boolean hasSecondPresentation() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "hasSecondPresentation(): Not support!");
            return false;
        }
        return mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO) != null
                && mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO).getPresentationDisplay() != null;
    }

    /**
     * Shows the program half given by location on the selected route's display, with callback
     * receiving the actors' events there. Does nothing below API 17 or when no route display
     * exists.
     */
    private void showSecondPresentation(final ProgramInfo program,
                                        final Rect location,
                                        final PartitionActor.Callback callback) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "showSecondPresentation(): Not support!");
            return;
        }
        if (!hasSecondPresentation()) {
            Log.w(TAG, "showSecondPresentation(): Not available!");
            return;
        }
        // The display is read again here, after hasSecondPresentation checked it, so the
        // presentation targets the route's current display.
        Display display = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO).getPresentationDisplay();

        // Dismiss the presentation if it is on another display.
        if (mPresentation2nd != null && mPresentation2nd.getDisplay() != display) {
            Log.i(TAG, "showSecondPresentation(): Dismissing presentation because the current route no longer "
                    + "has a presentation display.");
            mPresentation2nd.dismiss();
            mPresentation2nd = null;
        }

        // A presentation that already runs on this display is left as it is: program, location and
        // callback are only set on a newly created one.
        if (mPresentation2nd == null && display != null) {
            Log.i(TAG, "showSecondPresentation(): Showing presentation on " + display);
            mPresentation2nd = new Presentation2nd(getContext(), display);
            mPresentation2nd.setProgram(program, location);
            mPresentation2nd.setCallback(callback);

            try {
                // show() throws InvalidDisplayException if the display went away after the route
                // was queried.
                mPresentation2nd.show();
            } catch (WindowManager.InvalidDisplayException ex) {
                Log.w(TAG, "showSecondPresentation(): Couldn't show presentation! "
                        + "Display was removed in the meantime. " + ex);
                // The reference is dropped, so the next call builds a fresh presentation rather
                // than reusing one that never showed.
                mPresentation2nd = null;
            }
        }
    }

    /**
     * Each forwarding helper from here on has the same shape. It does nothing below API 17 or when
     * no presentation is shown; otherwise it makes the same call on Presentation2nd with the same
     * arguments. The director calls them after its local actors, whether or not any local actor
     * matched, because the partition may lie on the other half.
     */
    private void startSecondPresentationPlaylist(String partitionID, String playlistKey) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "startSecondPresentationPlaylist(): Not support!");
            return;
        }
        if(mPresentation2nd != null) {
            Log.i(TAG, "startSecondPresentationPlaylist(): partitionID=" + partitionID + ", playlistKey=" + playlistKey);
            mPresentation2nd.startPlaylist(partitionID, playlistKey);
        }
    }

    /**
     * Forwards a next-page step for a PDF partition to the second display, under the same guards.
     */
    private void startSecondPresentationPdfPageNext(String partitionID) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "startSecondPresentationPdfPageNext(): Not support!");
            return;
        }
        if(mPresentation2nd != null) {
            Log.i(TAG, "startSecondPresentationPdfPageNext(): partitionID=" + partitionID);
            mPresentation2nd.startPdfPageNext(partitionID);
        }
    }

    /**
     * Forwards a previous-page step for a PDF partition to the second display, under the same
     * guards.
     */
    private void startSecondPresentationPdfPagePrev(String partitionID) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "startSecondPresentationPdfPagePrev(): Not support!");
            return;
        }
        if(mPresentation2nd != null) {
            Log.i(TAG, "startSecondPresentationPdfPagePrev(): partitionID=" + partitionID);
            mPresentation2nd.startPdfPagePrev(partitionID);
        }
    }

    /**
     * Forwards a next-item step of a partition's playlist to the second display.
     */
    private void startSecondPresentationPlaylistNext(String partitionID) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "startSecondPresentationPlaylistNext(): Not support!");
            return;
        }
        if(mPresentation2nd != null) {
            Log.i(TAG, "startSecondPresentationPlaylistNext(): partitionID=" + partitionID);
            mPresentation2nd.startPlaylistNext(partitionID);
        }
    }

    /**
     * Forwards a previous-item step of a partition's playlist to the second display.
     */
    private void startSecondPresentationPlaylistPrev(String partitionID) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "startSecondPresentationPlaylistPrev(): Not support!");
            return;
        }
        if(mPresentation2nd != null) {
            Log.i(TAG, "startSecondPresentationPlaylistPrev(): partitionID=" + partitionID);
            mPresentation2nd.startPlaylistPrev(partitionID);
        }
    }

    /**
     * Asks the second display to rebuild and restart the partition, matching the local
     * resumePartition.
     */
    private void resumeSecondPresentationPartition(String partitionID) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "resumeSecondPresentationPartition(): Not support!");
            return;
        }
        if(mPresentation2nd != null) {
            Log.i(TAG, "resumeSecondPresentationPartition(): " + partitionID);
            mPresentation2nd.resumePartition(partitionID);
        }
    }

    /**
     * Forwards the whole remote request; the presentation picks the partition from it.
     */
    private void startSecondPresentationPartition(AtWebCommand.Request request) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "startSecondPresentationPartition(): Not support!");
            return;
        }
        if(mPresentation2nd != null) {
            Log.i(TAG, "startSecondPresentationPartition(): " + request);
            mPresentation2nd.startPartition(request);
        }
    }

    /**
     * Forwards a stop request for one partition to the second display.
     */
    private void stopSecondPresentationPartition(AtWebCommand.Request request) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "stopSecondPresentationPartition(): Not support!");
            return;
        }
        if(mPresentation2nd != null) {
            Log.i(TAG, "stopSecondPresentationPartition(): " + request);
            mPresentation2nd.stopPartition(request);
        }
    }

    /**
     * Forwards new label or table text to the second display.
     */
    private void setSecondPresentationLabel(AtWebCommand.Request request) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "setSecondPresentationLabel(): Not support!");
            return;
        }
        if(mPresentation2nd != null) {
            Log.i(TAG, "setSecondPresentationLabel(): " + request);
            mPresentation2nd.setLabel(request);
        }
    }

    /**
     * Forwards a media replacement (image, video, HTML or PDF) to the second display.
     */
    private void playSecondPresentationMedia(AtWebCommand.Request request) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "playSecondPresentationMedia(): Not support!");
            return;
        }
        if(mPresentation2nd != null) {
            Log.i(TAG, "playSecondPresentationMedia(): " + request);
            mPresentation2nd.playMedia(request);
        }
    }

    /**
     * Forwards a web replacement to the second display.
     */
    private void playSecondPresentationWeb(AtWebCommand.Request request) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "playSecondPresentationWeb(): Not support!");
            return;
        }
        if(mPresentation2nd != null) {
            Log.i(TAG, "playSecondPresentationWeb(): " + request);
            mPresentation2nd.playWeb(request);
        }
    }

    /**
     * Forwards a stream replacement to the second display.
     */
    private void playSecondPresentationStream(AtWebCommand.Request request) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "playSecondPresentationStream(): Not support!");
            return;
        }
        if(mPresentation2nd != null) {
            Log.i(TAG, "playSecondPresentationStream(): " + request);
            mPresentation2nd.playStream(request);
        }
    }

    /**
     * Passes an RSS item to the second display, matching the local update to marquees.
     */
    private void update2ndPresentation(RssData.Item item) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "update2ndPresentation(): Not support!");
            return;
        }
        if(mPresentation2nd != null) {
            Log.i(TAG, "update2ndPresentation(): " + item);
            mPresentation2nd.update(item);
        }
    }

    /**
     * The callback is cleared before dismissing, and the reference is dropped, so a later
     * showSecondPresentation creates a new presentation.
     */
    private void dismissSecondPresentation() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(TAG, "dismissSecondPresentation(): Not support!");
            return;
        }
        if(mPresentation2nd != null) {
            Log.i(TAG, "dismissSecondPresentation(): Dismissing presentation! " + mPresentation2nd);
            mPresentation2nd.setCallback(null);
            mPresentation2nd.dismiss();
            mPresentation2nd = null;
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////

    public interface ActionListener {
        /**
         * Called by onBackPressed.
         */
        void onHideSystemUI();
        /**
         * Called from play() with the schedule name and program ID, after all partitions have
         * started.
         */
        void onPlayProgram(String scheduleName, String program);
        /**
         * Called from stop() with the same schedule name and program ID, after the partitions, the
         * second display and the music have stopped.
         */
        void onStopProgram(String scheduleName, String program);
    }

    /**
     * Canvas sizes a program can have, recognised from its location rect. The four oversize sizes
     * are the split layouts shared with a second display.
     */
    public enum Presentation {
        LANDSCAPE(1920, 1080),
        LANDSCAPE_3840x1080(3840, 1080),
        LANDSCAPE_1920x2160(1920, 2160),
        PORTRAIT_2160x1920(2160, 1920),
        PORTRAIT_1080x3840(1080, 3840),
        PORTRAIT(1080, 1920);

        public final int width;
        public final int height;

        Presentation(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Only the four exact oversize pairs map to split layouts. Example: 3840x1080 gives
         * LANDSCAPE_3840x1080, while 3840x1081 falls through to LANDSCAPE.
         */
        public static Presentation translate(int width, int height) {
            if (width == 3840 && height == 1080) return LANDSCAPE_3840x1080;
            if (width == 1920 && height == 2160) return LANDSCAPE_1920x2160;
            if (width == 2160 && height == 1920) return PORTRAIT_2160x1920;
            if (width == 1080 && height == 3840) return PORTRAIT_1080x3840;
            // >= sends a square size to LANDSCAPE. Example: 1280x720 gives LANDSCAPE, 720x1280
            // gives PORTRAIT and 1080x1080 gives LANDSCAPE.
            return width >= height ? LANDSCAPE : PORTRAIT;
        }

        public static Presentation translate(Rect location) {
            // A program without a location counts as plain LANDSCAPE.
            return location == null ? LANDSCAPE : translate(location.width(), location.height());
        }
    }

    /**
     * Route listener registered only between onResume and onPause. Selection changes are only
     * logged; presentation display changes are passed to the director after a delay.
     */
    private class MediaRouterCallback extends MediaRouter.SimpleCallback  {
        private final String TAG = "FarmFragment#" + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        /**
         * Created with the fragment, so it posts to the looper of the thread that constructed the
         * fragment.
         */
        private final Handler mHandler = new Handler();
        private final DisplayChangeRunnable mDisplayChangeRunnable = new DisplayChangeRunnable();

        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            Log.d(TAG, "onRouteSelected(): type=" + type + ", info=" + info);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            Log.d(TAG, "onRouteUnselected(): type=" + type + ", info=" + info);
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.d(TAG, "onRoutePresentationDisplayChanged(): info=" + info);

            // Debounce display changes: only the last one within 100 ms is handled
            mDisplayChangeRunnable.setupRouter(router, info);
            // There is a single runnable whose fields setupRouter overwrites, so an earlier
            // pending change is not kept on its own; only the newest router and route reach the
            // director.
            mHandler.removeCallbacks(mDisplayChangeRunnable);
            mHandler.postDelayed(mDisplayChangeRunnable, 100);
        }

        /**
         * Holds the router and route of the most recent change until the delayed run.
         */
        private class DisplayChangeRunnable implements Runnable {
            private MediaRouter mRouter;
            private MediaRouter.RouteInfo mInfo;

            @Override
            public void run() {
                // Runs on the handler's looper and hands the saved route to the director, which
                // dismisses the presentation and shows it again if needed.
                mFarmDirector.onRoutePresentationDisplayChanged(mRouter, mInfo);
            }

            protected void setupRouter(MediaRouter router, MediaRouter.RouteInfo info) {
                this.mRouter = router;
                this.mInfo = info;
            }
        }
    }


    /**
     * Implements IFarmDirector for the schedule side. It holds the current program and the actors
     * built from it, and gates work on bAvailable (page selected) and bPlaying. Actors sit in
     * mPartitionActors in build order, and their views in mFarmLayout. recyclePartitionActors
     * empties both together, and removePartitionActor takes out one actor with its views.
     */
    private class FarmDirector implements IFarmDirector {

        private final String TAG = "FarmFragment#" + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        /**
         * One actor per built partition plus the background actor first. Several command paths
         * look up actors by mPartitionID here.
         */
        private final ArrayList<PartitionActor> mPartitionActors = new ArrayList<>();
        /**
         * Callback 1 is set on every actor on this screen, and callback 2 is handed to the
         * second-display presentation. Both report through mCallback in the same way.
         */
        private final ActorCallback mActorCallback1 = new ActorCallback(1);
        private final ActorCallback mActorCallback2 = new ActorCallback(2);
        private ScheduleInfo.Item mSchedule;
        private ProgramInfo mProgram;
        /**
         * Layout of the current program as translated from its location. It stays LANDSCAPE until
         * the first setProgram, and every split check compares against it.
         */
        private Presentation mDisplay;
        /**
         * Changed only by onAvailable, that is, by the page being selected or left.
         */
        private boolean bAvailable = false;
        /**
         * Set by play(), cleared by pause(), stop() and onAvailable(false). Commands are refused
         * while it is false.
         */
        private boolean bPlaying = false;
        protected IFarmDirector.Callback mCallback;

        FarmDirector() {
            mDisplay = Presentation.LANDSCAPE;
        }


        @Override
        public void enableMask(boolean isEnable) {
            // GONE rather than INVISIBLE, so a disabled mask takes no space and gets no clicks.
            mFarmMask.setVisibility(isEnable ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean isAvailable() {
            return bAvailable;
        }

        @Override
        public boolean isPlaying() {
            return bPlaying;
        }

        /**
         * Lays out a new program without starting it. It needs the page available, nothing playing
         * and a non-null program, and play() must follow for anything to run.
         */
        @Override
        public void setProgram(ScheduleInfo.Item schedule, ProgramInfo program) {
            if (!isAvailable()) {
                Log.w(TAG, "setProgram(): Cancel! Unavailable to set " + program);
                return;
            }
            if (isPlaying()) {
                Log.w(TAG, "setProgram(): Cancel! Stop the " + mProgram + " first!");
                return;
            }
            if (program == null) {
                Log.w(TAG, "setProgram(): Cancel! Empty program!");
                return;
            }

            Log.i(TAG, "setProgram(): " + program + " in " + Presentation.translate(program.getLocation()));
            // Old actors are stopped and unhooked before recycling, so none of them reports
            // through the callback while being torn down.
            for(PartitionActor actor: mPartitionActors) {
                actor.stop();
                actor.setCallback(null);
            }
            // Removes every view and child fragment and empties the actor list before the new
            // layout is built.
            recyclePartitionActors();
            clearDefaultBackground();
            // The layout is decided from the program's own location, which selects the build
            // variant below and the second-display half in play().
            mDisplay = Presentation.translate(program.getLocation());
            mSchedule = schedule;
            mProgram = program;

            // Split layouts apply only when the screen orientation matches the program. Example: a
            // 3840x1080 program on a landscape 1920x1080 screen builds only the partitions inside
            // (0,0,1920,1080). The same program on a portrait screen takes the final branch and is
            // scaled whole onto the screen.
            if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_3840x1080) {
                initPartitionActors(mProgram, DISPLAY_1ST_LANDSCAPE);
            } else if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_1920x2160) {
                initPartitionActors(mProgram, DISPLAY_1ST_LANDSCAPE);
            } else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_2160x1920) {
                initPartitionActors(mProgram, DISPLAY_1ST_PORTRAIT);
            } else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_1080x3840) {
                initPartitionActors(mProgram, DISPLAY_1ST_PORTRAIT);
            } else {
                // Plain layouts scale the whole program rect onto the screen.
                initPartitionActors(mProgram);
            }
        }

        @Override
        public void setCallback(IFarmDirector.Callback callback) {
            mCallback = callback;
        }

        /**
         * Starts every actor of the program set by setProgram, then the second display, the music
         * and the notifications. It needs the page available, nothing playing and a program set.
         */
        @Override
        public void play() {
            if (!isAvailable()) {
                Log.w(TAG, "play(): Cancel! Unavailable to play " + mProgram);
                return;
            }
            if (isPlaying()) {
                Log.w(TAG, "play(): Cancel! Playing " + mProgram + " now!");
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "play(): Cancel! Unspecified program!");
                return;
            }

            Log.i(TAG, "play(): " + mProgram);
            // The flag is set before the actors act, so commands arriving during startup already
            // pass the playing check.
            bPlaying = true;

            for(PartitionActor actor: mPartitionActors) {
                actor.act();
            }

            // Only split layouts open the second display, and with the same orientation conditions
            // setProgram used, so both halves always come from the same choice.
            if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_3840x1080){
                showSecondPresentation(mProgram, DISPLAY_2ND_LANDSCAPE_HORIZONTAL, mActorCallback2);
            }else if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_1920x2160){
                showSecondPresentation(mProgram, DISPLAY_2ND_LANDSCAPE_VERTICAL, mActorCallback2);
            }else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_2160x1920){
                showSecondPresentation(mProgram, DISPLAY_2ND_PORTRAIT_HORIZONTAL, mActorCallback2);
            }else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_1080x3840){
                showSecondPresentation(mProgram, DISPLAY_2ND_PORTRAIT_VERTICAL, mActorCallback2);
            }

            if(mBGMHandler != null) {
                // The program's background music loops at full volume until pause or stop.
                mBGMHandler.play(BGMHandler.Config.Builder.newInstance()
                        .setBgmPath(mProgram.bgMusic)
                        .setBgmLooping(true)
                        .setBgmVolume(1.f)
                        .create());
            }

            if(mActionListener != null) {
                // The schedule entry given to setProgram is used here, so setProgram must have
                // been called with it.
                mActionListener.onPlayProgram(mSchedule.name, mProgram.programID);
            }

            if (mCallback != null) {
                mCallback.onPlay(mProgram);
            }
        }

        /**
         * Pauses every actor and the music while keeping the layout, so play is blocked until the
         * flag is set again.
         */
        @Override
        public void pause() {
            // A pause while not playing still reports onPause to the callback, so the caller gets
            // the event either way; nothing else changes.
            if (!isPlaying()) {
                Log.w(TAG, "pause(): Cancel! Not playing " + mProgram + " yet!");
                if (mCallback != null) {
                    mCallback.onPause(mProgram);
                }
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "pause(): Cancel! Unspecified program!");
                return;
            }

            Log.i(TAG, "pause(): " + mProgram);
            // The flag is cleared before the actors pause, so commands arriving now are refused.
            bPlaying = false;

            for(PartitionActor actor: mPartitionActors) {
                actor.pause();
            }

            if(mBGMHandler != null) mBGMHandler.pause();

            if (mCallback != null) {
                mCallback.onPause(mProgram);
            }
        }

        /**
         * Tears the layout down. It runs whether or not the program is playing, as long as the
         * page is available and a program was set.
         */
        @Override
        public void stop() {
            if (!isAvailable()) {
                Log.w(TAG, "stop(): Cancel! Unavailable to stop " + mProgram);
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "stop(): Cancel! Unspecified program!");
                return;
            }

            Log.i(TAG, "stop(): " + mProgram);
            // Cleared first so that every command guard fails while actors are being removed.
            bPlaying = false;

            for(PartitionActor actor: mPartitionActors) {
                actor.stop();
                actor.setCallback(null);
            }
            // The actor list is emptied here and mProgram is kept, so a later play() has no actors
            // to start until setProgram builds them again.
            recyclePartitionActors();
            // The placeholder comes back because recyclePartitionActors removed every view.
            addDefaultBackground();
            dismissSecondPresentation();

            // Music stops last among the media, before the action listener and callback hear of
            // the stop.
            if(mBGMHandler != null) mBGMHandler.stop();

            if(mActionListener != null) {
                mActionListener.onStopProgram(mSchedule.name, mProgram.programID);
            }

            if (mCallback != null) {
                mCallback.onStop(mProgram);
            }
        }

        /**
         * Like every playlist, page and partition command below, this needs the page available and
         * a program playing. Locally, only ActorMutant actors with the matching partition ID act
         * on it. Empty or null IDs and keys are dropped before any actor is touched.
         */
        @Override
        public void startPlaylist(String partitionID, String playlistKey) {
            if (!isAvailable() || !isPlaying()) {
                Log.w(TAG, "startPlaylist(): Cancel! Not available at " + mProgram);
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "startPlaylist(): Cancel! Unspecified program!");
                return;
            }
            if(partitionID == null || partitionID.isEmpty()) {
                Log.w(TAG, "startPlaylist(): Cancel! Invalid partitionID! " + partitionID);
                return;
            }
            if(playlistKey == null || playlistKey.isEmpty()) {
                Log.w(TAG, "startPlaylist(): Cancel! Invalid playlistKey! " + playlistKey);
                return;
            }

            for(PartitionActor actor: mPartitionActors) {
                // Every matching ActorMutant gets the call; other actor types with the same ID are
                // skipped without a log line.
                if (actor.mPartitionID.equals(partitionID)) {
                    if (actor instanceof ActorMutant) {
                        Log.i(TAG, "startPlaylist(): " + playlistKey + " @ " + actor);
                        ((ActorMutant) actor).startPlaylist(playlistKey);
                    }
                }
            }

            // Forwarded even when no local actor matched, since the partition may lie on the
            // second display.
            startSecondPresentationPlaylist(partitionID, playlistKey);
        }

        /**
         * Steps a PDF shown by a matching ActorMutant one page forward, here and on the second
         * display.
         */
        @Override
        public void startPdfPageNext(String partitionID) {
            if (!isAvailable() || !isPlaying()) {
                Log.w(TAG, "startPdfPageNext(): Cancel! Not available at " + mProgram);
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "startPdfPageNext(): Cancel! Unspecified program!");
                return;
            }
            if(partitionID == null || partitionID.isEmpty()) {
                Log.w(TAG, "startPdfPageNext(): Cancel! Invalid partitionID! " + partitionID);
                return;
            }

            for(PartitionActor actor: mPartitionActors) {
                if (actor.mPartitionID.equals(partitionID)) {
                    if (actor instanceof ActorMutant) {
                        Log.i(TAG, "startPdfPageNext(): " + actor);
                        ((ActorMutant) actor).startPdfPageNext();
                    }
                }
            }

            startSecondPresentationPdfPageNext(partitionID);
        }

        /**
         * Steps a PDF shown by a matching ActorMutant one page back, here and on the second
         * display.
         */
        @Override
        public void startPdfPagePrev(String partitionID) {
            if (!isAvailable() || !isPlaying()) {
                Log.w(TAG, "startPdfPagePrev(): Cancel! Not available at " + mProgram);
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "startPdfPagePrev(): Cancel! Unspecified program!");
                return;
            }
            if(partitionID == null || partitionID.isEmpty()) {
                Log.w(TAG, "startPdfPagePrev(): Cancel! Invalid partitionID! " + partitionID);
                return;
            }

            for(PartitionActor actor: mPartitionActors) {
                if (actor.mPartitionID.equals(partitionID)) {
                    if (actor instanceof ActorMutant) {
                        Log.i(TAG, "startPdfPagePrev(): " + actor);
                        ((ActorMutant) actor).startPdfPagePrev();
                    }
                }
            }

            startSecondPresentationPdfPagePrev(partitionID);
        }

        /**
         * Advances the playlist of a matching ActorMutant, here and on the second display.
         */
        @Override
        public void startPlaylistNext(String partitionID) {
            if (!isAvailable() || !isPlaying()) {
                Log.w(TAG, "startPlaylistNext(): Cancel! Not available at " + mProgram);
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "startPlaylistNext(): Cancel! Unspecified program!");
                return;
            }
            if(partitionID == null || partitionID.isEmpty()) {
                Log.w(TAG, "startPlaylistNext(): Cancel! Invalid partitionID! " + partitionID);
                return;
            }

            for(PartitionActor actor: mPartitionActors) {
                if (actor.mPartitionID.equals(partitionID)) {
                    if (actor instanceof ActorMutant) {
                        Log.i(TAG, "startPlaylistNext(): " + actor);
                        ((ActorMutant) actor).startPlaylistNext();
                    }
                }
            }

            startSecondPresentationPlaylistNext(partitionID);
        }

        /**
         * Moves the playlist of a matching ActorMutant back one item, here and on the second
         * display.
         */
        @Override
        public void startPlaylistPrev(String partitionID) {
            if (!isAvailable() || !isPlaying()) {
                Log.w(TAG, "startPlaylistPrev(): Cancel! Not available at " + mProgram);
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "startPlaylistPrev(): Cancel! Unspecified program!");
                return;
            }
            if(partitionID == null || partitionID.isEmpty()) {
                Log.w(TAG, "startPlaylistPrev(): Cancel! Invalid partitionID! " + partitionID);
                return;
            }

            for(PartitionActor actor: mPartitionActors) {
                if (actor.mPartitionID.equals(partitionID)) {
                    if (actor instanceof ActorMutant) {
                        Log.i(TAG, "startPlaylistPrev(): " + actor);
                        ((ActorMutant) actor).startPlaylistPrev();
                    }
                }
            }

            startSecondPresentationPlaylistPrev(partitionID);
        }

        /**
         * Throws away the partition's current actor and rebuilds it from the program definition,
         * undoing any replacement made by playMedia, playWeb, playStream or playYouTube.
         */
        @Override
        public void resumePartition(String partitionID) {
            if (!isAvailable() || !isPlaying()) {
                Log.w(TAG, "resumePartition(): Cancel! Not available at " + mProgram);
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "resumePartition(): Cancel! Unspecified program!");
                return;
            }

            PartitionActor actor = null;
            Log.i(TAG, "resumePartition(): partitionID=" + partitionID);
            // Removal comes first, so the rebuilt actor never shares the slot with the old one; an
            // unknown ID removes nothing.
            removePartitionActor(partitionID);

            // Same split choice as setProgram, so the rebuilt view lands where the original build
            // would have put it.
            if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_3840x1080){
                actor = initPartitionActor(mProgram, DISPLAY_1ST_LANDSCAPE, partitionID);
            }else if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_1920x2160){
                actor = initPartitionActor(mProgram, DISPLAY_1ST_LANDSCAPE, partitionID);
            }else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_2160x1920){
                actor = initPartitionActor(mProgram, DISPLAY_1ST_PORTRAIT, partitionID);
            }else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_1080x3840){
                actor = initPartitionActor(mProgram, DISPLAY_1ST_PORTRAIT, partitionID);
            }else{
                actor = initPartitionActor(mProgram, partitionID);
            }

            // The actor is null when the program has no such partition, or when the partition lies
            // outside the first-display half; it is then left to the second display.
            if(actor != null) actor.act();

            resumeSecondPresentationPartition(partitionID);
        }

        /**
         * Starts remote content in an ActorMutant partition. The request must name the current
         * program; requests for another program are dropped.
         */
        @Override
        public void startPartition(AtWebCommand.Request request) {
            if (!isAvailable() || !isPlaying()) {
                Log.w(TAG, "startPartition(): Cancel! Not available at " + mProgram);
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "startPartition(): Cancel! Unspecified program! " + mProgram);
                return;
            }
            if (!mProgram.programID.equals(request.getProgramID())) {
                Log.w(TAG, "startPartition(): Not match program! " + mProgram);
                return;
            }

            boolean needResume = false;

            // Looks at the first actor holding the requested partition ID: an ActorMutant needs
            // nothing more.
            for(PartitionActor actor: mPartitionActors) {
                if (!actor.mPartitionID.equals(request.getPartitionID())) continue;
                if(actor instanceof ActorMutant) break;

                PartitionInfo partition = findPartition(mProgram, request.getPartitionID());

                // The actor in the slot is not an ActorMutant while the program defines the
                // partition as an interaction. The slot was therefore replaced, and it is rebuilt
                // from the program so the loop below finds an ActorMutant to start.
                if (partition.type == EnumPartitionType.INTERACTION && partition instanceof InteractionPartition) {
                    needResume = true;
                    break;
                }
            }

            if(needResume) {
                Log.i(TAG, "startPartition(): resume partition " + request.getPartitionID());
                resumePartition(request.getPartitionID());
            }

            // Runs after any resume, so a rebuilt ActorMutant also receives the request.
            for(PartitionActor actor: mPartitionActors) {
                if (actor.mPartitionID.equals(request.getPartitionID())) {
                    if (actor instanceof ActorMutant) {
                        Log.i(TAG, "startPartition(): " + request + " @ " + actor);
                        ((ActorMutant) actor).startPartition(request);
                    }
                }
            }

            startSecondPresentationPartition(request);
        }

        /**
         * Stops every actor with the partition ID, whatever its type, but keeps the actor and its
         * views in place. playMedia and resumePartition, by contrast, remove and rebuild the
         * partition.
         */
        @Override
        public void stopPartition(AtWebCommand.Request request) {
            if (!isAvailable() || !isPlaying()) {
                Log.w(TAG, "stopPartition(): Cancel! Not available at " + mProgram);
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "stopPartition(): Cancel! Unspecified program! " + mProgram);
                return;
            }
            if (!mProgram.programID.equals(request.getProgramID())) {
                Log.w(TAG, "stopPartition(): Not match program! " + mProgram);
                return;
            }

            for(PartitionActor actor: mPartitionActors) {
                if (actor.mPartitionID.equals(request.getPartitionID())) {
                    Log.i(TAG, "stopPartition(): " + request + " @ " + actor);
                    actor.stop();
                }
            }

            stopSecondPresentationPartition(request);
        }

        /**
         * Replaces the text of label and table partitions matching the request; other actor types
         * with that ID are ignored.
         */
        @Override
        public void setLabel(AtWebCommand.Request request) {
            if (!isAvailable() || !isPlaying()) {
                Log.w(TAG, "setLabel(): Cancel! Not available at " + mProgram);
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "setLabel(): Cancel! Unspecified program! " + mProgram);
                return;
            }
            if (!mProgram.programID.equals(request.getProgramID())) {
                Log.w(TAG, "setLabel(): Not match program! " + mProgram);
                return;
            }

            for(PartitionActor actor: mPartitionActors) {
                if (!actor.mPartitionID.equals(request.getPartitionID())) continue;

                // Label and table actors each read the new text from the request; the second log
                // tag names the table case.
                if(actor instanceof PartitionLabel) {
                    Log.i(TAG, "setLabel(): " + request + " @ " + actor);
                    ((PartitionLabel) actor).setLabel(request);
                }
                else if (actor instanceof PartitionTable) {
                    Log.i(TAG, "setTable(): " + request + " @ " + actor);
                    ((PartitionTable) actor).setLabel(request);
                }
            }

            setSecondPresentationLabel(request);
        }

        /**
         * Swaps the partition's actor for one built from the request rather than the program. The
         * old actor is stopped, unhooked and recycled, and its views are removed. A new actor for
         * the request's media type is then built at the program partition's location and started.
         */
        @Override
        public void playMedia(AtWebCommand.Request request) {
            if (!isAvailable() || !isPlaying()) {
                Log.w(TAG, "playMedia(): Cancel! Not available at " + mProgram);
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "playMedia(): Cancel! Unspecified program! " + mProgram);
                return;
            }
            if (!mProgram.programID.equals(request.getProgramID())) {
                Log.w(TAG, "playMedia(): Not match program! " + mProgram);
                return;
            }

            PartitionActor actor = null;
            Log.i(TAG, "playMedia(): " + request);
            // Remove identical partition
            removePartitionActor(request.getPartitionID());

            // Same split choice as setProgram, so replacement views are placed against the same
            // rect as the original ones.
            if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_3840x1080){
                actor = initMediaActor(request, mProgram, DISPLAY_1ST_LANDSCAPE);
            }else if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_1920x2160){
                actor = initMediaActor(request, mProgram, DISPLAY_1ST_LANDSCAPE);
            }else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_2160x1920){
                actor = initMediaActor(request, mProgram, DISPLAY_1ST_PORTRAIT);
            }else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_1080x3840){
                actor = initMediaActor(request, mProgram, DISPLAY_1ST_PORTRAIT);
            }else{
                actor = initMediaActor(request, mProgram);
            }

            // Null when the partition is unknown, lies outside the first-display half, or the
            // media type is not handled; the old actor stays removed either way.
            if(actor != null) actor.act();

            playSecondPresentationMedia(request);
        }

        /**
         * Same replacement flow as playMedia, but only URL requests produce an actor, a
         * PartitionURL.
         */
        @Override
        public void playWeb(AtWebCommand.Request request) {
            if (!isAvailable() || !isPlaying()) {
                Log.w(TAG, "playWeb(): Cancel! Not available at " + mProgram);
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "playWeb(): Cancel! Unspecified program! " + mProgram);
                return;
            }
            if (!mProgram.programID.equals(request.getProgramID())) {
                Log.w(TAG, "playWeb(): Not match program! " + mProgram);
                return;
            }

            PartitionActor actor = null;
            Log.i(TAG, "playWeb(): " + request);
            // Remove identical partition
            removePartitionActor(request.getPartitionID());

            if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_3840x1080){
                actor = initWebActor(request, mProgram, DISPLAY_1ST_LANDSCAPE);
            }else if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_1920x2160){
                actor = initWebActor(request, mProgram, DISPLAY_1ST_LANDSCAPE);
            }else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_2160x1920){
                actor = initWebActor(request, mProgram, DISPLAY_1ST_PORTRAIT);
            }else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_1080x3840){
                actor = initWebActor(request, mProgram, DISPLAY_1ST_PORTRAIT);
            }else{
                actor = initWebActor(request, mProgram);
            }

            if(actor != null) actor.act();

            playSecondPresentationWeb(request);
        }

        /**
         * Same replacement flow as playMedia, but only URL requests produce an actor, a
         * PartitionStream playing the URL.
         */
        @Override
        public void playStream(AtWebCommand.Request request) {
            if (!isAvailable() || !isPlaying()) {
                Log.w(TAG, "playStream(): Cancel! Not available at " + mProgram);
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "playStream(): Cancel! Unspecified program! " + mProgram);
                return;
            }
            if (!mProgram.programID.equals(request.getProgramID())) {
                Log.w(TAG, "playStream(): Not match program! " + mProgram);
                return;
            }

            PartitionActor actor = null;
            Log.i(TAG, "playStream(): " + request);
            // Remove identical partition
            removePartitionActor(request.getPartitionID());

            if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_3840x1080){
                actor = initStreamActor(request, mProgram, DISPLAY_1ST_LANDSCAPE);
            }else if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_1920x2160){
                actor = initStreamActor(request, mProgram, DISPLAY_1ST_LANDSCAPE);
            }else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_2160x1920){
                actor = initStreamActor(request, mProgram, DISPLAY_1ST_PORTRAIT);
            }else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_1080x3840){
                actor = initStreamActor(request, mProgram, DISPLAY_1ST_PORTRAIT);
            }else{
                actor = initStreamActor(request, mProgram);
            }

            if(actor != null) actor.act();

            playSecondPresentationStream(request);
        }


        /**
         * Same replacement flow as playMedia, with a PartitionYouTube for URL requests. Unlike the
         * other play methods, this one forwards nothing to the second display.
         */
        @Override
        public void playYouTube(AtWebCommand.Request request) {
            if (!isAvailable() || !isPlaying()) {
                Log.w(TAG, "playYouTube(): Cancel! Not available at " + mProgram);
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "playYouTube(): Cancel! Unspecified program! " + mProgram);
                return;
            }
            if (!mProgram.programID.equals(request.getProgramID())) {
                Log.w(TAG, "playYouTube(): Not match program! " + mProgram);
                return;
            }

            PartitionActor actor = null;
            Log.i(TAG, "playYouTube(): " + request);
            // Remove identical partition
            removePartitionActor(request.getPartitionID());

            if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_3840x1080){
                actor = initYouTubeActor(request, mProgram, DISPLAY_1ST_LANDSCAPE);
            }else if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_1920x2160){
                actor = initYouTubeActor(request, mProgram, DISPLAY_1ST_LANDSCAPE);
            }else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_2160x1920){
                actor = initYouTubeActor(request, mProgram, DISPLAY_1ST_PORTRAIT);
            }else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_1080x3840){
                actor = initYouTubeActor(request, mProgram, DISPLAY_1ST_PORTRAIT);
            }else{
                actor = initYouTubeActor(request, mProgram);
            }


            // A null actor is only logged; the partition's previous actor has already been
            // removed.
            if(actor != null) {
                actor.act();
            } else {
                Log.w(TAG, "playYouTube(): Not support in Presentation2nd! " + request);
            }

        }

        /**
         * Sends RSS data to every ActorTextMarquee, whatever its partition ID, and then to the
         * second display. data.id must be non-empty.
         */
        @Override
        public void update(RssData.Item data) {
            if (!isAvailable() || !isPlaying()) {
                Log.w(TAG, "update(): Cancel! Not available at " + mProgram);
                return;
            }
            if (mProgram == null) {
                Log.w(TAG, "update(): Cancel! Unspecified program! " + mProgram);
                return;
            }
            // data is checked for null before data.id is read; an item without an id is dropped.
            if(data == null || data.id.isEmpty()) {
                Log.w(TAG, "update(): Invalid RssData " + data);
                return;
            }

            Log.i(TAG, "update(): RssData.Item " + data.id + " " + data.timestamp);

            for(PartitionActor actor: mPartitionActors) {
                if (actor instanceof ActorTextMarquee) {
                    ((ActorTextMarquee) actor).update(data);
                }
            }

            update2ndPresentation(data);
        }

        /**
         * Starts an activity for a partition. It returns true once the start call succeeds and
         * false on a null intent, an unknown package or no matching activity.
         */
        @Override
        public boolean startActivity(Intent intent) {
            if (intent == null) {
                Log.w(TAG, "startActivity(): Null intent!");
                return false;
            }

            // A missing component counts as empty package and class names, so such an intent is
            // started as given.
            String packageName = intent.getComponent() == null ? "" : intent.getComponent().getPackageName();
            String className = intent.getComponent() == null ? "" : intent.getComponent().getClassName();

            // Open the package's launch activity when no class name is specified
            if(!packageName.isEmpty() && className.isEmpty()) {
                // Returns null when no launchable activity is registered for the package.
                Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
                // Check if we have the application on the device
                if(launchIntent != null) {
                    // putExtras(Intent) copies the original intent's extras onto the launch
                    // intent. Action, data and flags of the original are not carried over.
                    launchIntent.putExtras(intent);
                    intent = launchIntent;
                } else {
                    Log.w(TAG, "startActivity(): Invalid launch intent! " + intent);
                    return false;
                }
            }

            try{
                Log.i(TAG, "startActivity(): " + intent + " ext=" + intent.getExtras());
                // FLAG_ACTIVITY_NEW_TASK makes the started activity begin a task of its own
                // instead of joining this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                return true;
            } catch (ActivityNotFoundException ex) {
                // The failure is also shown on screen with the intent that could not be resolved.
                Log.w(TAG, "startActivity(): " + ex);
                AtToast.makeText(getContext(), "Invalid " + intent, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        /**
         * Starts a service for a partition and returns whether the start call went through.
         */
        @Override
        public boolean startService(Intent intent) {
            if (intent == null) {
                Log.w(TAG, "startService(): Null intent!");
                return false;
            }

            try{
                Log.i(TAG, "startService(): " + intent);
                // SecurityException means the caller may not start that service.
                // IllegalStateException is what startService throws when background starts are not
                // allowed, on API 26 and later.
                getContext().startService(intent);
                return true;
            } catch (SecurityException | IllegalStateException ex) {
                Log.w(TAG, "startService(): " + ex);
                AtToast.makeText(getContext(), "Invalid " + ex, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        /**
         * Sets availability and, when turning it off, stops and removes every actor and the music.
         * Unlike stop(), it neither restores the default background, nor dismisses the second
         * display, nor tells the action listener.
         */
        protected void onAvailable(boolean isAvailable) {
            Log.i(TAG, "onAvailable(): " + isAvailable);
            bAvailable = isAvailable;

            if (!isAvailable) {
                // The playing flag goes down at once, so every command guard fails from here on.
                bPlaying = false;
                for(PartitionActor actor: mPartitionActors) {
                    actor.stop();
                    actor.setCallback(null);
                }
                recyclePartitionActors();
                if(mBGMHandler != null) mBGMHandler.stop();
            }

            // The callback hears of both transitions, true and false.
            if (mCallback != null) {
                mCallback.onAvailable(bAvailable);
            }
        }

        /**
         * Only reports the current program, which may be null, to the callback.
         */
        protected void onFragmentResume() {
            Log.i(TAG, "onFragmentResume()");
            if (mCallback != null) {
                mCallback.onResume(mProgram);
            }
        }

        protected void onFragmentPause() {
            Log.i(TAG, "onFragmentPause(): isPlaying()=" + isPlaying());

            // pause() then stop() leaves the partitions, the music and the layout down, with the
            // placeholder shown again.
            pause();
            stop();
            // Dismissed here as well because stop() returns early when the page is unavailable or
            // no program was set.
            dismissSecondPresentation();

        }

        /**
         * Always dismisses first. It shows the presentation again only while a program plays, and
         * only for the split layouts.
         */
        protected void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.w(TAG, "onRoutePresentationDisplayChanged(): available=" + isAvailable() + ", play=" + isPlaying() + ", program=" + mProgram);

            // showSecondPresentation only creates a presentation when none exists, so dismissing
            // first makes it use the route's current display.
            dismissSecondPresentation();

            // Same layout choice as play(), so a reopened second display shows the same half as
            // before.
            if (isAvailable() && isPlaying() && mProgram != null) {
                if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_3840x1080){
                    showSecondPresentation(mProgram, DISPLAY_2ND_LANDSCAPE_HORIZONTAL, mActorCallback2);
                }else if (isScreenLandscape() && mDisplay == Presentation.LANDSCAPE_1920x2160){
                    showSecondPresentation(mProgram, DISPLAY_2ND_LANDSCAPE_VERTICAL, mActorCallback2);
                }else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_2160x1920){
                    showSecondPresentation(mProgram, DISPLAY_2ND_PORTRAIT_HORIZONTAL, mActorCallback2);
                }else if (isScreenPortrait() && mDisplay == Presentation.PORTRAIT_1080x3840){
                    showSecondPresentation(mProgram, DISPLAY_2ND_PORTRAIT_VERTICAL, mActorCallback2);
                }
            }
        }

        /**
         * Called for every click on the mask view; without a callback the click is ignored.
         */
        protected void onClickMask() {
            if (mCallback != null) {
                mCallback.onClickMask();
            }
        }

        /**
         * Builds actors and views for a plain layout, in which the whole program rect is scaled
         * onto the screen. One actor is added per partition, plus the background actor first.
         */
        private void initPartitionActors(@NonNull final ProgramInfo program) {
            final Rect location = program.getLocation();

            // Measured and marked are the same rect, so both biases are 0.5 and the background
            // fills the screen. It is added first, so it is drawn under every partition.
            final ImageView background = addMemberImage(location, location, R.id.farmMask);

            mPartitionActors.add(new PartitionBackground(program.bgImage, program.bgColor, background));

            // IDs count up from R.id.fill, one per created view. Example: partitions [image,
            // versatile, label] get fill, then fill+1 to fill+3, then fill+4.
            int viewID = R.id.fill;

            for (PartitionInfo partition : program.getPartitionList()) {
                // Every partition is scaled against the program rect, so its place on screen keeps
                // its place in the program.
                final Rect constRect = program.getLocation();
                final Rect markedRect = partition.getLocation();

                // The order of the checks matters: a VideoPartitionInfo whose type is none of the
                // five listed goes on to the later checks and, if none match, to the fallback box.
                if (partition instanceof ImagePartitionInfo) {
                    ImagePartitionInfo info = (ImagePartitionInfo) partition;

                    ImageSwitcher image = addMemberImageSwitcher(constRect, markedRect, viewID++);
                    PartitionActor actor = new ActorImgSwitcher(info, image);
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof LabelPartitionInfo) {
                    LabelPartitionInfo info = (LabelPartitionInfo) partition;

                    TextView label = addMemberLabel(constRect, markedRect, viewID++);
                    // Text sizes are scaled from the screen size through getLabelScaleHDMI2, the
                    // same way for every text-based actor.
                    PartitionActor actor = new PartitionLabel(info, label, getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof TablePartition) {
                    TablePartition info = (TablePartition) partition;

                    TextView label = addMemberLabel(constRect, markedRect, viewID++);
                    PartitionActor actor = new PartitionTable(info, label, getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.VIDEO) {
                    VideoPartitionInfo info = (VideoPartitionInfo) partition;

                    VideoViewHolder holder = addMemberVideoView(constRect, markedRect, viewID++);
                    PartitionActor actor = new PartitionVideo(info, holder);
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.YOUTUBE) {
                    VideoPartitionInfo info = (VideoPartitionInfo) partition;

                    WebView webView = addMemberURL(constRect, markedRect, viewID++);
                    PartitionActor actor = new PartitionYouTube(info, webView);
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.STREAM) {
                    VideoPartitionInfo info = (VideoPartitionInfo) partition;

                    VideoViewHolder holder = addMemberVideoView(constRect, markedRect, viewID++);
                    PartitionActor actor = new PartitionStream(info, holder);
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.TIME) {
                    VideoPartitionInfo info = (VideoPartitionInfo) partition;

                    TextClock clock = addMemberTextClock(constRect, markedRect, viewID++);
                    PartitionActor actor = new PartitionTextClock(info, clock, getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.VERSATILE) {
                    VideoPartitionInfo info = (VideoPartitionInfo) partition;

                    // Three views are stacked on the same rect in the order video, web, image
                    // switcher, so the image switcher draws on top. They take three consecutive
                    // IDs.
                    VideoViewHolder holder = addMemberVideoView(constRect, markedRect, viewID++);
                    WebView webView = addMemberURL(constRect, markedRect, viewID++);
                    ImageSwitcher image = addMemberImageSwitcher(constRect, markedRect, viewID++);
                    PartitionActor actor = new ActorMutant(info, holder, webView, image);
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof InteractionPartition && partition.type == EnumPartitionType.INTERACTION) {
                    InteractionPartition info = (InteractionPartition) partition;

                    VideoViewHolder holder = addMemberVideoView(constRect, markedRect, viewID++);
                    WebView webView = addMemberURL(constRect, markedRect, viewID++);
                    ImageSwitcher image = addMemberImageSwitcher(constRect, markedRect, viewID++);
                    PartitionActor actor = new ActorMutant(info, holder, webView, image);
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof ButtonPartition){
                    ButtonPartition     info = (ButtonPartition)    partition;
                    Button          button   =  addMemberButton (constRect, markedRect, viewID++);
                    PartitionActor actor = new PartitionButton(info , button, getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof StxtPartitionInfo) {
                    StxtPartitionInfo info = (StxtPartitionInfo) partition;

                    MarqueeTextView marquee = addMemberTextViewMarquee(constRect, markedRect, viewID++);
                    float scale = getLabelScaleHDMI2(mWidthPixels, mHeightPixels);

                    mPartitionActors.add(new ActorTextMarquee(info, marquee, scale));
                }
                else if (partition instanceof UrlPartitionInfo){
                    UrlPartitionInfo    info      = (UrlPartitionInfo)     partition;
                    WebView             webView   =  addMemberURL         (constRect, markedRect, viewID++);
                    PartitionActor      actor     =  new PartitionURL     (info     , webView);
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof PdfPartition){
                    PdfPartition        info    =  (PdfPartition)        partition;
                    ImageView           image   = addMemberImage         (constRect, markedRect, viewID++);
                    PartitionActor      actor   = new PartitionPDF       (info     , image);
                    mPartitionActors.add(actor);
                }
                else {
                    // Unknown partitions still get a visible box with their name, and a
                    // PartitionBox actor, so the slot is not lost.
                    Log.w(TAG, "initPartitionActors(N.A.): " + partition);

                    View member = addMemberTextBox(constRect, markedRect, viewID++, partition.name);
                    PartitionActor actor = new PartitionBox(partition, member);
                    mPartitionActors.add(actor);
                }

            }

            // The callback is set before init() on each actor, so anything an actor reports during
            // init reaches the director.
            for(PartitionActor actor: mPartitionActors) {
                actor.setCallback(mActorCallback1);
                actor.init();
            }
        }

        /**
         * Builds only the first-display half of a split layout: everything is measured against
         * display, and partitions outside it are left to the second display.
         */
        private void initPartitionActors(@NonNull final ProgramInfo program, @NonNull final Rect display) {
            final Rect location = program.getLocation();
            // The background is measured against the half and marked with the whole program.
            // Example: display 0..1920 and program 0..3840 give centres 1920 and 0 as the range
            // ends and a centre of 1920, so the bias is 0 and a 3840-wide background starts at the
            // left edge, its first half on this screen.
            final ImageView background = addMemberImage(display, location, R.id.farmMask);
            mPartitionActors.add(new PartitionBackground(program.bgImage, program.bgColor, background));

            int viewID = R.id.fill;

            for (PartitionInfo partition : program.getPartitionList()) {
                final Rect markedRect = partition.getLocation();

                // Rect.contains needs the whole partition inside the half. A partition that
                // crosses the split line is therefore not built here.
                if (!display.contains(markedRect)) {
                    Log.w(TAG, "initPartitionActors(Exceed): " + partition);
                    continue;
                }

                if (partition instanceof ImagePartitionInfo) {
                    ImagePartitionInfo info = (ImagePartitionInfo) partition;
                    ImageSwitcher image = addMemberImageSwitcher(display, markedRect, viewID++);
                    PartitionActor actor = new ActorImgSwitcher(info, image);
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof LabelPartitionInfo) {
                    LabelPartitionInfo info = (LabelPartitionInfo) partition;
                    TextView label = addMemberLabel(display, markedRect, viewID++);
                    PartitionActor actor = new PartitionLabel(info, label, getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof TablePartition) {
                    TablePartition info = (TablePartition) partition;
                    TextView label = addMemberLabel(display, markedRect, viewID++);
                    PartitionActor actor = new PartitionTable(info, label, getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.VIDEO) {
                    VideoPartitionInfo info = (VideoPartitionInfo) partition;
                    VideoViewHolder holder = addMemberVideoView(display, markedRect, viewID++);
                    PartitionActor actor = new PartitionVideo(info, holder);
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.YOUTUBE) {
                    VideoPartitionInfo info = (VideoPartitionInfo) partition;
                    WebView webView = addMemberURL(display, markedRect, viewID++);
                    PartitionActor actor = new PartitionYouTube(info, webView);
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.STREAM) {
                    VideoPartitionInfo info = (VideoPartitionInfo) partition;
                    VideoViewHolder holder = addMemberVideoView(display, markedRect, viewID++);
                    PartitionActor actor = new PartitionStream(info, holder);
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.TIME) {
                    VideoPartitionInfo info = (VideoPartitionInfo) partition;
                    TextClock clock = addMemberTextClock(display, markedRect, viewID++);
                    PartitionActor actor = new PartitionTextClock(info, clock, getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.VERSATILE) {
                    VideoPartitionInfo info = (VideoPartitionInfo) partition;
                    VideoViewHolder holder = addMemberVideoView(display, markedRect, viewID++);
                    WebView webView = addMemberURL(display, markedRect, viewID++);
                    ImageSwitcher image = addMemberImageSwitcher(display, markedRect, viewID++);
                    PartitionActor actor = new ActorMutant(info, holder, webView, image);
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof InteractionPartition && partition.type == EnumPartitionType.INTERACTION) {
                    InteractionPartition info = (InteractionPartition) partition;
                    VideoViewHolder holder = addMemberVideoView(display, markedRect, viewID++);
                    WebView webView = addMemberURL(display, markedRect, viewID++);
                    ImageSwitcher image = addMemberImageSwitcher(display, markedRect, viewID++);
                    PartitionActor actor = new ActorMutant(info, holder, webView, image);
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof ButtonPartition){
                    ButtonPartition     info   =  (ButtonPartition)        partition;
                    Button              button =  addMemberButton          (display     , markedRect, viewID++);
                    PartitionActor      actor  =  new PartitionButton      (info        , button, getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof StxtPartitionInfo) {
                    StxtPartitionInfo   info     = (StxtPartitionInfo) partition;
                    MarqueeTextView     marquee  =  addMemberTextViewMarquee(display, markedRect, viewID++);
                    float               scale    =  getLabelScaleHDMI2(mWidthPixels, mHeightPixels);
                    mPartitionActors.add(new ActorTextMarquee(info, marquee, scale));
                }
                else if (partition instanceof UrlPartitionInfo){
                    UrlPartitionInfo    info      = (UrlPartitionInfo)     partition;
                    WebView             webView   =  addMemberURL          (display,  markedRect, viewID++);
                    PartitionActor      actor     =  new PartitionURL      (info    ,  webView);
                    mPartitionActors.add(actor);
                }
                else if (partition instanceof PdfPartition){
                    PdfPartition        info    =  (PdfPartition)        partition;
                    ImageView           image   =  addMemberImage        (display, markedRect, viewID++);
                    PartitionActor      actor   =  new PartitionPDF      (info   , image);
                    mPartitionActors.add(actor);
                }
                else {
                    Log.w(TAG, "initPartitionActors(N.A.): " + partition);

                    View member = addMemberTextBox(display, markedRect, viewID++, partition.name);
                    PartitionActor actor = new PartitionBox(partition, member);
                    mPartitionActors.add(actor);
                }
            }

            for(PartitionActor actor: mPartitionActors) {
                actor.setCallback(mActorCallback1);
                actor.init();
            }
        }

        /**
         * Rebuilds one partition of a plain layout from the program definition and adds it at the
         * end of the actor list, initialised but not started. Returns null only when the program
         * has no partition with that ID.
         */
        private PartitionActor initPartitionActor(@NonNull final ProgramInfo program,
                                                  @NonNull final String partitionID) {
            final PartitionInfo partition = findPartition(program, partitionID);

            if (partition == null) {
                return null;
            }

            PartitionActor actor = null;
            final Rect constRect = program.getLocation();
            final Rect markedRect = partition.getLocation();
            // The new IDs start above any used by the full build. That build gives at most 3 IDs
            // per partition while the list also holds the background actor. Example: 5 actors give
            // fill + 5*3 + 3 = fill + 18, past the fill + 11 that four versatile partitions would
            // reach.
            int viewID = R.id.fill + mPartitionActors.size() * 3 + 3;

            if (partition instanceof ImagePartitionInfo) {
                actor = new ActorImgSwitcher(
                        (ImagePartitionInfo) partition, addMemberImageSwitcher(constRect, markedRect, viewID));
            }
            else if (partition instanceof LabelPartitionInfo) {
                actor = new PartitionLabel(
                        (LabelPartitionInfo) partition, addMemberLabel(constRect, markedRect, viewID), getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
            }
            else if (partition instanceof TablePartition) {
                actor = new PartitionTable(
                        (TablePartition) partition, addMemberLabel(constRect, markedRect, viewID), getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
            }
            else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.VIDEO) {
                VideoPartitionInfo info = (VideoPartitionInfo) partition;
                VideoViewHolder holder = addMemberVideoView(constRect, markedRect, viewID);
                actor = new PartitionVideo(info, holder);
            }
            else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.YOUTUBE) {
                VideoPartitionInfo info = (VideoPartitionInfo) partition;
                actor = new PartitionYouTube(info, addMemberURL(constRect, markedRect, viewID));
            }
            else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.STREAM) {
                VideoPartitionInfo info = (VideoPartitionInfo) partition;
                VideoViewHolder holder = addMemberVideoView(constRect, markedRect, viewID);
                actor = new PartitionStream(info, holder);
            }
            else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.TIME) {
                VideoPartitionInfo info = (VideoPartitionInfo) partition;
                TextClock clock = addMemberTextClock(constRect, markedRect, viewID);
                actor = new PartitionTextClock(info, clock, getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
            }
            else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.VERSATILE) {
                VideoPartitionInfo info = (VideoPartitionInfo) partition;
                actor = new ActorMutant(info,
                        addMemberVideoView(constRect, markedRect, viewID), addMemberURL(constRect, markedRect, viewID), addMemberImageSwitcher(constRect, markedRect, viewID));
            }
            else if (partition instanceof InteractionPartition && partition.type == EnumPartitionType.INTERACTION) {
                InteractionPartition info = (InteractionPartition) partition;
                actor = new ActorMutant(info,
                        addMemberVideoView(constRect, markedRect, viewID), addMemberURL(constRect, markedRect, viewID), addMemberImageSwitcher(constRect, markedRect, viewID));
            }
            else if (partition instanceof ButtonPartition){
                actor = new PartitionButton(
                        (ButtonPartition) partition, addMemberButton(constRect, markedRect, viewID), getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
            }
            else if (partition instanceof StxtPartitionInfo) {
                StxtPartitionInfo   info    =  (StxtPartitionInfo)   partition;
                MarqueeTextView     marquee =  addMemberTextViewMarquee(constRect, markedRect, viewID);
                float               scale   =  getLabelScaleHDMI2(mWidthPixels, mHeightPixels);
                actor = new ActorTextMarquee(info, marquee, scale);
            }
            else if (partition instanceof UrlPartitionInfo){
                actor = new PartitionURL(
                        (UrlPartitionInfo) partition,  addMemberURL         (constRect, markedRect, viewID));
            }
            else if (partition instanceof  PdfPartition){
                actor = new PartitionPDF(
                        (PdfPartition) partition, addMemberImage            (constRect, markedRect, viewID));
            }
            else {
                Log.w(TAG, "initPartitionActor(N.A.): " + partition);

                View member = addMemberTextBox(constRect, markedRect, viewID, partition.name);
                actor = new PartitionBox(partition, member);
            }

            // Added even for the fallback box, so a later remove finds it by partition ID.
            mPartitionActors.add(actor);
            actor.setCallback(mActorCallback1);
            actor.init();
            return actor;
        }

        /**
         * Split-layout form of the single rebuild. It returns null when the partition is unknown
         * or lies outside the first-display half.
         */
        private PartitionActor initPartitionActor(@NonNull final ProgramInfo program,
                                                  @NonNull final Rect display,
                                                  @NonNull final String partitionID) {
            final PartitionInfo partition = findPartition(program, partitionID);

            if (partition == null) {
                return null;
            }

            final Rect constRect = display;
            final Rect markedRect = partition.getLocation();

            PartitionActor actor = null;
            int viewID = R.id.fill + mPartitionActors.size() * 3 + 3;

            // Out-of-half partitions are only logged, and actor stays null, so nothing is added or
            // initialised.
            if (!display.contains(markedRect)) {
                Log.w(TAG, "initPartitionActor(Exceed): " + partition);
            }
            else if (partition instanceof ImagePartitionInfo) {
                ImagePartitionInfo info = (ImagePartitionInfo) partition;
                ImageSwitcher image = addMemberImageSwitcher(constRect, markedRect, viewID);
                actor = new ActorImgSwitcher(info, image);
            }
            else if (partition instanceof LabelPartitionInfo) {
                LabelPartitionInfo info = (LabelPartitionInfo) partition;
                TextView label = addMemberLabel(constRect, markedRect, viewID);
                actor = new PartitionLabel(info, label, getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
            }
            else if (partition instanceof TablePartition) {
                TablePartition info = (TablePartition) partition;
                TextView label = addMemberLabel(constRect, markedRect, viewID);
                actor = new PartitionTable(info, label, getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
            }
            else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.VIDEO) {
                VideoPartitionInfo info = (VideoPartitionInfo) partition;
                VideoViewHolder holder = addMemberVideoView(constRect, markedRect, viewID);
                actor = new PartitionVideo(info, holder);
            }
            else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.YOUTUBE) {
                VideoPartitionInfo info = (VideoPartitionInfo) partition;
                WebView webView = addMemberURL(constRect, markedRect, viewID);
                actor = new PartitionYouTube(info, webView);
            }
            else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.STREAM) {
                VideoPartitionInfo info = (VideoPartitionInfo) partition;
                VideoViewHolder holder = addMemberVideoView(constRect, markedRect, viewID);
                actor = new PartitionStream(info, holder);
            }
            else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.TIME) {
                VideoPartitionInfo info = (VideoPartitionInfo) partition;
                TextClock clock = addMemberTextClock(constRect, markedRect, viewID);
                actor = new PartitionTextClock(info, clock, getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
            }
            else if (partition instanceof VideoPartitionInfo && partition.type == EnumPartitionType.VERSATILE) {
                VideoPartitionInfo info = (VideoPartitionInfo) partition;
                VideoViewHolder holder = addMemberVideoView(constRect, markedRect, viewID);
                WebView webView = addMemberURL(constRect, markedRect, viewID);
                ImageSwitcher image = addMemberImageSwitcher(constRect, markedRect, viewID);
                actor = new ActorMutant(info, holder, webView, image);
            }
            else if (partition instanceof InteractionPartition && partition.type == EnumPartitionType.INTERACTION) {
                InteractionPartition info = (InteractionPartition) partition;
                VideoViewHolder holder = addMemberVideoView(constRect, markedRect, viewID);
                WebView webView = addMemberURL(constRect, markedRect, viewID);
                ImageSwitcher image = addMemberImageSwitcher(constRect, markedRect, viewID);
                actor = new ActorMutant(info, holder, webView, image);
            }
            else if (partition instanceof ButtonPartition){
                ButtonPartition  info     = (ButtonPartition)partition;
                Button           button   =  addMemberButton (constRect, markedRect, viewID) ;
                actor  = new PartitionButton(info, button   , getLabelScaleHDMI2(mWidthPixels, mHeightPixels) ) ;
            }
            else if (partition instanceof StxtPartitionInfo) {
                StxtPartitionInfo   info    =  (StxtPartitionInfo)   partition;
                MarqueeTextView     marquee =  addMemberTextViewMarquee(constRect, markedRect, viewID);
                actor = new ActorTextMarquee(info, marquee, getLabelScaleHDMI2(mWidthPixels, mHeightPixels));
            }
            else if (partition instanceof UrlPartitionInfo){
                actor = new PartitionURL(
                        (UrlPartitionInfo) partition,  addMemberURL         (constRect, markedRect, viewID));
            }
            else if (partition instanceof PdfPartition){
                actor = new PartitionPDF(
                        (PdfPartition) partition,  addMemberImage(constRect, markedRect, viewID)) ;
            }
            else {
                Log.w(TAG, "initPartitionActor(N.A.): " + partition);

                View member = addMemberTextBox(constRect, markedRect, viewID, partition.name);
                actor = new PartitionBox(partition, member);
            }

            // Only a built actor is registered and initialised; the caller checks for null before
            // act().
            if (actor != null) {
                mPartitionActors.add(actor);
                actor.setCallback(mActorCallback1);
                actor.init();
            }
            return actor;
        }

        /**
         * Builds a replacement actor from a media request for a plain layout. The program
         * partition supplies only the location; the content comes from the request.
         */
        private PartitionActor initMediaActor(@NonNull final AtWebCommand.Request request,
                                              @NonNull final ProgramInfo program) {
            // A request naming a partition the program lacks yields null, and nothing is added.
            final PartitionInfo partition = findPartition(program, request.getPartitionID());

            if (partition == null) {
                return null;
            }

            final Rect constRect = program.getLocation();
            final Rect markedRect = partition.getLocation();

            PartitionActor actor = null;
            int viewID = R.id.fill + mPartitionActors.size() * 3 + 3;
            // The request's Android media type is translated to the CMS enum, which picks the
            // actor: IMAGE, VIDEO, HTML and PDF are handled, and anything else yields null.
            EnumMediaType type = RespTranslator.getEnumMediaType(request.getAndroidMediaType());

            if (type == EnumMediaType.IMAGE) {
                // The partition info is built from the request, so the new actor plays the
                // requested content in the old partition's place.
                actor = new ActorImgSwitcher(ImagePartitionInfo.Builder.newInstance(request).create(),
                        addMemberImageSwitcher(constRect, markedRect, viewID));
                mPartitionActors.add(actor);
            }
            else if (type == EnumMediaType.VIDEO) {
                VideoViewHolder holder = addMemberVideoView(constRect, markedRect, viewID);

                actor = new PartitionVideo(VideoPartitionInfo.Builder.newInstance(request).create(), holder);
                mPartitionActors.add(actor);
            }
            else if (type == EnumMediaType.HTML) {
                actor = new PartitionURL(UrlPartitionInfo.newInstance(request), addMemberURL(constRect, markedRect, viewID));
                mPartitionActors.add(actor);
            }
            else if (type == EnumMediaType.PDF) {
                actor = new PartitionPDF(PdfPartition.Builder.newInstance(request).create(), addMemberImage(constRect, markedRect, viewID));
                mPartitionActors.add(actor);
            }
            else {
                Log.w(TAG, "initMediaActor(): Not support! " + request.getAndroidMediaType() + " >> " + type);
            }

            if (actor != null) {
                actor.setCallback(mActorCallback1);
                actor.init();
            }
            return actor;
        }

        /**
         * Split-layout form of initMediaActor. It also returns null when the partition lies
         * outside the first-display half, leaving it to the second display.
         */
        private PartitionActor initMediaActor(@NonNull final AtWebCommand.Request request,
                                              @NonNull final ProgramInfo program,
                                              @NonNull final Rect display) {
            final PartitionInfo partition = findPartition(program, request.getPartitionID());

            if (partition == null) {
                return null;
            }

            final Rect constRect = display;
            final Rect markedRect = partition.getLocation();

            // Same containment rule as the bulk build: the whole partition must lie inside the
            // half.
            if (!constRect.contains(markedRect)) {
                return null;
            }

            PartitionActor actor = null;
            int viewID = R.id.fill + mPartitionActors.size() * 3 + 3;
            EnumMediaType type = RespTranslator.getEnumMediaType(request.getAndroidMediaType());

            if (type == EnumMediaType.IMAGE) {
                actor = new ActorImgSwitcher(ImagePartitionInfo.Builder.newInstance(request).create(),
                        addMemberImageSwitcher(constRect, markedRect, viewID));
                mPartitionActors.add(actor);
            }
            else if (type == EnumMediaType.VIDEO) {
                VideoViewHolder holder = addMemberVideoView(constRect, markedRect, viewID);

                actor = new PartitionVideo(VideoPartitionInfo.Builder.newInstance(request).create(), holder);
                mPartitionActors.add(actor);
            }
            else if (type == EnumMediaType.HTML) {
                actor = new PartitionURL(UrlPartitionInfo.newInstance(request), addMemberURL(constRect, markedRect, viewID));
                mPartitionActors.add(actor);
            }
            else if (type == EnumMediaType.PDF) {
                actor = new PartitionPDF(PdfPartition.Builder.newInstance(request).create(), addMemberImage(constRect, markedRect, viewID));
                mPartitionActors.add(actor);
            }
            else {
                Log.w(TAG, "initMediaActor(): Not support! " + request.getAndroidMediaType() + " >> " + type);
            }

            if (actor != null) {
                actor.setCallback(mActorCallback1);
                actor.init();
            }
            return actor;
        }

        /**
         * Builds a PartitionURL from a web request for a plain layout. Only the URL media type is
         * accepted, and any other type yields null.
         */
        private PartitionActor initWebActor(@NonNull final AtWebCommand.Request request,
                                            @NonNull final ProgramInfo program) {
            final PartitionInfo partition = findPartition(program, request.getPartitionID());

            if (partition == null) {
                return null;
            }

            final Rect constRect = program.getLocation();
            final Rect markedRect = partition.getLocation();

            PartitionActor actor = null;
            int viewID = R.id.fill + mPartitionActors.size() * 3 + 3;
            EnumMediaType type = RespTranslator.getEnumMediaType(request.getAndroidMediaType());

            if (type == EnumMediaType.URL) {
                actor = new PartitionURL(UrlPartitionInfo.newInstance(request), addMemberURL(constRect, markedRect, viewID));
                mPartitionActors.add(actor);
            }
            else {
                Log.w(TAG, "initWebActor(): Not support! " + request.getAndroidMediaType() + " >> " + type);
            }

            if (actor != null) {
                actor.setCallback(mActorCallback1);
                actor.init();
            }
            return actor;
        }

        /**
         * Split-layout form of initWebActor. It also returns null when the partition lies outside
         * the first-display half.
         */
        private PartitionActor initWebActor(@NonNull final AtWebCommand.Request request,
                                            @NonNull final ProgramInfo program,
                                            @NonNull final Rect display) {
            final PartitionInfo partition = findPartition(program, request.getPartitionID());

            if (partition == null) {
                return null;
            }

            final Rect constRect = display;
            final Rect markedRect = partition.getLocation();

            if (!constRect.contains(markedRect)) {
                return null;
            }

            PartitionActor actor = null;
            int viewID = R.id.fill + mPartitionActors.size() * 3 + 3;
            EnumMediaType type = RespTranslator.getEnumMediaType(request.getAndroidMediaType());

            if (type == EnumMediaType.URL) {
                actor = new PartitionURL(UrlPartitionInfo.newInstance(request), addMemberURL(constRect, markedRect, viewID));
                mPartitionActors.add(actor);
            }
            else {
                Log.w(TAG, "initWebActor(): Not support! " + request.getAndroidMediaType() + " >> " + type);
            }

            if (actor != null) {
                actor.setCallback(mActorCallback1);
                actor.init();
            }
            return actor;
        }

        /**
         * Builds a PartitionStream from a request for a plain layout. The stream address arrives
         * as the URL media type, and any other type yields null.
         */
        private PartitionActor initStreamActor(@NonNull final AtWebCommand.Request request,
                                               @NonNull final ProgramInfo program) {
            final PartitionInfo partition = findPartition(program, request.getPartitionID());

            if (partition == null) {
                return null;
            }

            final Rect constRect = program.getLocation();
            final Rect markedRect = partition.getLocation();

            PartitionActor actor = null;
            int viewID = R.id.fill + mPartitionActors.size() * 3 + 3;
            EnumMediaType type = RespTranslator.getEnumMediaType(request.getAndroidMediaType());

            if (type == EnumMediaType.URL) {
                VideoViewHolder holder = addMemberVideoView(constRect, markedRect, viewID);

                actor = new PartitionStream(VideoPartitionInfo.Builder.newInstance(request).create(), holder);
                mPartitionActors.add(actor);
            }
            else {
                Log.w(TAG, "initStreamActor(): Not support! " + request.getAndroidMediaType() + " >> " + type);
            }

            if (actor != null) {
                actor.setCallback(mActorCallback1);
                actor.init();
            }
            return actor;
        }

        /**
         * Split-layout form of initStreamActor. It also returns null when the partition lies
         * outside the first-display half.
         */
        private PartitionActor initStreamActor(@NonNull final AtWebCommand.Request request,
                                               @NonNull final ProgramInfo program,
                                               @NonNull final Rect display) {
            final PartitionInfo partition = findPartition(program, request.getPartitionID());

            if (partition == null) {
                return null;
            }

            final Rect constRect = display;
            final Rect markedRect = partition.getLocation();

            if (!constRect.contains(markedRect)) {
                return null;
            }

            PartitionActor actor = null;
            int viewID = R.id.fill + mPartitionActors.size() * 3 + 3;
            EnumMediaType type = RespTranslator.getEnumMediaType(request.getAndroidMediaType());

            if (type == EnumMediaType.URL) {
                VideoViewHolder holder = addMemberVideoView(constRect, markedRect, viewID);

                actor = new PartitionStream(VideoPartitionInfo.Builder.newInstance(request).create(), holder);
                mPartitionActors.add(actor);
            }
            else {
                Log.w(TAG, "initStreamActor(): Not support! " + request.getAndroidMediaType() + " >> " + type);
            }

            if (actor != null) {
                actor.setCallback(mActorCallback1);
                actor.init();
            }
            return actor;
        }

        /**
         * Builds a PartitionYouTube in a WebView from a request for a plain layout. Only the URL
         * media type is accepted.
         */
        private PartitionActor initYouTubeActor(@NonNull final AtWebCommand.Request request,
                                                @NonNull final ProgramInfo program) {
            final PartitionInfo partition = findPartition(program, request.getPartitionID());

            if (partition == null) {
                return null;
            }

            final Rect constRect = program.getLocation();
            final Rect markedRect = partition.getLocation();

            PartitionActor actor = null;
            int viewID = R.id.fill + mPartitionActors.size() * 3 + 3;
            EnumMediaType type = RespTranslator.getEnumMediaType(request.getAndroidMediaType());

            if (type == EnumMediaType.URL) {
                actor = new PartitionYouTube(VideoPartitionInfo.Builder.newInstance(request).create(),
                        addMemberURL(constRect, markedRect, viewID));
                mPartitionActors.add(actor);
            }
            else {
                Log.w(TAG, "initYouTubeActor(): Not support! " + request.getAndroidMediaType() + " >> " + type);
            }

            if (actor != null) {
                actor.setCallback(mActorCallback1);
                actor.init();
            }
            return actor;
        }

        /**
         * Split-layout form of initYouTubeActor. It also returns null when the partition lies
         * outside the first-display half.
         */
        private PartitionActor initYouTubeActor(@NonNull final AtWebCommand.Request request,
                                                @NonNull final ProgramInfo program,
                                                @NonNull final Rect display) {
            final PartitionInfo partition = findPartition(program, request.getPartitionID());

            if (partition == null) {
                return null;
            }

            final Rect constRect = display;
            final Rect markedRect = partition.getLocation();

            if (!constRect.contains(markedRect)) {
                return null;
            }

            PartitionActor actor = null;
            int viewID = R.id.fill + mPartitionActors.size() * 3 + 3;
            EnumMediaType type = RespTranslator.getEnumMediaType(request.getAndroidMediaType());

            if (type == EnumMediaType.URL) {
                actor = new PartitionYouTube(VideoPartitionInfo.Builder.newInstance(request).create(),
                        addMemberURL(constRect, markedRect, viewID));
                mPartitionActors.add(actor);
            }
            else {
                Log.w(TAG, "initYouTubeActor(): Not support! " + request.getAndroidMediaType() + " >> " + type);
            }

            if (actor != null) {
                actor.setCallback(mActorCallback1);
                actor.init();
            }
            return actor;
        }

        /**
         * Takes the first actor with the partition ID out of the screen and the list, and returns
         * it, or null when none matches. Any later actor with the same ID stays.
         */
        private PartitionActor removePartitionActor(@NonNull final String partitionID) {
            if (partitionID == null || partitionID.isEmpty()) {
                return null;
            }

            PartitionActor actor = null;

            // Linear search in build order; the break stops at the first match.
            for(PartitionActor iter: mPartitionActors) {
                if (!iter.mPartitionID.equals(partitionID)) continue;

                actor = iter; break;
            }

            if(actor != null) {
                // Stopped and unhooked before its views go, so it cannot report while being
                // removed.
                actor.stop();
                actor.setCallback(null);

                // The acting views are copied into a new list before removal, and a null list from
                // the actor simply removes no views.
                List<View> views = new ArrayList<>();

                if(actor.getActingViews() != null){
                    views.addAll(actor.getActingViews());
                }

                for(View view: views) clearMember(view);

                // The actor is recycled only after its views are out of the layout, then dropped
                // from the list.
                actor.recycle();
                mPartitionActors.remove(actor);
            }

            return actor;
        }

        /**
         * Empties the layout and child fragments, recycles every actor and clears the list.
         * Callers that want the placeholder back add it themselves, as stop() does.
         */
        private void recyclePartitionActors() {
            clearAllMembers();
            for(PartitionActor actor: mPartitionActors) {
                actor.recycle();
            }
            mPartitionActors.clear();
        }

        /**
         * Returns the first partition of the program whose id equals partitionID, or null for a
         * null program, a null or empty ID, or no match.
         */
        private PartitionInfo findPartition(@NonNull final ProgramInfo program, @NonNull final String partitionID) {
            if (program == null || partitionID == null || partitionID.isEmpty()) {
                return null;
            }

            PartitionInfo target = null;

            for(PartitionInfo partition: program.getPartitionList()) {
                if (!partitionID.equals(partition.id)) continue;

                target = partition; break;
            }

            return target;
        }

        /**
         * Relays actor events to the director's callback, adding the current program ID. The same
         * class serves this screen and the second display.
         */
        private class ActorCallback implements PartitionActor.Callback {

            private final int mDisplayIndex;

            protected ActorCallback(int displayIndex) {
                this.mDisplayIndex = displayIndex;
            }

            @Override
            public void onClick(PartitionInfo partition) {
                if (mCallback != null) {
                    // mProgram is read as it stands at click time, so the callback gets the ID of
                    // the program currently set.
                    mCallback.onClick(mProgram.programID, partition);
                }
            }

            @Override
            public void onPlayInteraction(PartitionActor actor, String partitionID, String content) {
                // An empty string stands in for the program ID when no program or ID is set, so
                // the callback always receives a non-null value.
                String programID = (mProgram == null || mProgram.programID == null) ? "" : mProgram.programID;

                if (mCallback != null) {
                    mCallback.onPlayInteraction(programID, partitionID, content);
                }
            }

            @Override
            public void onPlayLogging(CSVLog.Play log) {
                // Play log entries pass through unchanged.
                if (mCallback != null) {
                    mCallback.onPlayLogging(log);
                }
            }

        }

    }

    /**
     * Turns clicks on the mask view into director events.
     */
    private class MaskViewListener implements View.OnClickListener {
        private final String TAG = FarmFragment.this.TAG + "#Mask";

        @Override
        public void onClick(View view) {
            // The director forwards the click to its callback, if one is set.
            mFarmDirector.onClickMask();
        }
    }
}
