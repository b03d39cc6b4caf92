/*
 * Base for objects that play one partition of a program. They follow the lifecycle init, act,
 * pause, stop and recycle, which subclasses implement with their own scheduling. Each keeps its
 * partition ID and type and an optional Callback for clicks, interactions and play logs.
 */
package com.telvolia.iServices.PSClient.page.program;

import android.view.View;

import imm.cms.enums.EnumPartitionType;
import imm.cms.info.PartitionInfo;
import imm.cms.logging.CSVLog;

import java.util.List;

public abstract class PartitionActor {

    protected boolean bInitializing = false;
    protected boolean bReady = false;
    protected boolean bActing = false;
    public final String mPartitionID;
    public final EnumPartitionType mType;
    /**
     * May be null; ActorTextMarquee checks it before each use.
     */
    protected Callback mCallback;

    public PartitionActor(PartitionInfo partitionInfo) {
        // A null partition is allowed and gives ID "" and type UNKNOWN, as PartitionBackground
        // passes.
        mPartitionID = partitionInfo == null ? "" : partitionInfo.id;
        mType = partitionInfo == null ? EnumPartitionType.UNKNOWN : partitionInfo.type;
    }

    public final boolean isInitializing() {
        return bInitializing;
    }

    public final boolean isReady() {
        return bReady;
    }

    public final boolean isActing() {
        return bActing;
    }

    public final void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Returns null by default; both shown subclasses override it with a one-view list.
     */
    public List<View> getActingViews() {
        return null;
    }

    public abstract void init();

    public abstract void act();

    public abstract void pause();

    public abstract void stop();

    public abstract void recycle();

    protected final PartitionActor getSelf() {
        return this;
    }

    /**
     * Public Types
     */

    interface Callback {

        void onClick(PartitionInfo partitionInfo);

        void onPlayInteraction(PartitionActor actor, String event, String args);

        void onPlayLogging(CSVLog.Play logging);

    }

}
