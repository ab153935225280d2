/*
 * Stand-in for ViewServer (Romain Guy's window hierarchy viewer server, used only in QA builds;
 * not served): keeps the registered activity windows and which of them has focus, without opening
 * the hierarchy viewer's socket.
 */
package com.evdelio.android.ui.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ViewServer {

    private static ViewServer instance;

    private final Map<View, String> windows = new LinkedHashMap<>();
    private View focusedWindow;

    private ViewServer() {
    }

    /**
     * Always hands out the one plain instance, whatever the build type, where the library gives a
     * no-op server on user builds and starts the real one otherwise.
     */
    public static synchronized ViewServer get(Context context) {
        if (instance == null) {
            instance = new ViewServer();
        }
        return instance;
    }

    public synchronized void addWindow(Activity activity) {
        String name = activity.getTitle() != null && activity.getTitle().length() > 0
                ? activity.getTitle().toString()
                : activity.getClass().getName() + "/0x" + Integer.toHexString(System.identityHashCode(activity));
        windows.put(activity.getWindow().getDecorView(), name);
    }

    public synchronized void removeWindow(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        windows.remove(decorView);
        if (focusedWindow == decorView) {
            focusedWindow = null;
        }
    }

    public synchronized void setFocusedWindow(Activity activity) {
        focusedWindow = activity.getWindow().getDecorView();
    }

    /** Names of the registered windows, in registration order. */
    public synchronized List<String> getWindowNames() {
        return new ArrayList<>(windows.values());
    }

    /** Name of the focused window, or null. */
    public synchronized String getFocusedWindowName() {
        return focusedWindow != null ? windows.get(focusedWindow) : null;
    }
}
