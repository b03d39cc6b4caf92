package com.telvolia.iServices.PSClient.controller;

import imm.cms.info.ProgramInfo;
import imm.cms.info.RssData;
import imm.cms.info.ScheduleInfo;
import imm.cms.info.cmd.DeviceSwitch;
import imm.cms.info.cmd.KioskSetup;
import imm.cms.info.cmd.LogSwitch;
import imm.cms.server.AtWebCommand.Request;

/**
 * Books programs, energy and logging management and partition requests.
 */
interface IScheduleHandler {

    void appendDaily(ProgramInfo program, ScheduleInfo.Item schedule);

    void appendSchedule(ProgramInfo program, ScheduleInfo.Item schedule);

    void insertSchedule(ProgramInfo program, ScheduleInfo.Item schedule);

    void setupEnergyManagement(DeviceSwitch setup);

    void setupEnergyON();

    void setupEnergyOFF();

    void setupLoggingManagement(LogSwitch setup);

    void setupTouchTimeout(long timeoutInMs);

    void setup(KioskSetup setup);

    void startProgram(Request request, ProgramInfo program, ScheduleInfo.Item schedule);

    void startPartition(Request request);

    void stopPartition(Request request);

    void setLabel(Request request);

    void playMedia(Request request);

    void playWeb(Request request);

    void playStream(Request request);

    void playYouTube(Request request);

    void controlPartition(Request request);

    void update(RssData.Item data);

    void revokePrograms();

    void revokeEnergyManagement();

    void revokeLoggingManagement();
}
