/*
 * Declares the contract that a message-handling service exposes. It has an initialize/unInitialize
 * pair that takes the CMS configuration, and setListener, which registers the IMessageListener
 * that receives callbacks. The remaining methods report state, schedules and programs, record what
 * is currently playing, toggle interaction features, control log uploading and hand back setup
 * objects. Only signatures are declared here, so ordering and threading rules are set by each
 * implementation.
 */
package imm.cms.iface;

import imm.cms.config.AtCmsConfig;
import imm.cms.info.AtState;
import imm.cms.info.ProgramInfo;
import imm.cms.info.RssData;
import imm.cms.info.ScheduleInfo;
import imm.cms.info.cmd.EventScript;
import imm.cms.info.cmd.KioskSetup;
import imm.cms.info.cmd.LogSwitch;
import imm.cms.info.cmd.RelaySetup;
import imm.cms.logging.CSVLog;
import imm.cms.server.AtWebCommand;
import imm.cms.web.PSData;

import java.io.FileDescriptor;
import java.util.List;

public interface IMessageHandler {

	public void initialize(AtCmsConfig cfg);

	public void unInitialize();

	public void setListener(IMessageListener listener);

	public AtCmsConfig getCmsConfig();

	public AtState getState();

    public ProgramInfo getProgramInfoByID(final String scheduleID);

    /**
     * Takes the same Player constants that AtState snapshots carry.
     */
    void markPlayer(AtState.Player player);

    void markPlayingPartition(AtWebCommand.Request request);

    void markPlayingProgram(AtWebCommand.Request request);

    /**
     * Receives a base configuration along with a long nts value.
     */
    void changeCmsHost(AtCmsConfig baseCfg, long nts);

    RssData.Item getRssItem(String url);

    public String findResTypeface(String resName);

    public boolean hasResTypeface();

    void setInteractionKey(String key);

    void enableInteractionKey(boolean on);

    void enableInteractionSensorTrigger(boolean on);

    void enableInteractionPushPSData(boolean on);

    void importPSData(PSData.Config config);

    EventScript getEventScript();

    KioskSetup getKioskSetup();

    RelaySetup getRelaySetup();

    /**
     * Starting an upload takes a log type plus a rootTs string; stopping one needs only the type.
     */
    public void startUploadLogging(final LogSwitch.Type type, final String rootTs);

    public void stopUploadLogging(final LogSwitch.Type type);

    /**
     * Two overloads share rootTs, and the argument type selects whether a play record or a touch
     * record is appended.
     */
    public void appendLogging(final String rootTs, final CSVLog.Play play);

    public void appendLogging(final String rootTs, final CSVLog.Touch touch);

    void uploadScreenshot(final FileDescriptor outFd);

    public List<ProgramInfo> getProgramInfoList();

    public ScheduleInfo getScheduleInfo();

    public void updateSchedule();

    public ScheduleInfo getInterruptScheduleInfo();

    /**
     * Identifies the program by explicit schedule id, index and size, whereas the overload above
     * takes an AtWebCommand.Request.
     */
    void markPlayingProgram(String eventSchedule, String scheduleId, int scheduleIndex, int scheduleSize);

    void markPlayingPlaylist(String eventPlaying, String scheduleId, String playlistId);
}
