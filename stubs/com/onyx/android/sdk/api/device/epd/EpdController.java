// Stand-in for the Onyx e-ink SDK's EpdController (a device library that no registry serves): the
// static methods that MainActivity and OnyxEpdHelper look up by reflection, each only logging its
// call (method, mode, view) under the tag EpdController. Test class path only.
package com.onyx.android.sdk.api.device.epd;

import android.util.Log;
import android.view.View;

public final class EpdController {
    public static final String TAG = "EpdController";

    private EpdController() {}

    private static void log(String method, Object mode, View view) {
        Log.i(TAG, method + " " + mode + " " + view.getClass().getSimpleName());
    }

    public static void setUpdateMode(View view, UpdateMode mode) {
        log("setUpdateMode", mode, view);
    }

    public static void applyUpdateModeInView(View view, UpdateMode mode) {
        log("applyUpdateModeInView", mode, view);
    }

    public static void setViewMode(View view, int mode, boolean enable) {
        log("setViewMode", mode + " " + enable, view);
    }

    public static void setViewDefaultUpdateMode(View view, UpdateMode mode) {
        log("setViewDefaultUpdateMode", mode, view);
    }

    public static void resetViewUpdateMode(View view) {
        log("resetViewUpdateMode", null, view);
    }

    public static void setScreenHandWritingPenState(View view, int state) {
        log("setScreenHandWritingPenState", state, view);
    }

    public static void refreshScreen(View view, UpdateMode mode) {
        log("refreshScreen", mode, view);
    }

    public static void applyUpdate(View view, UpdateMode mode) {
        log("applyUpdate", mode, view);
    }

    public static void invalidate(View view, int left, int top, int right, int bottom, UpdateMode mode) {
        log("invalidate", mode, view);
    }
}
