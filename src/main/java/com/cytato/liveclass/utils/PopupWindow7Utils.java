package com.cytato.liveclass.utils;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public class PopupWindow7Utils {

    /**
     * Shows the popup at window position (x, y) over the anchor's window.
     */
    public static void showAtLocation(PopupWindow popupWindow, View anchor, int x, int y) {
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }
}
