/*
 * Adapts a plain partition view to the actor lifecycle without changing it. getActingViews hands
 * back the one view given at construction. init, act, pause, stop and recycle only write a log
 * line that names the partition info.
 */
package com.telvolia.iServices.PSClient.page.program;

import android.view.View;

import com.telvolia.iServices.PSClient.utils.MLog;

import imm.cms.info.PartitionInfo;

import java.util.ArrayList;
import java.util.List;

public class PartitionBox extends PartitionActor {

    private static final MLog Log = new MLog(true);
    /**
     * The tag adds the identity hash in hex, so log lines from several boxes of the same class can
     * be told apart.
     */
    private final String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    private View mPartitionView;
    private PartitionInfo mPartitionInfo;

    public PartitionBox(PartitionInfo partitionInfo, View partitionView) {
        super(partitionInfo);
        mPartitionInfo = partitionInfo;
        mPartitionView = partitionView;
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

}
