package com.garrora.mediasdk.permissioneverywhere;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Asks for permissions from code that has no activity at hand (capture threads): the answer is
 * the permissions' grant state in the given context.
 */
public class PermissionEverywhere {
    private final Context context;
    private final String[] permissions;

    private PermissionEverywhere(Context context, String[] permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    /**
     * requestCode tells requests apart for callers that run several; the answer does not depend
     * on it.
     */
    public static PermissionEverywhere getPermission(Context context, String[] permissions, int requestCode) {
        return new PermissionEverywhere(context, permissions);
    }

    /**
     * Delivers the response to callback before it returns, on the calling thread.
     */
    public void enqueue(PermissionResultCallback callback) {
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = ContextCompat.checkSelfPermission(context, permissions[i]);
        }
        callback.onComplete(new PermissionResponse(grantResults));
    }
}
