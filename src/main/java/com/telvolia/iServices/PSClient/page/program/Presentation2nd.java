/*
 * Shows a program on a secondary display as a Presentation, giving each partition one or more
 * views on a ConstraintLayout and a PartitionActor that drives them. setProgram stores the program
 * and its output rectangle only while nothing is playing. onStart clears the default background,
 * builds every actor with the shared callback and calls act on each; onStop stops, recycles and
 * removes them and restores the background. Public command methods look up actors in
 * mPartitionActors by partition ID and either forward to them or replace them with actors built
 * from the program or from a request. Partition rectangles are scaled from program coordinates to
 * the display size and turned into constraint biases.
 */
package com.telvolia.iServices.PSClient.page.program;

import static com.telvolia.iServices.PSClient.utils.Specification.getLabelScaleHDMI1;

import android.app.Presentation;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.IdRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams;

import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.page.program.FarmFragment.VideoViewHolder;
import com.telvolia.iServices.PSClient.utils.MLog;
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
import imm.cms.info.StxtPartitionInfo;
import imm.cms.info.TablePartition;
import imm.cms.info.UrlPartitionInfo;
import imm.cms.info.VideoPartitionInfo;
import imm.cms.info.interaction.RespTranslator;
import imm.cms.server.AtWebCommand.Request;

import java.util.ArrayList;
import java.util.List;

public class Presentation2nd extends Presentation {
    private static final MLog Log = new MLog(true);
    /**
     * Adds the identity hash in hex to the class name, so log lines from two presentations on
     * different displays can be told apart.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * Display size in pixels, refreshed in onCreate and onStart; every addMember method divides
     * these by the output rectangle to get its scale factors.
     */
    private int mWidthPixels, mHeightPixels;

    /**
     * True from the end of onCreate until dismiss; playback commands check it before touching any
     * view.
     */
    private boolean mAvailable = false;
    /**
     * True between onStart and onStop; while it is set, setProgram refuses to change the program.
     */
    private boolean mPlaying = false;

    /**
     * Output area in program coordinates. setProgram fills it, and it stays empty until then.
     */
    private Rect mOutput = new Rect();

    private ConstraintLayout mFarmLayout;

    /**
     * Every live actor, in creation order. Element 0 after onStart is the background actor, and
     * the size of this list also seeds the view IDs used by the single-actor builders.
     */
    private final ArrayList<PartitionActor> mPartitionActors = new ArrayList<>();

    private ProgramInfo mProgram;

    /**
     * Kept so that actors created later by resume or play commands get the same callback as those
     * built in onStart.
     */
    private PartitionActor.Callback mActorCallback;

