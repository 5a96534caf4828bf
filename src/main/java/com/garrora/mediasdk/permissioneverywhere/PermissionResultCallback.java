/*
 * Receives the single PermissionResponse that PermissionEverywhere.enqueue builds.
 */
package com.garrora.mediasdk.permissioneverywhere;

public interface PermissionResultCallback {
    void onComplete(PermissionResponse permissionResponse);
}
