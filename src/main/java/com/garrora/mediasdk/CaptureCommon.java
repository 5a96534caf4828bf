package com.garrora.mediasdk;

/**
 * Capture events shared by the capture classes and their listeners.
 */
public class CaptureCommon {

    /**
     * Each constant carries the integer used across the native boundary. Camera errors 2001 to
     * 2010 are engine codes of their own and are passed through as they are.
     */
    public enum CaptureEvent {
        CAPTURE_EVENT_UNKNOWN(-1),
        CAPTURE_EVENT_PUBLISH_STARTED(1),
        CAPTURE_AUDIO_DEVICE_ERROR(1000),
        CAPTURE_ERROR_CAMERA_DEVICE_ERROR(2000);

        private final int val;

        private CaptureEvent(int value) {
            val = value;
        }

        public int getValue() {
            return val;
        }

        /**
         * Unrecognized integers map to CAPTURE_EVENT_UNKNOWN, camera codes 2001 to 2010 to the
         * camera device error.
         */
        public static CaptureEvent fromInteger(int value) {
            switch (value) {
                case 1:
                    return CAPTURE_EVENT_PUBLISH_STARTED;
                case 1000:
                    return CAPTURE_AUDIO_DEVICE_ERROR;
                case 2000:
                    return CAPTURE_ERROR_CAMERA_DEVICE_ERROR;
            }
            if (value > 2000 && value < 2011) {
                return CAPTURE_ERROR_CAMERA_DEVICE_ERROR;
            }
            return CAPTURE_EVENT_UNKNOWN;
        }
    }

    public interface OnStatusChangedListener {
        void OnCaptureEvent(CaptureCommon.CaptureEvent event, int error);
    }
}