    protected Presentation2nd(Context context, Display display) {
        super(context, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Be sure to call the super class.
        super.onCreate(savedInstanceState);

        // Reads the display size before layout so that it is already set when onStart scales the
        // partitions.
        updateScreenSize();

        // Inflate the layout.
        setContentView(R.layout.fragment_farm_2nd);

        // Must run before initViews, because initViews uses mFarmLayout found here.
        initViewIDs();
        initViews();

        mAvailable = true;
    }

    protected void onStart() {
        super.onStart();

        // Read again on each start so the scale matches the display as it is now, not as it was at
        // creation.
        updateScreenSize();

        mPlaying = true;

        // Removes the placeholder image first, so the program background and partitions are the
        // only children while playing.
        clearDefaultBackground();

        // Does nothing if setProgram was not called with a usable program, in which case the loop
        // below finds no actors.
        initPartitionActors(mProgram, mOutput);

        Log.i(TAG, "onStart(): " + mProgram);

        // Starts every actor only after all of them have been created and initialised by
        // initPartitionActors.
        for (PartitionActor actor : mPartitionActors)
            actor.act();
    }

    protected void onStop() {
        super.onStop();

        mPlaying = false;

        Log.i(TAG, "onStop(): " + mProgram);

        // Pauses before stopping each actor, and detaches its callback so a stopped actor cannot
        // report back.
        for (PartitionActor actor : mPartitionActors) {
            actor.pause();
            actor.stop();
            actor.setCallback(null);
        }

        // Removes every view, recycles the actors and empties the list, so the next onStart begins
        // from a clean layout.
        recyclePartitionActors();

        // Puts the placeholder back so the display is not blank while idle.
        addDefaultBackground();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // After dismiss every command that checks isAvailable is ignored until the presentation is
        // created again.
        mAvailable = false;
    }

    @Override
    public void show() {
        super.show();
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Takes the program to show on the next start. A null output means the program's own location
     * is used as the output area.
     */
    public void setProgram(ProgramInfo program, Rect output) {
        // Changing the program mid-play would leave the running actors out of step with mProgram,
        // so the caller has to stop first.
        if (isPlaying()) {
            Log.w(TAG, "setProgram(): Cancel! Stop the " + (mProgram == null ? null : mProgram.programID) + " first!");
            return;
        }

        Log.i(TAG, "setProgram(): " + (program == null ? null : program.programID) + " in " + output);

        mProgram = program;

        // Both null clears the output. Program null with a non-null output falls to the last
        // branch and keeps that output while mProgram becomes null.
        if (program == null && output == null) {
            mOutput.setEmpty();
        } else if (output == null) {
            mOutput.set(program.getLocation());
        } else {
            mOutput.set(output);
        }
    }

    /**
     * Applies the callback both to current actors and, through mActorCallback, to every actor
     * built afterwards.
     */
    public void setCallback(PartitionActor.Callback callback) {
        mActorCallback = callback;

        for (PartitionActor actor : mPartitionActors)
            actor.setCallback(mActorCallback);
    }

    /**
     * Only ActorMutant actors take playlist commands; other actors with a matching ID are skipped
     * without notice.
     */
    public void startPlaylist(String partitionID, String playlistID) {
        for (PartitionActor actor : mPartitionActors)
            if (actor.mPartitionID.equals(partitionID) && actor instanceof ActorMutant) {
                Log.i(TAG, "startPlaylist(): " + playlistID + " @ " + actor);
                ((ActorMutant) actor).startPlaylist(playlistID);
            }
    }

    /**
     * Like startPlaylist, the PDF page step goes only to ActorMutant actors with the given
     * partition ID.
     */
    public void startPdfPageNext(String partitionID) {
        for (PartitionActor actor : mPartitionActors)
            if (actor.mPartitionID.equals(partitionID) && actor instanceof ActorMutant) {
                Log.i(TAG, "startPdfPageNext(): " + actor);
                ((ActorMutant) actor).startPdfPageNext();
            }
    }

    public void startPdfPagePrev(String partitionID) {
        for (PartitionActor actor : mPartitionActors)
            if (actor.mPartitionID.equals(partitionID) && actor instanceof ActorMutant) {
                Log.i(TAG, "startPdfPagePrev(): " + actor);
                ((ActorMutant) actor).startPdfPagePrev();
            }
    }

    /**
     * Steps the playlist of the matching ActorMutant forward; the previous-item variant below
     * works the same way.
     */
    public void startPlaylistNext(String partitionID) {
        for (PartitionActor actor : mPartitionActors)
            if (actor.mPartitionID.equals(partitionID) && actor instanceof ActorMutant) {
                Log.i(TAG, "startPlaylistNext(): " + actor);
                ((ActorMutant) actor).startPlaylistNext();
            }
    }

    public void startPlaylistPrev(String partitionID) {
        for (PartitionActor actor : mPartitionActors)
            if (actor.mPartitionID.equals(partitionID) && actor instanceof ActorMutant) {
                Log.i(TAG, "startPlaylistPrev(): " + actor);
                ((ActorMutant) actor).startPlaylistPrev();
            }
    }

    /**
     * Rebuilds one partition from the program definition: the old actor and its views are removed,
     * a new actor is created at the same location and started.
     */
    public void resumePartition(String partitionID) {
        if (!isAvailable() || !isPlaying()) {
            Log.w(TAG, "resumeSecondPresentationPartition(): Cancel! Not available at " + mProgram);
            return;
        }

        // Checked after the availability test, so a program-less presentation that is not playing
        // logs only the first warning.
        if (mProgram == null) {
            Log.w(TAG, "resumeSecondPresentationPartition(): Cancel! Unspecified program! ");
            return;
        }

        removePartitionActor(partitionID);
        // Can return null, for example when the partition ID is unknown or its location lies
        // outside the output, leaving the partition empty after the removal.
        PartitionActor actor = initPartitionActor(mProgram, mOutput, partitionID);

        if (actor != null)
            actor.act();
    }

    /**
     * Forwards a start request to the ActorMutant of the partition. An interaction partition
     * currently held by another actor type is first rebuilt through resumePartition, which creates
     * an ActorMutant for it.
     */
    public void startPartition(Request request) {
        // An interaction partition not yet acted by a mutant has to be rebuilt first.
        boolean paused = false;
        // Stops at the first actor with the requested ID: if it is already a mutant no rebuild is
        // needed; otherwise the program's partition type decides.
        for (PartitionActor actor : mPartitionActors) {
            if (!actor.mPartitionID.equals(request.getPartitionID()))
                continue;

            if (actor instanceof ActorMutant)
                break;

            PartitionInfo partition = findPartition(mProgram, request.getPartitionID());
            if (partition.type == EnumPartitionType.INTERACTION && partition instanceof InteractionPartition) {
                paused = true;
                break;
            }
        }

        // Rebuilding happens outside the loop because resumePartition changes mPartitionActors,
        // which the loop above iterates.
        if (paused) {
            Log.i(TAG, "startPartition(): resume partition " + request.getPartitionID());
            resumePartition(request.getPartitionID());
        }

        // Runs after any rebuild, so the freshly created mutant receives the request.
        for (PartitionActor actor : mPartitionActors)
            if (actor.mPartitionID.equals(request.getPartitionID()) && actor instanceof ActorMutant) {
                Log.i(TAG, "startPartition(): " + request + " @ " + actor);
                ((ActorMutant) actor).startPartition(request);
            }
    }

    /**
     * Stops every actor with the ID but keeps it and its views in the list, so resumePartition or
     * a play command can later replace it.
     */
    public void stopPartition(Request request) {
        for (PartitionActor actor : mPartitionActors)
            if (actor.mPartitionID.equals(request.getPartitionID())) {
                Log.i(TAG, "stopPartition(): " + request + " @ " + actor);
                actor.stop();
            }
    }

    /**
     * Label and table actors share the setLabel request; each matching actor gets it through its
     * own type, and actors of other types ignore it.
     */
    public void setLabel(Request request) {
        for (PartitionActor actor : mPartitionActors) {
            if (!actor.mPartitionID.equals(request.getPartitionID()))
                continue;

            if (actor instanceof PartitionLabel) {
                Log.i(TAG, "setLabel(): " + request + " @ " + actor);
                ((PartitionLabel) actor).setLabel(request);
            } else if (actor instanceof PartitionTable) {
                Log.i(TAG, "setTable(): " + request + " @ " + actor);
                ((PartitionTable) actor).setLabel(request);
            }
        }
    }

    /**
     * Replaces a partition with media described by the request instead of the program. The request
     * must name the current program, and the partition keeps its location from the program.
     */
    public void playMedia(Request request) {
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

        Log.i(TAG, "playMedia(): " + request);

        // The old actor is removed before the new one is built, so if initMediaActor returns null
        // for an unsupported type, the partition stays empty.
        removePartitionActor(request.getPartitionID());

        PartitionActor actor = initMediaActor(request, mProgram, mOutput);

        if (actor != null)
            actor.act();
    }

    /**
     * Same checks and replacement as playMedia, but only URL media types produce an actor, through
     * initWebActor.
     */
    public void playWeb(Request request) {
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

        Log.i(TAG, "playWeb(): " + request);

        removePartitionActor(request.getPartitionID());

        PartitionActor actor = initWebActor(request, mProgram, mOutput);

        if (actor != null)
            actor.act();
    }

    /**
     * Same checks and replacement as playMedia; only URL media types produce an actor, which plays
     * the stream in a video view.
     */
    public void playStream(Request request) {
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

        Log.i(TAG, "playStream(): " + request);

        removePartitionActor(request.getPartitionID());

        PartitionActor actor = initStreamActor(request, mProgram, mOutput);

        if (actor != null)
            actor.act();
    }

    /**
     * Pushes one RSS item to every scrolling-text actor, whatever its partition ID, since the item
     * carries no partition.
     */
    public void update(RssData.Item item) {
        if (!isAvailable() || !isPlaying()) {
            Log.w(TAG, "update(): Cancel! Not available at " + mProgram);
            return;
        }

        if (mProgram == null) {
            Log.w(TAG, "update(): Cancel! Unspecified program! " + mProgram);
            return;
        }

        Log.i(TAG, "update(): RssData.Item " + item.id + " " + item.timestamp);

        // Non-marquee actors are skipped, so an item arriving when no marquee partition exists has
        // no effect.
        for (PartitionActor actor : mPartitionActors)
            if (actor instanceof ActorTextMarquee)
                ((ActorTextMarquee) actor).update(item);
    }

    /**
     * Init Views with IDs predefined by xml-layout.
     */
    private void initViewIDs() {
        // Every member view is added to this layout and constrained to its ID.
        mFarmLayout = findViewById(R.id.farmLayout);
    }

    /**
     * Clears the layout and shows the default background.
     */
    private void initViews() {
        // Removes whatever the layout file placed inside, so the placeholder added next is the
        // only child.
        mFarmLayout.removeAllViews();

        addDefaultBackground();
    }

    /**
     * Adds a button for one partition. All addMember methods scale both rectangles from program
     * coordinates to display pixels and position the view through width, height and biases
     * relative to the layout.
     */
    private Button addMemberButton(Rect program, Rect partition, int id) {
        // With a 1920 by 1080 display and a 3840 by 2160 output, both factors are 0.5, so a
        // partition at (960, 540, 1920, 1080) becomes (480, 270, 960, 540).
        float scaleWidth = (float) mWidthPixels / program.width();
        float scaleHeight = (float) mHeightPixels / program.height();

        // The output rectangle is scaled too, so its offset and size stay in the same pixel space
        // as the partition when the bias is computed.
        Rect program2nd = resizeRect(program, scaleWidth, scaleHeight);
        Rect partition2nd = resizeRect(partition, scaleWidth, scaleHeight);

        LayoutParams layoutParams = createMemberLayoutParams(mFarmLayout.getId(), program2nd, partition2nd);

        Button member = new Button(getContext());
        member.setId(id);
        member.setLayoutParams(layoutParams);
        // Clearing the transformation method shows the label in its own case rather than the
        // button's default all-caps style.
        member.setTransformationMethod(null);

        Log.d(TAG, "addMemberButton(): " + ""
                + " @ bias (" + layoutParams.horizontalBias + ", " + layoutParams.verticalBias + ")"
                + ", scale (" + scaleWidth + ", " + scaleHeight + ")");

        // Children drawn later appear on top, so views added later cover earlier ones where they
        // overlap.
        mFarmLayout.addView(member);

        return member;
    }

    /**
     * Adds a plain image view that stretches its picture to the whole partition; used for the
     * program background and for PDF pages.
     */
    private ImageView addMemberImage(Rect program, Rect partition, int id) {
        float scaleWidth = (float) mWidthPixels / program.width();
        float scaleHeight = (float) mHeightPixels / program.height();

        Rect program2nd = resizeRect(program, scaleWidth, scaleHeight);
        Rect partition2nd = resizeRect(partition, scaleWidth, scaleHeight);

        LayoutParams layoutParams = createMemberLayoutParams(mFarmLayout.getId(), program2nd, partition2nd);

        ImageView member = new ImageView(getContext());
        member.setId(id);
        member.setLayoutParams(layoutParams);
        member.setScaleType(ScaleType.FIT_XY);

        Log.d(TAG, "addMemberImage(): " + ""
                + " @ bias (" + layoutParams.horizontalBias + ", " + layoutParams.verticalBias + ")"
                + ", scale (" + scaleWidth + ", " + scaleHeight + ")");

        mFarmLayout.addView(member);

        return member;
    }

    /**
     * Adds an image switcher for a partition, holding two stretched ImageViews between which the
     * switcher alternates.
     */
    private ImageSwitcher addMemberImageSwitcher(Rect program, Rect partition, int id) {
        float scaleWidth = (float) mWidthPixels / program.width();
        float scaleHeight = (float) mHeightPixels / program.height();

        Rect program2nd = resizeRect(program, scaleWidth, scaleHeight);
        Rect partition2nd = resizeRect(partition, scaleWidth, scaleHeight);

        LayoutParams layoutParams = createMemberLayoutParams(mFarmLayout.getId(), program2nd, partition2nd);

        ImageSwitcher member = new ImageSwitcher(getContext());
        member.setId(id);
        member.setLayoutParams(layoutParams);

        // ViewSwitcher-based views show one child at a time and need exactly two children to
        // switch between.
        for (int i = 0; i < 2; i++) {
            ImageView view = new ImageView(getContext());
            view.setScaleType(ScaleType.FIT_XY);
            // ViewGroup.LayoutParams.FILL_PARENT equals -1 here and is passed as the child index,
            // which appends the view; the -1 sizes in the params make it fill the switcher.
            member.addView(view, ViewGroup.LayoutParams.FILL_PARENT,
                    new ViewGroup.LayoutParams(-1, -1));
        }

        Log.d(TAG, "addMemberImageSwitcher(): " + ""
                + " @ bias (" + layoutParams.horizontalBias + ", " + layoutParams.verticalBias + ")"
                + ", scale (" + scaleWidth + ", " + scaleHeight + ")");

        mFarmLayout.addView(member);

        return member;
    }

    /**
     * Adds a plain text view for label and table partitions; text and size are set later by the
     * actor.
     */
    private TextView addMemberLabel(Rect program, Rect partition, int id) {
        float scaleWidth = (float) mWidthPixels / program.width();
        float scaleHeight = (float) mHeightPixels / program.height();

        Rect program2nd = resizeRect(program, scaleWidth, scaleHeight);
        Rect partition2nd = resizeRect(partition, scaleWidth, scaleHeight);

        LayoutParams layoutParams = createMemberLayoutParams(mFarmLayout.getId(), program2nd, partition2nd);

        TextView member = new TextView(getContext());
        member.setId(id);
        member.setLayoutParams(layoutParams);

        Log.d(TAG, "addMemberLabel(): " + ""
                + " @ bias (" + layoutParams.horizontalBias + ", " + layoutParams.verticalBias + ")"
                + ", scale (" + scaleWidth + ", " + scaleHeight + ")");

        mFarmLayout.addView(member);

        return member;
    }

    /**
     * Adds a MarqueeView for a partition, placed in the same way as the other members.
     */
    private MarqueeView addMemberMarquee(Rect program, Rect partition, int id) {
        float scaleWidth = (float) mWidthPixels / program.width();
        float scaleHeight = (float) mHeightPixels / program.height();

        Rect program2nd = resizeRect(program, scaleWidth, scaleHeight);
        Rect partition2nd = resizeRect(partition, scaleWidth, scaleHeight);

        LayoutParams layoutParams = createMemberLayoutParams(mFarmLayout.getId(), program2nd, partition2nd);

        MarqueeView member = new MarqueeView(getContext());
        member.setId(id);
        member.setLayoutParams(layoutParams);

        Log.d(TAG, "addMemberMarquee(): " + ""
                + " @ bias (" + layoutParams.horizontalBias + ", " + layoutParams.verticalBias + ")"
                + ", scale (" + scaleWidth + ", " + scaleHeight + ")");

        mFarmLayout.addView(member);

        return member;
    }

    /**
     * Adds the scrolling text view used by ActorTextMarquee for scrolling-text partitions.
     */
    private MarqueeTextView addMemberTextViewMarquee(Rect program, Rect partition, int id) {
        float scaleWidth = (float) mWidthPixels / program.width();
        float scaleHeight = (float) mHeightPixels / program.height();

        Rect program2nd = resizeRect(program, scaleWidth, scaleHeight);
        Rect partition2nd = resizeRect(partition, scaleWidth, scaleHeight);

        LayoutParams layoutParams = createMemberLayoutParams(mFarmLayout.getId(), program2nd, partition2nd);

        MarqueeTextView member = new MarqueeTextView(getContext());
        member.setId(id);
        member.setLayoutParams(layoutParams);

        Log.d(TAG, "addMemberTextViewMarquee(): " + ""
                + " @ bias (" + layoutParams.horizontalBias + ", " + layoutParams.verticalBias + ")"
                + ", scale (" + scaleWidth + ", " + scaleHeight + ")");

        mFarmLayout.addView(member);

        return member;
    }

    /**
     * Adds a WebView for URL partitions and as one of the three views of an ActorMutant.
     */
    private WebView addMemberURL(Rect program, Rect partition, int id) {
        float scaleWidth = (float) mWidthPixels / program.width();
        float scaleHeight = (float) mHeightPixels / program.height();

        Rect program2nd = resizeRect(program, scaleWidth, scaleHeight);
        Rect partition2nd = resizeRect(partition, scaleWidth, scaleHeight);

        LayoutParams layoutParams = createMemberLayoutParams(mFarmLayout.getId(), program2nd, partition2nd);

        WebView member = new WebView(getContext());
        member.setId(id);
        member.setLayoutParams(layoutParams);

        Log.d(TAG, "addMemberURL(): " + ""
                + " @ bias (" + layoutParams.horizontalBias + ", " + layoutParams.verticalBias + ")"
                + ", scale (" + scaleWidth + ", " + scaleHeight + ")");

        mFarmLayout.addView(member);

        return member;
    }

    /**
     * Adds a video view wrapped in a RelativeLayout. The partition ID and the constraint params go
     * on the wrapper, so removing the wrapper removes the video too.
     */
    private VideoViewHolder addMemberVideoView(Rect program, Rect partition, int id) {
        float scaleWidth = (float) mWidthPixels / program.width();
        float scaleHeight = (float) mHeightPixels / program.height();

        Rect program2nd = resizeRect(program, scaleWidth, scaleHeight);
        Rect partition2nd = resizeRect(partition, scaleWidth, scaleHeight);

        LayoutParams layoutParams = createMemberLayoutParams(mFarmLayout.getId(), program2nd, partition2nd);

        RelativeLayout parentLayout = new RelativeLayout(getContext());
        parentLayout.setId(id);
        parentLayout.setLayoutParams(layoutParams);

        // Both sizes -1 (match parent) plus the four edge rules keep the video filling the wrapper
        // whatever its size.
        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(-1, -1);
        videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);

        VideoView videoView = new VideoView(getContext());
        parentLayout.addView(videoView, videoLayoutParams);

        Log.d(TAG, "addMemberVideoView(): " + ""
                + " @ bias (" + layoutParams.horizontalBias + ", " + layoutParams.verticalBias + ")"
                + ", scale (" + scaleWidth + ", " + scaleHeight + ")");

        mFarmLayout.addView(parentLayout);

        // Returns both views so the actor can reach the video for playback and the wrapper for
        // layout and removal.
        return new VideoViewHolder(parentLayout, videoView);
    }

    /**
     * Adds a TextClock for time partitions; its format and text scale are set later by
     * PartitionTextClock.
     */
    private TextClock addMemberTextClock(Rect program, Rect partition, int id) {
        float scaleWidth = (float) mWidthPixels / program.width();
        float scaleHeight = (float) mHeightPixels / program.height();

        Rect program2nd = resizeRect(program, scaleWidth, scaleHeight);
        Rect partition2nd = resizeRect(partition, scaleWidth, scaleHeight);

        LayoutParams layoutParams = createMemberLayoutParams(mFarmLayout.getId(), program2nd, partition2nd);

        TextClock clock = new TextClock(getContext());
        clock.setId(id);
        clock.setLayoutParams(layoutParams);

        Log.d(TAG, "addMemberTextClock(): " + ""
                + " @ bias (" + layoutParams.horizontalBias + ", " + layoutParams.verticalBias + ")"
                + ", scale (" + scaleWidth + ", " + scaleHeight + ")");

        mFarmLayout.addView(clock);

        return clock;
    }

    /**
     * Placeholder for a partition type with no actor of its own: shows the partition name centred
     * on a half-transparent black background in black 14sp text.
     */
    private View addMemberTextBox(Rect program, Rect partition, int id, CharSequence title) {
        float scaleWidth = (float) mWidthPixels / program.width();
        float scaleHeight = (float) mHeightPixels / program.height();

        Rect program2nd = resizeRect(program, scaleWidth, scaleHeight);
        Rect partition2nd = resizeRect(partition, scaleWidth, scaleHeight);

        LayoutParams layoutParams = createMemberLayoutParams(mFarmLayout.getId(), program2nd, partition2nd);

        TextView view = new TextView(getContext());
        view.setId(id);
        view.setBackgroundColor(0x7F000000);
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(layoutParams);
        view.setText(title);
        view.setTextColor(0XFF000000);
        view.setTextSize(14);

        Log.d(TAG, "addMemberTextBox(): " + title + ""
                + " @ bias (" + layoutParams.horizontalBias + ", " + layoutParams.verticalBias + ")"
                + ", scale (" + scaleWidth + ", " + scaleHeight + ")");

        mFarmLayout.addView(view);

        return view;
    }

    /**
     * Adds the default background image, constrained to the whole layout, with the ID of the layout + 1.
     */
    private void addDefaultBackground() {
        LayoutParams layoutParams = new LayoutParams(0, 0);
        layoutParams.leftToLeft = mFarmLayout.getId();
        layoutParams.rightToRight = mFarmLayout.getId();
        layoutParams.topToTop = mFarmLayout.getId();
        layoutParams.bottomToBottom = mFarmLayout.getId();

        ImageView view = new ImageView(getContext());
        // The layout ID + 1 lets clearDefaultBackground find this view without a field; any other
        // child given that ID would be removed in its place.
        view.setId(mFarmLayout.getId() + 1);
        view.setScaleType(ScaleType.FIT_XY);
        // The portrait image is chosen only when the configuration says portrait; landscape and an
        // undefined orientation both use the landscape image.
        view.setImageResource(
                !isScreenLandscape() && isScreenPortrait() ? R.mipmap.farm_background_portrait
                        : R.mipmap.farm_background);
        view.setLayoutParams(layoutParams);

        Log.d(TAG, "addDefaultBackground(): " + view);

        mFarmLayout.addView(view);
    }

    /**
     * Removes the default background image added by addDefaultBackground().
     */
    private void clearDefaultBackground() {
        // Must match the ID chosen in addDefaultBackground; if the placeholder is absent, nothing
        // is removed.
        int groupID = mFarmLayout.getId() + 1;
        View view = mFarmLayout.findViewById(groupID);
        if (view != null) {
            Log.d(TAG, "clearDefaultBackground(): " + view);
            mFarmLayout.removeView(view);
        }
    }

    /**
     * A null view is tolerated because an actor may list views it never created.
     */
    private void clearMember(View view) {
        Log.i(TAG, "clearMember(): " + view);

        if (view == null)
            return;

        mFarmLayout.removeView(view);
    }

    /**
     * Also removes the default background, so callers that want it back must call
     * addDefaultBackground afterwards.
     */
    private void clearAllMembers() {
        Log.i(TAG, "clearAllMembers()");

        mFarmLayout.removeAllViews();
    }

    /**
     * Sizes the view to the scaled partition and centres it between all four layout edges, then
     * biases it so that it ends up at the partition's position within the output.
     */
    private LayoutParams createMemberLayoutParams(int parentID, Rect program, Rect partition) {
        LayoutParams params = new LayoutParams(partition.width(), partition.height());
        params.leftToLeft = parentID;
        params.rightToRight = parentID;
        params.topToTop = parentID;
        params.bottomToBottom = parentID;
        params.horizontalBias = normalizeHorizontalBias(program, partition);
        params.verticalBias = normalizeVerticalBias(program, partition);
        return params;
    }

    /**
     * Each edge is multiplied and cast to int, which truncates toward zero, so a fraction of a
     * pixel can be lost at each edge.
     */
    private Rect resizeRect(Rect rect, float scaleX, float scaleY) {
        return new Rect((int) (rect.left * scaleX),
                (int) (rect.top * scaleY),
                (int) (rect.right * scaleX),
                (int) (rect.bottom * scaleY));
    }

    /**
     * Maps the partition centre to a bias between the leftmost and rightmost centre a view of that
     * width can have inside the output. For output 0 to 1920 and a partition 480 to 1440, left =
     * 480, right = 1440, center = 960, so bias = 0.5; a partition at 0 to 960 gives (480 - 480) /
     * 960 = 0.
     */
    private float normalizeHorizontalBias(Rect program, Rect partition) {
        // Half the width uses integer division, so an odd width is rounded down before the float
        // conversion.
        float left = program.left + partition.width() / 2;
        float right = program.right - partition.width() / 2;
        float center = partition.centerX();
        float divider = right - left;
        float bias = (center - left) / divider;

        // A partition as wide as the output leaves no room to move and gives a zero divider; 0.5
        // centres it instead of returning the NaN from dividing zero by zero.
        return left == right ? 0.5f : bias;
    }

    /**
     * Same mapping as the horizontal bias, using top, bottom and centreY; a full-height partition
     * gets 0.5.
     */
    private float normalizeVerticalBias(Rect program, Rect partition) {
        float top = program.top + partition.height() / 2;
        float bottom = program.bottom - partition.height() / 2;
        float center = partition.centerY();
        float divider = bottom - top;
        float bias = (center - top) / divider;

        return top == bottom ? 0.5f : bias;
    }

    /**
     * Stores the display size reported by Display.getSize, which becomes the target size for every
     * scaled rectangle.
     */
    private void updateScreenSize() {
        Point point = new Point();
        getDisplay().getSize(point);

        mWidthPixels = point.x;
        mHeightPixels = point.y;

        Log.i(TAG, "updateScreenSize(): (" + mWidthPixels + ", " + mHeightPixels + ")");
    }

    private boolean isScreenLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean isScreenPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Builds the background actor and one actor with its views for each partition, then sets the
     * callback and calls init on all of them. Views are added in partition order, so later
     * partitions cover earlier ones.
     */
    private void initPartitionActors(ProgramInfo program, Rect output) {
        if (program == null || output == null) {
            Log.w(TAG, "initPartitionActors(): Empty program or invalid output!");
            return;
        }

        @IdRes
        int bgImageID = R.id.farmMask;// acting for background.
        // The program's location sits inside the output rectangle, and this image is added first
        // so it is drawn beneath every partition.
        ImageView backgroundImageView = addMemberImage(output, program.getLocation(), bgImageID);

        PartitionBackground background = new PartitionBackground(
                program.bgImage, program.bgColor, backgroundImageView);

        // The background actor is first in the list and so is also the first to get init and act.
        mPartitionActors.add(background);

        @IdRes
        int viewID = R.id.fill;
        for (PartitionInfo info : program.getPartitionList()) {
            Rect location = info.getLocation();
            // Rect.contains needs the whole partition inside the output; partially outside
            // partitions are skipped, and an empty output contains nothing, so every partition is
            // skipped.
            if (!output.contains(location)) {
                Log.w(TAG, "initPartitionActors(Exceed): " + info);
                continue;
            }

            // Types are tested in this order, so a class matching more than one test takes the
            // first branch. VideoPartitionInfo is split by its type field into video, stream,
            // clock and the three-view mutant.
            if (info instanceof ImagePartitionInfo) {
                ImagePartitionInfo image = (ImagePartitionInfo) info;
                ImageSwitcher switcher = addMemberImageSwitcher(output, location, viewID++);
                mPartitionActors.add(new ActorImgSwitcher(image, switcher));
            } else if (info instanceof LabelPartitionInfo) {
                LabelPartitionInfo label = (LabelPartitionInfo) info;
                TextView textView = addMemberLabel(output, location, viewID++);
                float textScale = getLabelScaleHDMI1(mWidthPixels, mHeightPixels);
                mPartitionActors.add(new PartitionLabel(label, textView, textScale));
            } else if (info instanceof TablePartition) {
                TablePartition table = (TablePartition) info;
                TextView textView = addMemberLabel(output, location, viewID++);
                float textScale = getLabelScaleHDMI1(mWidthPixels, mHeightPixels);
                mPartitionActors.add(new PartitionTable(table, textView, textScale));
            } else if (info instanceof VideoPartitionInfo && info.type == EnumPartitionType.VIDEO) {
                VideoPartitionInfo video = (VideoPartitionInfo) info;
                VideoViewHolder holder = addMemberVideoView(output, location, viewID++);
                mPartitionActors.add(new PartitionVideo(video, holder));
            } else if (info instanceof VideoPartitionInfo && info.type == EnumPartitionType.STREAM) {
                VideoPartitionInfo stream = (VideoPartitionInfo) info;
                VideoViewHolder holder = addMemberVideoView(output, location, viewID++);
                mPartitionActors.add(new PartitionStream(stream, holder));
            } else if (info instanceof VideoPartitionInfo && info.type == EnumPartitionType.TIME) {
                VideoPartitionInfo time = (VideoPartitionInfo) info;
                TextClock textClock = addMemberTextClock(output, location, viewID++);
                float textScale = getLabelScaleHDMI1(mWidthPixels, mHeightPixels);
                mPartitionActors.add(new PartitionTextClock(time, textClock, textScale));
            } else if (info instanceof VideoPartitionInfo && info.type == EnumPartitionType.VERSATILE) {
                // The mutant gets a video, a web view and an image switcher at the same location,
                // one above another, so it can show whichever media a later command picks.
                VideoPartitionInfo video = (VideoPartitionInfo) info;
                VideoViewHolder holder = addMemberVideoView(output, location, viewID++);
                WebView webView = addMemberURL(output, location, viewID++);
                ImageSwitcher switcher = addMemberImageSwitcher(output, location, viewID++);
                mPartitionActors.add(new ActorMutant(video, holder, webView, switcher));
            } else if (info instanceof InteractionPartition && info.type == EnumPartitionType.INTERACTION) {
                InteractionPartition touch = (InteractionPartition) info;
                VideoViewHolder holder = addMemberVideoView(output, location, viewID++);
                WebView webView = addMemberURL(output, location, viewID++);
                ImageSwitcher switcher = addMemberImageSwitcher(output, location, viewID++);
                mPartitionActors.add(new ActorMutant(touch, holder, webView, switcher));
            } else if (info instanceof ButtonPartition) {
                ButtonPartition button = (ButtonPartition) info;
                Button view = addMemberButton(output, location, viewID++);
                float textScale = getLabelScaleHDMI1(mWidthPixels, mHeightPixels);
                mPartitionActors.add(new PartitionButton(button, view, textScale));
            } else if (info instanceof StxtPartitionInfo) {
                StxtPartitionInfo stxt = (StxtPartitionInfo) info;
                MarqueeTextView marquee = addMemberTextViewMarquee(output, location, viewID++);
                float textScale = getLabelScaleHDMI1(mWidthPixels, mHeightPixels);
                mPartitionActors.add(new ActorTextMarquee(stxt, marquee, textScale));
            } else if (info instanceof UrlPartitionInfo) {
                UrlPartitionInfo url = (UrlPartitionInfo) info;
                WebView webView = addMemberURL(output, location, viewID++);
                mPartitionActors.add(new PartitionURL(url, webView));
            } else if (info instanceof PdfPartition) {
                PdfPartition pdf = (PdfPartition) info;
                ImageView imageView = addMemberImage(output, location, viewID++);
                mPartitionActors.add(new PartitionPDF(pdf, imageView));
            } else {
                Log.w(TAG, "initPartitionActors(N.A.): " + info);
                View view = addMemberTextBox(output, location, viewID++, info.name);
                mPartitionActors.add(new PartitionBox(info, view));
            }
        }

        // Callback and init run only after the whole list exists, so no actor is initialised
        // before its later siblings have been added.
        for (PartitionActor actor : mPartitionActors) {
            actor.setCallback(mActorCallback);
            actor.init();
        }
    }

    /**
     * Builds, registers and initialises a single actor for one partition of the program; returns
     * null when the program, output or partition is missing or the partition lies outside the
     * output.
     */
    private PartitionActor initPartitionActor(ProgramInfo program, Rect output, String partitionID) {
        if (program == null || output == null) {
            Log.w(TAG, "initPartitionActor(): Empty program or invalid output!");
            return null;
        }

        PartitionActor actor = null;
        PartitionInfo info = findPartition(program, partitionID);
        if (info == null)
            return null;

        Rect location = info.getLocation();

        // Starts IDs past those likely in use, assuming at most three views per actor: with 4
        // actors the first ID is R.id.fill + 15, and a mutant then takes fill + 15 to fill + 17.
        int viewID = R.id.fill + mPartitionActors.size() * 3 + 3;// +3 more

        // An out-of-bounds partition leaves actor null, so nothing is added and the caller
        // receives null.
        if (!output.contains(location)) {
            Log.w(TAG, "initPartitionActor(Exceed): " + info);
        } else if (info instanceof ImagePartitionInfo) {
            ImagePartitionInfo image = (ImagePartitionInfo) info;
            ImageSwitcher switcher = addMemberImageSwitcher(output, location, viewID++);
            actor = new ActorImgSwitcher(image, switcher);
        } else if (info instanceof LabelPartitionInfo) {
            LabelPartitionInfo label = (LabelPartitionInfo) info;
            TextView textView = addMemberLabel(output, location, viewID++);
            float textScale = getLabelScaleHDMI1(mWidthPixels, mHeightPixels);
            actor = new PartitionLabel(label, textView, textScale);
        } else if (info instanceof TablePartition) {
            TablePartition table = (TablePartition) info;
            TextView textView = addMemberLabel(output, location, viewID++);
            float textScale = getLabelScaleHDMI1(mWidthPixels, mHeightPixels);
            actor = new PartitionTable(table, textView, textScale);
        } else if (info instanceof VideoPartitionInfo && info.type == EnumPartitionType.VIDEO) {
            VideoPartitionInfo video = (VideoPartitionInfo) info;
            VideoViewHolder holder = addMemberVideoView(output, location, viewID++);
            actor = new PartitionVideo(video, holder);
        } else if (info instanceof VideoPartitionInfo && info.type == EnumPartitionType.STREAM) {
            VideoPartitionInfo stream = (VideoPartitionInfo) info;
            VideoViewHolder holder = addMemberVideoView(output, location, viewID++);
            actor = new PartitionStream(stream, holder);
        } else if (info instanceof VideoPartitionInfo && info.type == EnumPartitionType.TIME) {
            VideoPartitionInfo time = (VideoPartitionInfo) info;
            TextClock textClock = addMemberTextClock(output, location, viewID++);
            float textScale = getLabelScaleHDMI1(mWidthPixels, mHeightPixels);
            actor = new PartitionTextClock(time, textClock, textScale);
        } else if (info instanceof VideoPartitionInfo && info.type == EnumPartitionType.VERSATILE) {
            VideoPartitionInfo video = (VideoPartitionInfo) info;
            VideoViewHolder holder = addMemberVideoView(output, location, viewID++);
            WebView webView = addMemberURL(output, location, viewID++);
            ImageSwitcher switcher = addMemberImageSwitcher(output, location, viewID++);
            actor = new ActorMutant(video, holder, webView, switcher);
        } else if (info instanceof InteractionPartition && info.type == EnumPartitionType.INTERACTION) {
            InteractionPartition touch = (InteractionPartition) info;
            VideoViewHolder holder = addMemberVideoView(output, location, viewID++);
            WebView webView = addMemberURL(output, location, viewID++);
            ImageSwitcher switcher = addMemberImageSwitcher(output, location, viewID++);
            actor = new ActorMutant(touch, holder, webView, switcher);
        } else if (info instanceof ButtonPartition) {
            ButtonPartition button = (ButtonPartition) info;
            Button view = addMemberButton(output, location, viewID++);
            float textScale = getLabelScaleHDMI1(mWidthPixels, mHeightPixels);
            actor = new PartitionButton(button, view, textScale);
        } else if (info instanceof StxtPartitionInfo) {
            StxtPartitionInfo stxt = (StxtPartitionInfo) info;
            MarqueeTextView marquee = addMemberTextViewMarquee(output, location, viewID++);
            float textScale = getLabelScaleHDMI1(mWidthPixels, mHeightPixels);
            actor = new ActorTextMarquee(stxt, marquee, textScale);
        } else if (info instanceof UrlPartitionInfo) {
            UrlPartitionInfo url = (UrlPartitionInfo) info;
            WebView webView = addMemberURL(output, location, viewID++);
            actor = new PartitionURL(url, webView);
        } else if (info instanceof PdfPartition) {
            PdfPartition pdf = (PdfPartition) info;
            ImageView imageView = addMemberImage(output, location, viewID++);
            actor = new PartitionPDF(pdf, imageView);
        } else {
            Log.w(TAG, "initPartitionActor(N.A.): " + info);
            View view = addMemberTextBox(output, location, viewID++, info.name);
            actor = new PartitionBox(info, view);
        }

        // Unlike the media builders, registration happens here once for every branch, after the
        // views have been added.
        if (actor != null) {
            mPartitionActors.add(actor);
            actor.setCallback(mActorCallback);
            actor.init();
        }

        return actor;
    }

    /**
     * Builds an actor from the media described in a request, placed at the location of the named
     * program partition. Only image, video, HTML and PDF media types produce an actor.
     */
    private PartitionActor initMediaActor(Request request, ProgramInfo program, Rect output) {
        PartitionInfo info = findPartition(program, request.getPartitionID());
        if (info == null)
            return null;

        // The request supplies content but not position, so the partition must still exist in the
        // program and fit the output.
        if (!output.contains(info.getLocation()))
            return null;

        PartitionActor actor = null;

        Rect location = info.getLocation();

        int viewID = R.id.fill + mPartitionActors.size() * 3 + 3;// +3 more

        // The request's Android media type is translated to the CMS enum, which chooses the actor
        // type below.
        EnumMediaType type = RespTranslator.getEnumMediaType(request.getAndroidMediaType());

        if (type == EnumMediaType.IMAGE) {
            // The partition info is built from the request itself, so the program's own settings
            // for this partition are not used.
            ImagePartitionInfo image = ImagePartitionInfo.Builder.newInstance(request).create();
            ImageSwitcher switcher = addMemberImageSwitcher(output, location, viewID++);
            actor = new ActorImgSwitcher(image, switcher);
            mPartitionActors.add(actor);
        } else if (type == EnumMediaType.VIDEO) {
            VideoPartitionInfo video = VideoPartitionInfo.Builder.newInstance(request).create();
            VideoViewHolder holder = addMemberVideoView(output, location, viewID++);
            actor = new PartitionVideo(video, holder);
            mPartitionActors.add(actor);
        } else if (type == EnumMediaType.HTML) {
            UrlPartitionInfo url = UrlPartitionInfo.newInstance(request);
            WebView webView = addMemberURL(output, location, viewID++);
            actor = new PartitionURL(url, webView);
            mPartitionActors.add(actor);
        } else if (type == EnumMediaType.PDF) {
            PdfPartition pdf = PdfPartition.Builder.newInstance(request).create();
            ImageView imageView = addMemberImage(output, location, viewID++);
            actor = new PartitionPDF(pdf, imageView);
            mPartitionActors.add(actor);
        } else {
            Log.w(TAG, "initMediaActor(): Not support! " + request.getAndroidMediaType() + " >> " + type);
        }

        // Actors that are created get the shared callback and init, but not act; the calling play
        // method starts them.
        if (actor != null) {
            actor.setCallback(mActorCallback);
            actor.init();
        }

        return actor;
    }

    /**
     * Builds a web actor from a request for the named partition's location; only the URL media
     * type is accepted, anything else is logged and yields null.
     */
    private PartitionActor initWebActor(Request request, ProgramInfo program, Rect output) {
        PartitionInfo info = findPartition(program, request.getPartitionID());
        if (info == null)
            return null;

        if (!output.contains(info.getLocation()))
            return null;

        PartitionActor actor = null;

        Rect location = info.getLocation();

        int viewID = R.id.fill + mPartitionActors.size() * 3 + 3;// +3 more

        EnumMediaType type = RespTranslator.getEnumMediaType(request.getAndroidMediaType());

        if (type == EnumMediaType.URL) {
            UrlPartitionInfo url = UrlPartitionInfo.newInstance(request);
            WebView webView = addMemberURL(output, location, viewID++);
            actor = new PartitionURL(url, webView);
            mPartitionActors.add(actor);
        } else {
            Log.w(TAG, "initWebActor(): Not support! " + request.getAndroidMediaType() + " >> " + type);
        }

        if (actor != null) {
            actor.setCallback(mActorCallback);
            actor.init();
        }

        return actor;
    }

    /**
     * Builds a stream actor from a request: a URL media type is played in a video view as a
     * stream, and any other type yields null.
     */
    private PartitionActor initStreamActor(Request request, ProgramInfo program, Rect output) {
        PartitionInfo info = findPartition(program, request.getPartitionID());
        if (info == null)
            return null;

        if (!output.contains(info.getLocation()))
            return null;

        PartitionActor actor = null;

        Rect location = info.getLocation();

        int viewID = R.id.fill + mPartitionActors.size() * 3 + 3;// +3 more

        EnumMediaType type = RespTranslator.getEnumMediaType(request.getAndroidMediaType());

        if (type == EnumMediaType.URL) {
            VideoPartitionInfo video = VideoPartitionInfo.Builder.newInstance(request).create();
            VideoViewHolder holder = addMemberVideoView(output, location, viewID++);
            actor = new PartitionStream(video, holder);
            mPartitionActors.add(actor);
        } else {
            Log.w(TAG, "initStreamActor(): Not support! " + request.getAndroidMediaType() + " >> " + type);
        }

        if (actor != null) {
            actor.setCallback(mActorCallback);
            actor.init();
        }

        return actor;
    }

    /**
     * Stops and detaches the first actor with the ID, removes its views from the layout, recycles
     * it and drops it from the list; returns it, or null if no actor matched or the ID is null or
     * empty.
     */
    private PartitionActor removePartitionActor(String partitionID) {
        if (partitionID == null || partitionID.isEmpty())
            return null;

        for (PartitionActor actor : mPartitionActors) {

            if (!actor.mPartitionID.equals(partitionID))
                continue;

            actor.stop();
            actor.setCallback(null);

            // Copies the acting views into a new list before removing them from the layout, so the
            // actor's own list is not iterated while views are being cleared.
            List<View> views = new ArrayList<>();

            if (actor.getActingViews() != null)
                views.addAll(actor.getActingViews());

            for (View view : views)
                clearMember(view);

            actor.recycle();

            // Returning right after the removal ends the loop, so the list is never iterated again
            // once changed; only the first match is removed.
            mPartitionActors.remove(actor);

            return actor;
        }

        return null;
    }

    /**
     * Views are removed before the actors are recycled, and the list is cleared last so no
     * recycled actor stays reachable.
     */
    private void recyclePartitionActors() {
        clearAllMembers();

        for (PartitionActor actor : mPartitionActors)
            actor.recycle();

        mPartitionActors.clear();
    }

    /**
     * Linear search of the program's partition list by ID; the first partition with an equal ID
     * wins, and a null program or a null or empty ID gives null.
     */
    private PartitionInfo findPartition(ProgramInfo program, String partitionID) {
        if (program == null || partitionID == null || partitionID.isEmpty())
            return null;

        for (PartitionInfo info : program.getPartitionList())
            if (partitionID.equals(info.id))
                return info;

        return null;
    }

}
