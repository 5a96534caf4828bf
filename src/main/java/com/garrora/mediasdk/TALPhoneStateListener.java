/*
 * Collapses telephony call states into two edges: mInCall records whether a begin was reported.
 * Ringing followed by off-hook therefore gives a single onCallBegin, and idle gives onCallEnded
 * only after a begin. Repeated idle states report nothing.
 */
package com.garrora.mediasdk;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Turns call state changes into call begin and call end.
 */
public class TALPhoneStateListener extends PhoneStateListener {

    public interface OnCallStatus {
        void onCallBegin();

        void onCallEnded();
    }

    private final OnCallStatus mOnCallStatus;
    private boolean mInCall;

    public TALPhoneStateListener(OnCallStatus onCallStatus) {
        mOnCallStatus = onCallStatus;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (mInCall) {
                mInCall = false;
                mOnCallStatus.onCallEnded();
            }
        } else if (!mInCall) {
            // ringing or off hook
            mInCall = true;
            mOnCallStatus.onCallBegin();
        }
    }
}
