/*
 * Shows a table partition's label in a TextView. act() applies its background, alignment, text,
 * colour, typeface and size. setLabel() later changes only the text, colour or size fields named
 * in a web command request. The other lifecycle calls only log.
 */
package com.telvolia.iServices.PSClient.page.program;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.utils.Specification;

import imm.cms.info.TablePartition;
import imm.cms.server.AtWebCommand;

import java.util.ArrayList;
import java.util.List;

public class PartitionTable extends PartitionActor {

    private static final MLog Log = new MLog(true);
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    private TextView mPartitionView;
    private TablePartition mPartitionInfo;
    private float mScale;

    public PartitionTable(TablePartition table, TextView view, float scale) {
        super(table);
        mPartitionInfo = table;
        mPartitionView = view;
        // A negative scale falls back to 1; zero or positive values are kept.
        mScale = scale < 0 ? 1 : scale;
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
        Log.d(TAG, "act(): " + mPartitionInfo);
        mPartitionView.setBackgroundColor(mPartitionInfo.label.backgroundColor);
        mPartitionView.setGravity(Specification.getLabelGravity(mPartitionInfo.label.alignment));
        mPartitionView.setText(mPartitionInfo.label.text);
        mPartitionView.setTextColor(mPartitionInfo.label.textColor);
        mPartitionView.setTypeface(Specification.getLabelTypeface(mPartitionInfo.label.fontFamily),
            Specification.getLabelStyle(mPartitionInfo.label.fontStyle));
        setTextSize(mPartitionInfo.label, mScale);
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
     * Each field is applied only when the request carries its key, so a request with only "text"
     * leaves colour and size as they were. Typeface, background and alignment are never changed
     * here.
     */
    public final void setLabel(AtWebCommand.Request request) {
        final TablePartition.Label tableLabel = request.getTableInfo();

        if (request.containsKey("text")) {
            mPartitionView.setText(tableLabel.text);
        }

        if (request.containsKey("text_color")) {
            mPartitionView.setTextColor(tableLabel.textColor);
        }

        if (request.containsKey("text_size")) {
            setTextSize(tableLabel, mScale);
        }
    }

    private void setTextSize(TablePartition.Label label, float scale) {
        // Auto size fits the text uniformly between 10 and 600 pixels in 1 pixel steps and ignores
        // the scale. Otherwise auto size is turned off first so the fixed size is not overridden.
        if (label.isAutoSize()) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                mPartitionView, 10, 600, 1, TypedValue.COMPLEX_UNIT_PX);
        } else {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(
                mPartitionView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            // setTextSize(float) takes scaled pixels; for example, fontSize 20 with scale 1.5
            // gives 30 sp.
            mPartitionView.setTextSize(label.fontSize * scale);
        }
    }
}
