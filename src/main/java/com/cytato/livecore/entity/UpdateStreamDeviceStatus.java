package com.cytato.livecore.entity;

/**
 * The "updateStreamDeviceStatus" message. Its observers only need to know that it came.
 */
public class UpdateStreamDeviceStatus {
}
