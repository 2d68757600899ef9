// Stand-in for Launcher3's com.android.launcher3.util.SystemUiController (outside code, not
// served): keeps one light/dark request per UI part and applies the combined state to the window's
// status and navigation bar appearance.
package com.android.launcher3.util;

import android.view.View;
import android.view.Window;

public class SystemUiController {
    public static final int FLAG_LIGHT_NAV = 1;
    public static final int FLAG_DARK_NAV = 1 << 1;
    public static final int FLAG_LIGHT_STATUS = 1 << 2;
    public static final int FLAG_DARK_STATUS = 1 << 3;

    private final Window window;
    private final int[] states = new int[5];

    public SystemUiController(Window window) {
        this.window = window;
    }

    /** Requests light (true) or dark (false) bars for the part at index type. */
    public void updateUiState(int type, boolean isLight) {
        updateUiState(type, isLight ? FLAG_LIGHT_NAV | FLAG_LIGHT_STATUS : FLAG_DARK_NAV | FLAG_DARK_STATUS);
    }

    public void updateUiState(int type, int flags) {
        states[type] = flags;
        int merged = 0;
        // The highest part with a request wins.
        for (int i = states.length - 1; i >= 0; i--) {
            if (states[i] != 0) {
                merged = states[i];
                break;
            }
        }
        if (window == null) {
            return;
        }
        View decor = window.getDecorView();
        int vis = decor.getSystemUiVisibility();
        vis = (merged & FLAG_LIGHT_STATUS) != 0 ? vis | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : vis & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        vis = (merged & FLAG_LIGHT_NAV) != 0 ? vis | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : vis & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decor.setSystemUiVisibility(vis);
    }

    public int getState(int type) {
        return states[type];
    }
}
