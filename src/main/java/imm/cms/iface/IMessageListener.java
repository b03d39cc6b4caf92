/*
 * Declares the callbacks that an IMessageHandler delivers to its registered listener. Most
 * playback and partition events pass the originating AtWebCommand.Request. Device, configuration
 * and state changes arrive as typed setup objects or AtState enums. Only signatures are declared,
 * so the calling thread and ordering depend on the implementation.
 */
package imm.cms.iface;

import imm.cms.info.AtState;
import imm.cms.info.RssData;
import imm.cms.info.cmd.DeviceSwitch;
import imm.cms.info.cmd.EventScript;
import imm.cms.info.cmd.KioskSetup;
import imm.cms.info.cmd.LogSwitch;
import imm.cms.info.cmd.RelaySetup;
import imm.cms.info.cmd.UpgradeCfg;
import imm.cms.server.AtWebCommand;

import java.util.List;

public interface IMessageListener {

    public void onStartProgram(final AtWebCommand.Request request);

    public void onStartSchedule();

    public void onStartPartition(final AtWebCommand.Request request);

    public void onStopPartition(final AtWebCommand.Request request);

    public void onPartitionAction(final AtWebCommand.Request request);

    public void onPlayMedia(final AtWebCommand.Request request);

    public void onPlayStream(final AtWebCommand.Request request);

    public void onPlayWeb(final AtWebCommand.Request request);

    public void onPlayYouTube(final AtWebCommand.Request request);

    /**
     * The volume is passed as an int named percent; no range is enforced at this level.
     */
    public void onChangeVolume(final int percent);

    public void onPlayerPlay();

    public void onPlayerStop();

    public void onKioskChange(final KioskSetup setup);

    public void onSetLabel(final AtWebCommand.Request request);

    public void onSetConfiguration(final AtWebCommand.Request request);

    public void onRequestScreenshot();

    public void onChange(final RssData.Item item);

    public void onEventShutdown();

    public void onEventReboot();

    public void onEventScriptChange(final EventScript script);

    public void onTouchTimeoutChange(final long timeout);

    /**
     * There are two update overloads: one receives a list of version URL strings and the other an
     * UpgradeCfg.PSAdmin object.
     */
    public void onVersionUpdate(final List<String> versionUrlList);

    public void onVersionUpdate(final UpgradeCfg.PSAdmin psAdmin);

    /**
     * Receives the AtState.DeliveryType value, which is DISPATCH, INTERRUPT, IMPORT or UNKNOWN.
     */
    public void onDispatch(AtState.DeliveryType deliveryType);

    public void onStatusChange();

    public void onEventWakeUp();

    /**
     * Receives both the previous and the new DeviceSwitch, so the listener can compare them.
     */
    public void onPowerScheduleChange(final DeviceSwitch oldOne, DeviceSwitch newOne);

    public void onLogSwitchChange(final LogSwitch logSwitch);

    public void onRelaySetup(final RelaySetup setup);

    void onScheduleUpdated();

    /**
     * Receives the AtState.License value: PRO, STANDARD or UNKNOWN.
     */
    void onEditionChange(AtState.License license);
}
