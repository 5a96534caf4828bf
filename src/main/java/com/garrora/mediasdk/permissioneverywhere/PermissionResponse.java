package com.garrora.mediasdk.permissioneverywhere;

import android.content.pm.PackageManager;

/**
 * The answer to one permission request: one grant result per permission asked for.
 */
public class PermissionResponse {
    private final int[] grantResults;

    public PermissionResponse(int[] grantResults) {
        this.grantResults = grantResults;
    }

    /**
     * True when every permission asked for is granted.
     */
    public boolean isGranted() {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return grantResults.length > 0;
    }
}
