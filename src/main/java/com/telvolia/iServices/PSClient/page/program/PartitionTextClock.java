/*
 * Shows a live clock in a TextClock, with its format and style taken from the partition's default
 * play list. act() reads the entry at the current index, which init() resets to zero and nothing
 * advances, so the first entry is always the one used. That entry must be a TimeMediaInfo, or the
 * clock is left unchanged. The other lifecycle calls only log.
 */
package com.telvolia.iServices.PSClient.page.program;

import android.view.Gravity;
import android.view.View;
import android.widget.TextClock;

import com.telvolia.iServices.PSClient.utils.MLog;
import com.telvolia.iServices.PSClient.utils.Specification;

import imm.cms.info.LabelInfo;
import imm.cms.info.MediaInfo;
import imm.cms.info.TimeMediaInfo;
import imm.cms.info.VideoPartitionInfo;

import java.util.ArrayList;
import java.util.List;

public class PartitionTextClock extends PartitionActor {

    private static final MLog Log = new MLog(true);
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    private TextClock mPartitionView;
    private VideoPartitionInfo mPartitionInfo;
    private int mActDefIndex = 0;
    private final int mActDefCount;
    private float mScale;

    public PartitionTextClock(VideoPartitionInfo info, TextClock view, float scale) {
        super(info);
        mPartitionInfo = info;
        mPartitionView = view;
        mScale = scale < 0 ? 1 : scale;
        // Zero when there is no default play list, and then act() does nothing.
        mActDefCount = info.hasDefaultPlayList() ? mPartitionInfo.playListDefault.getMediaListSize() : 0;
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
        mActDefIndex = 0;
    }

    @Override
    public void act() {
        handleActDefault();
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

    private void handleActDefault() {
        if (mActDefCount <= 0) {
            Log.w(TAG, "handleActDefault(): Cancel! Empty list! " + mPartitionInfo);
            return;
        }

        if (mActDefIndex >= mActDefCount) {
            Log.w(TAG, "handleActDefault(): Cancel! Last clock setup! " + mPartitionInfo);
            return;
        }

        final MediaInfo media = mPartitionInfo.playListDefault.getMedia(mActDefIndex);
        // Media that are not clocks are skipped with a warning instead of being cast.
        if (!(media instanceof TimeMediaInfo)) {
            Log.w(TAG, "handleActDefault(): Cancel! Invalid media format! " + media + " " + mPartitionInfo);
            return;
        }

        // Show clock on text clock widget
        final TimeMediaInfo clock = (TimeMediaInfo) media;
        CharSequence clockDateTime = Specification.getTextClockFormat(clock.dateType, clock.weekType, clock.timeType);
        // TextClock falls back to the 24-hour format when the 12-hour one is null. Clearing it
        // makes the chosen format show whatever the device's 12/24-hour setting is.
        mPartitionView.setFormat12Hour(null);
        mPartitionView.setFormat24Hour(clockDateTime);
        Log.i(TAG, "handleActDefault(): format=" + clockDateTime + " " + media);

        {
            // Apply label style to the widget
            final LabelInfo label = clock.styleInfo;
            mPartitionView.setBackgroundColor(label.backgroundColor);
            // Always centred, unlike PartitionTable, which follows the label alignment; no auto
            // size is applied.
            mPartitionView.setGravity(Gravity.CENTER);
            mPartitionView.setTextColor(label.textColor);
            mPartitionView.setTypeface(Specification.getLabelTypeface(label.fontFamily),
                Specification.getLabelStyle(label.fontStyle));
            // Size is in scaled pixels; for example, fontSize 24 with scale 0.5 gives 12 sp, and a
            // negative scale was already replaced by 1 in the constructor.
            mPartitionView.setTextSize(label.fontSize * mScale);
        }
    }
}
