package com.telvolia.iServices.PSClient.admin;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device administrator of the player: lets it lock the screen (force-lock) when the device sleeps.
 */
public class AtDevAdminReceiver extends DeviceAdminReceiver {
}
