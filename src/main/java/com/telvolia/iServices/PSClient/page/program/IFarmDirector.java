/*
 * Declares the controller that plays a scheduled program's partitions. Besides play, pause and
 * stop, it takes remote commands as AtWebCommand.Request, partition-level playlist and PDF
 * navigation by ID, RSS updates and Intent launches. Its Callback reports availability, clicks,
 * play state and CSV play logs.
 */
package com.telvolia.iServices.PSClient.page.program;

import android.content.Intent;

import imm.cms.info.PartitionInfo;
import imm.cms.info.ProgramInfo;
import imm.cms.info.RssData;
import imm.cms.info.ScheduleInfo;
import imm.cms.logging.CSVLog;
import imm.cms.server.AtWebCommand;

public interface IFarmDirector {

    /**
     * Pairs a schedule entry with the program to play.
     */
    void setProgram(ScheduleInfo.Item schedule, ProgramInfo program);

    boolean isPlaying();

    boolean isAvailable();

    /*** API - Control */

    void play();

    void pause();

    void stop();

    void setCallback(Callback callback);

    void enableMask(boolean enabled);

    void startPartition(AtWebCommand.Request command);

    void stopPartition(AtWebCommand.Request command);

    void setLabel(AtWebCommand.Request command);

    void playMedia(AtWebCommand.Request command);

    void playWeb(AtWebCommand.Request command);

    void playYouTube(AtWebCommand.Request command);

    void playStream(AtWebCommand.Request command);

    /**
     * Takes the same RSS item type that ActorTextMarquee.update accepts.
     */
    void update(RssData.Item item);

    void startPlaylist(String partitionID, String playListID);

    void resumePartition(String partitionID);

    void startPlaylistNext(String partitionID);

    void startPlaylistPrev(String partitionID);

    void startPdfPageNext(String partitionID);

    void startPdfPagePrev(String partitionID);

    /**
     * Reports the outcome as a boolean; startActivity does the same.
     */
    boolean startService(Intent request);

    boolean startActivity(Intent request);

    /*** Public Types */

    public interface Callback {

        /**
         * The single listener set through setCallback.
         */
        void onAvailable(boolean bAvailable);

        /**
         * Unlike PartitionActor.Callback.onClick, this carries a program ID along with the
         * partition.
         */
        void onClick(String program_id, PartitionInfo partition);

        void onClickMask();

        void onPlay(ProgramInfo program);

        void onPause(ProgramInfo program);

        void onStop(ProgramInfo program);

        void onResume(ProgramInfo program);

        /**
         * Receives the CSVLog.Play records that actors emit through PartitionActor.Callback.
         */
        void onPlayLogging(CSVLog.Play log);

        void onPlayInteraction(String partitionID, String event, String arg);

    }

}
