/*
 * Shows a LabelPartitionInfo as text in a TextView. act applies the whole labelInfo: background
 * color, gravity, text, text color, typeface and size. setLabel later changes only the fields
 * named in a web command request. init, pause, stop and recycle only log.
 */
package com.telvolia.iServices.PSClient.page.program;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.utils.Specification;

import imm.cms.info.LabelInfo;
import imm.cms.info.LabelPartitionInfo;
import imm.cms.server.AtWebCommand;

import java.util.ArrayList;
import java.util.List;

public class PartitionLabel extends PartitionActor {

    private static final MLog Log = new MLog(true);
    private final String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    private float mScale;
    private TextView mPartitionView;
    private LabelPartitionInfo mPartitionInfo;

    public PartitionLabel(LabelPartitionInfo partitionInfo, TextView partitionView, float scale) {
        super(partitionInfo);
        mPartitionInfo = partitionInfo;
        mPartitionView = partitionView;
        // A negative scale falls back to 1; it multiplies the fixed font size in setTextSize.
        mScale = scale < 0 ? 1f : scale;
    }

    @Override
    public List<View> getActingViews() {
        List<View> views = new ArrayList<>();
        views.add(mPartitionView);
        return views;
    }

    @Override
    public void init() {
        Log.i(TAG, "init(): " + mPartitionInfo);
    }

    @Override
    public void act() {
        LabelInfo info = mPartitionInfo.labelInfo;

        Log.d(TAG, "act(): " + mPartitionInfo);
        mPartitionView.setBackgroundColor(info.backgroundColor);
        mPartitionView.setGravity(Specification.getLabelGravity(info.alignType));
        mPartitionView.setText(info.text);
        mPartitionView.setTextColor(info.textColor);
        mPartitionView.setTypeface(
                Specification.getLabelTypeface(info.fontFamily),
                Specification.getLabelStyle(info.fontStyle)
        );
        setTextSize(info, mScale);
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause(): " + mPartitionInfo);
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop(): " + mPartitionInfo);
    }

    @Override
    public void recycle() {
        Log.w(TAG, "recycle(): " + mPartitionInfo);
    }

    /**
     * Only the keys text, text_color and text_size are honored; other fields in the request's
     * label info are ignored. Example: a request with just "text" changes the text and keeps the
     * current color and size.
     */
    public final void setLabel(AtWebCommand.Request req) {
        LabelInfo info = req.getLabelInfo();

        if (req.containsKey("text")) {
            mPartitionView.setText(info.text);
        }

        if (req.containsKey("text_color")) {
            mPartitionView.setTextColor(info.textColor);
        }

        if (req.containsKey("text_size")) {
            // A text_size change also reapplies the auto-size choice from the request's info, not
            // just the number.
            setTextSize(info, mScale);
        }

    }

    /**
     * With auto-size, the text is fitted to the view uniformly between 10 and 600 px in 1 px
     * steps. Otherwise auto-size is first switched off, because TextView ignores setTextSize while
     * it is on. The fixed size then uses the default unit, so font size 12 at scale 2 gives 24.
     */
    private void setTextSize(
            LabelInfo info,
            float scale
    ) {
        if (info.isAutoSize()) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mPartitionView,
                    10, 600, 1, TypedValue.COMPLEX_UNIT_PX);
        } else {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(mPartitionView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            mPartitionView.setTextSize(info.fontSize * scale);
        }
    }//end setTextSize

}
