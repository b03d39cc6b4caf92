package com.telvolia.iServices.PSClient.service;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.telvolia.iServices.PSClient.utils.MLog;

import java.util.List;

/**
 * Completes the package installer's dialogs for the silent installation: while the installer's
 * window is shown, it presses its install, done or open buttons.
 */
public class PSAccessibilityService extends AccessibilityService {

    private static final MLog Log = new MLog(true);
    private final String TAG = "PSAccessibilityService";
    private static final String[] BUTTON_IDS = {
            "com.android.packageinstaller:id/ok_button",
            "com.android.packageinstaller:id/done_button",
            "com.google.android.packageinstaller:id/ok_button",
            "com.google.android.packageinstaller:id/done_button"
    };

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return;
        for (String id : BUTTON_IDS) {
            List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId(id);
            for (AccessibilityNodeInfo node : nodes) {
                if (node.isEnabled() && node.isClickable()) {
                    Log.i(TAG, "onAccessibilityEvent(): click " + id);
                    node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                }
            }
        }
    }

    @Override
    public void onInterrupt() {
    }
}
