/*
 * Keeps one process-wide instance that, once createInstance has a Context, registers a
 * headset-plug receiver, a connectivity broadcast receiver, a call-state listener and an
 * orientation listener. reset unregisters the same four in the reverse order. createInstance must
 * run before getInstance and before any orientation accessor, because the instance and the
 * orientation listener are created there. Network flags are public fields kept through setters,
 * and setConnected forwards the state to StatusChangeNotification.
 */
package com.garrora.mediasdk;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class APP {
    public boolean isConnected;
    public boolean isWifi;
    public boolean isMobile;
    public boolean isEnablaWifi;
    public boolean isEnableMobile;
    private static Context s_context=null;
    private static APP app=null;
    private TALOrientationEventListener orientationEventListener;

    /**
     * The context is stored before the init calls because each of them reads s_context. A second
     * call replaces the context, keeps the existing instance and runs every registration again.
     */
    public static void createInstance(Context context){
        s_context = context;
        if(app==null)
            app = new APP();
        app.initAudioManager();
        app.initNetworkStateReceiver();
        app.initPhoneStateListener();
        app.initOrientationEventListener();
    }

    private void nullApplicationContext() {
        throw new NullPointerException();
    }

    /**
     * When createInstance has not run, app is null, so calling a method on it throws
     * NullPointerException instead of returning null.
     */
    public static APP getInstance(){
        if(app==null){
            app.nullApplicationContext();
        }
        return app;
    }

    public static Context getContext(){
        return s_context;
    }

    /**
     * Undoes the createInstance registrations in reverse order. The instance and the stored
     * context remain, so createInstance can register everything again.
     */
    public void reset() {
        uninitOrientationEventListener();
        uninitPhoneStateListener();
        uninitAudioManager();
        uninitNetworkStateReceiver();
    }

    /**
     * Needs createInstance first; before that orientationEventListener is null and all three
     * orientation methods throw.
     */
    public void setScreenDirectionListener(TALOrientationEventListener.ScreenDirectionChangedListener listener) {
        orientationEventListener.setListener(listener);
    }

    public int getOrientation() {
        return orientationEventListener.getOrientation();
    }

    public int getDegrees() {
        return orientationEventListener.getDegrees();
    }

    private void initOrientationEventListener(){
        orientationEventListener = new TALOrientationEventListener(s_context);
    }

    private void uninitOrientationEventListener() {
        orientationEventListener.disable();
    }

    private void initAudioManager(){
        TALAudioManager.registerHeadsetPlugReceiver(s_context);
    }

    private void uninitAudioManager() {
        TALAudioManager.unregisterHeadsetPlugReceiver(s_context);
    }


    /**
     * Built once with the instance, so the same listener object is passed to listen when
     * registering and again with LISTEN_NONE when unregistering. When a call ends it posts two
     * native events, codes 3 then 2, each with value 0.
     */
    private final TALPhoneStateListener mTelephonyListener = new TALPhoneStateListener(new TALPhoneStateListener.OnCallStatus() {
        @Override
        public void onCallBegin() {
        }

        @Override
        public void onCallEnded() {
            StatusChangeNotification.getInstance().onNativeEvent(new JniMessage(3, 0));
            StatusChangeNotification.getInstance().onNativeEvent(new JniMessage(2, 0));
        }
    });

    private void initPhoneStateListener() {
        TelephonyManager telephonyManager = (TelephonyManager) s_context.getSystemService(Context.TELEPHONY_SERVICE);
        // Phone state change
        if (telephonyManager != null) {
            try {
                // Any exception is printed and swallowed, so createInstance still goes on to
                // create the orientation listener.
                telephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_CALL_STATE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void uninitPhoneStateListener() {
        TelephonyManager telephonyManager = (TelephonyManager) s_context.getSystemService(Context.TELEPHONY_SERVICE);
        // Phone state change
        if (telephonyManager != null) {
            try {
                telephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Held in a field so that unregisterReceiver gets the same receiver object that
     * registerReceiver was given.
     */
    private final NetworkConnectChangedReceiver mNetworkConnectChangedReceiver = new NetworkConnectChangedReceiver();
    private void initNetworkStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        s_context.registerReceiver(mNetworkConnectChangedReceiver, intentFilter);
    }

    private void uninitNetworkStateReceiver() {
        try{
            // unregisterReceiver throws when this receiver is not registered. The catch keeps such
            // a call from failing reset.
            s_context.unregisterReceiver(mNetworkConnectChangedReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Computed from isWifi or isMobile, not from the isConnected field that setConnected stores.
     */
    public boolean isConnected() {
        return isWifi || isMobile;
    }

    /**
     * Sends 1 for connected and 0 otherwise on every call, even when the value has not changed.
     */
    public void setConnected(boolean bConnected) {
        isConnected = bConnected;
        if (isConnected) {
            StatusChangeNotification.getInstance().notifyNetworkStatusChanged(1);
        } else {
            StatusChangeNotification.getInstance().notifyNetworkStatusChanged(0);
        }
    }

    public boolean isMobile() {
        return isMobile;
    }

    public void setMobile(boolean bMobile) {
        isMobile = bMobile;
    }

    public boolean isWifi() {
        return isWifi;
    }

    public void setWifi(boolean bWifi) {
        isWifi = bWifi;
    }

    public boolean isEnablaWifi() {
        return isEnablaWifi;
    }

    public void setEnablaWifi(boolean bEnablaWifi) {
        isEnablaWifi = bEnablaWifi;
    }

    public boolean isEnableMobile() {
        return isEnableMobile;
    }

    public void setEnableMobile(boolean bEnableMobile) {
        isEnableMobile = bEnableMobile;
    }
}
