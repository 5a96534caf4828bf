/*
 * Checks under Robolectric that initMedia on the application sets up four watchers and that
 * releaseMedia takes each of them down again: a connectivity receiver, a headset-plug receiver, a
 * call-state phone listener and one sensor listener.
 */
package com.garrora.mediasdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class APPTest {

    @Test
    public void initMediaRegistersTheWatchersAndReleaseRemovesThem() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // The shadow sensor manager knows no sensors until one is added, so the code under test
        // gets an accelerometer to register on; the listener counts checked below rely on it.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // These intents are never sent; hasReceiverForIntent only matches them against the filters
        // of registered receivers.
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        Intent headset = new Intent(Intent.ACTION_HEADSET_PLUG);

        TALMediaFactory.initMedia(app);
        assertTrue(shadowOf(app).hasReceiverForIntent(connectivity));
        assertTrue(shadowOf(app).hasReceiverForIntent(headset));
        // getEventFlags reports the flags of the last listen call, so equality means call-state
        // events alone are being watched.
        assertEquals(PhoneStateListener.LISTEN_CALL_STATE, telephony.getEventFlags());
        assertEquals(1, sensors.getListeners().size());

        TALMediaFactory.releaseMedia();
        assertFalse(shadowOf(app).hasReceiverForIntent(connectivity));
        assertFalse(shadowOf(app).hasReceiverForIntent(headset));
        // LISTEN_NONE here means release called listen again with no events, which unregisters the
        // phone listener.
        assertEquals(PhoneStateListener.LISTEN_NONE, telephony.getEventFlags());
        assertEquals(0, sensors.getListeners().size());
    }
}
