package com.garrora.mediasdk;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Watches the device orientation from the moment it is created until disable(). getDegrees() is
 * the last raw reading, getOrientation() the screen direction it falls in (0, 90, 180 or 270).
 */
public class TALOrientationEventListener extends OrientationEventListener {

    public interface ScreenDirectionChangedListener {
        void onScreenDirectionChanged(int orientation);
    }

    private ScreenDirectionChangedListener mListener;
    private int mDegrees;
    private int mOrientation;

    public TALOrientationEventListener(Context context) {
        super(context);
        enable();
    }

    public void setListener(ScreenDirectionChangedListener listener) {
        mListener = listener;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public int getDegrees() {
        return mDegrees;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        mDegrees = degrees;
        int orientation = ((degrees + 45) / 90 % 4) * 90;
        if (orientation != mOrientation) {
            mOrientation = orientation;
            if (mListener != null) {
                mListener.onScreenDirectionChanged(orientation);
            }
        }
    }
}
