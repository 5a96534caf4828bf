/*
 * Runs a fullscreen, screen-on classroom screen. onCreate requests storage, camera and audio
 * permissions, and reads the class join info from the saved state or the launching intent. It
 * stores that info in the LiveClassManager singleton and links a ThreePartsClassRoomView with its
 * presenter. Start, stop, back presses and permission results are forwarded to the presenter or
 * the view. An OrientationEventListener reports changes between the two landscape angles to one
 * registered ScreenOrientationEventListener. On destroy it may start a log-upload service, and
 * then it releases the presenter and drops its references.
 */
package com.cytato.liveclass.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Window;
import android.view.WindowManager;

import com.cytato.liveclass.R;
import com.cytato.liveclass.contract.ThreePartsClassRoomInterface;
import com.cytato.liveclass.entity.UploadLogFileInfo;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.manager.ReportManager;
import com.cytato.liveclass.presenter.ThreePartsClassRoomPresenter;
import com.cytato.livecore.serice.LiveCoreLogFileUpLoadService;
import com.cytato.liveclass.utils.FileLoger;
import com.cytato.liveclass.utils.ToastUtils;
import com.cytato.liveclass.views.ThreePartsClassRoomView;

import java.io.File;

public class ThreePartsClassRoomActivity extends BaseActivity implements BaseActivity.IPermissionDone {
    /**
     * doSuccess and doFailed compare the result code against 1001 to decide about the video call.
     * The request made in onCreate uses 10000 instead, and doFailed handles that code on its own.
     */
    public final int PERMISION_REQUEST_CODE = 1001;


    private static final String TAG = "ThreeParts";

    private ThreePartsClassRoomInterface.ViewInterface mView;
    private ThreePartsClassRoomInterface.PresenterInterface mPresenter;
    private boolean isActivityPause;
    private WCRClassJoinInfo joinRoomInfo;
    private ScreenOrientationEventListener orientationChangeListener;
    /**
     * A value of -1 means no landscape reading has been seen yet; after the first one it holds 90
     * or 270.
     */
    private int mOrientation = -1;
    private OrientationEventListener mOrientationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content view is set, which is why these
        // calls come before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        // This requests storage, camera and audio permissions with code 10000, and it logs only
        // when the base class's check returns true.
        if (requestPermissions(10000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, R.string.rationale_log_file)) {
            FileLoger.Log(TAG, "onCreate");
        }
        // A recreated activity takes joinInfo back from the saved state, while a fresh launch
        // needs the intent to carry a serializable "joinInfo" extra.
        if (null != savedInstanceState) {
            joinRoomInfo = (WCRClassJoinInfo) savedInstanceState.getSerializable("joinInfo");
            FileLoger.Log(TAG, "ThreePartsClassRoomActivity onCreate savedInstanceState is not null!");
        } else {
            joinRoomInfo = (WCRClassJoinInfo) getIntent().getExtras().getSerializable("joinInfo");
            FileLoger.Log(TAG, "ThreePartsClassRoomActivity onCreate savedInstanceState is null!");
        }

        // The join info is stored in the singleton here, and reportLogFile later reads it back
        // from there when the activity is destroyed.
        LiveClassManager.getInstance().setClassInfo(joinRoomInfo);
        ReportManager.reportJoinRoomEvent();

        // The view and presenter each hold the other: the presenter gets the view in its
        // constructor, and the view receives the presenter afterwards.
        mView = ThreePartsClassRoomView.newInstance(this);
        mPresenter = new ThreePartsClassRoomPresenter(mView, this);
        mView.setPresenter(mPresenter);

        // This registers the activity as the receiver of the doSuccess and doFailed permission
        // callbacks.
        registerPermission(this);

        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                // 仅处理横屏场景
                int newOrientation;
                // Each raw angle within 10 degrees of a right angle, with the edges excluded,
                // snaps to that angle. For example, 85 becomes 90 and 355 becomes 0. Angles in
                // between, such as 45, are ignored.
                if ((orientation > 350) || (orientation < 10)) {
                    newOrientation = 0;
                } else if ((orientation > 80) && (orientation < 100)) {
                    newOrientation = 90;
                } else if ((orientation > 170) && (orientation < 190)) {
                    newOrientation = 180;
                } else if ((orientation > 260) && (orientation < 280)) {
                    newOrientation = 270;
                } else {
                    return;
                }
                // Readings that snap to 0 or 180 are dropped, so only 90 and 270 ever go on.
                if (90 != newOrientation && 270 != newOrientation) {
                    return;
                }

                // The first landscape reading is only recorded, and the equality check below then
                // sends no callback for it.
                if (mOrientation == -1) {
                    // Just set the orientation.
                    mOrientation = newOrientation;
                }
                // For example, if 90 is stored and a reading of 272 arrives, it snaps to 270, the
                // listener gets 270, and 270 is stored. A later 95 then fires 90 again.
                if (mOrientation != newOrientation) {
                    // In case it is the same as previous orientation there will be no  action.
                    if (null != orientationChangeListener) {
                        orientationChangeListener.orientationChanged(newOrientation);
                    }
                    mOrientation = newOrientation;
                }
            }
        };

        // On devices without a usable sensor, the listener stays off and no orientation callbacks
        // happen.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // This flag is cleared in onStart and set in onStop, not in onPause, so isActivityPause()
        // is true only while the activity is stopped.
        isActivityPause = false;
        mPresenter.onStart();
        Log.d(TAG,"onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();

        FileLoger.Log(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        FileLoger.Log(TAG, "onPause");

    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityPause = true;
        mPresenter.onStop();
        FileLoger.Log(TAG, "onStop");
        // Any loading dialog the view is showing is closed when the activity leaves the screen.
        mView.stopLoadingProcessDlg();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FileLoger.Log(TAG, "onDestroy");
        // The log upload runs before the presenter is released, while the class info in
        // LiveClassManager is still available.
        reportLogFile();
        mPresenter.release();
        // The sensor listener is turned off so it stops calling back into an activity that has
        // been destroyed.
        mOrientationListener.disable();
        orientationChangeListener = null;
        mPresenter = null;
        mView = null;
    }

    @Override
    public void doSuccess(int requestCode, String[] permissions) {
        // Only a grant for code 1001 starts the video call; a granted request with code 10000 does
        // nothing here.
        if (requestCode == PERMISION_REQUEST_CODE) {
            mPresenter.beginVideoCall();
        }
    }

    @Override
    public void doFailed(int requestCode, String[] permissions) {
        if (requestCode == PERMISION_REQUEST_CODE) {
            // When audio or camera is refused, the user is told, the presenter handles the
            // refusal, and then the base class checks for permissions marked never-ask-again.
            ToastUtils.show(context, context.getString(R.string.rationale_record_audio_failed));
            mPresenter.processPermissionDenied();
            checkDeniedPermissionsNeverAskAgain(getString(R.string.rationale_record_audio_camera), permissions);

        } else if (requestCode == 10000) {
            Log.d(TAG, "ThreeParts onCreate");
            ToastUtils.show(context, context.getString(R.string.rationale_camera_record_note));
            checkDeniedPermissionsNeverAskAgain(getString(R.string.rationale_record_audio_camera), permissions);
        }
    }

    /**
     * Starts LiveCoreLogFileUpLoadService only when the "futurecloud" folder exists on external storage,
     * class info is set, and the upload info's sign is exactly "1".
     */
    private void reportLogFile() {
        String logFile_path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "futurecloud";
        if (TextUtils.isEmpty(logFile_path)) {
            return;
        }
        File logfile = new File(logFile_path);

        UploadLogFileInfo uploadLogFileInfo = LiveClassManager.getInstance().getUploadLogFileInfo();
        WCRClassJoinInfo classJoinInfo = LiveClassManager.getInstance().getClassInfo();
        if (null == classJoinInfo) {
            return;
        }

        // The service starts only if the folder exists, upload info is present, and its sign
        // equals "1"; any other sign value skips the upload.
        if (logfile.exists() && uploadLogFileInfo != null && "1".equals(uploadLogFileInfo.getSign())) {

            Intent service = new Intent(this, LiveCoreLogFileUpLoadService.class);
            // The service gets the folder path, the user, institution and class ids, and the
            // upload target under these string keys.
            service.putExtra("logFilePath", logFile_path);
            service.putExtra("userid", classJoinInfo.getUser().getUserId());
            service.putExtra("instid", classJoinInfo.getClassInfo().getInstitutionID());
            service.putExtra("classid", classJoinInfo.getClassInfo().getClassID());
            service.putExtra("uploadurl", uploadLogFileInfo.getUpload());
            service.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startService(service);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_three_parts_class_room;
    }

    public boolean isActivityPause() {
        return isActivityPause;
    }

    @Override
    public void onBackPressed() {
        // The back press is handed entirely to the view, and super is not called, so the activity
        // does not finish here on its own.
        mView.onBackPressed();
    }

    /**
     * On older versions nothing is requested and no result callback arrives. Unlike the request in
     * onCreate, this one asks only for audio and camera.
     */
    public void requestPermissions(int requestCode) {
        // Runtime permissions only exist from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, requestCode);
        }
    }

    /**
     * This returns true only when both the microphone and camera permissions are granted; if
     * either is missing, it returns false.
     */
    public boolean isPermissionGranted() {
        int audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int videoPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return audioPermission == PackageManager.PERMISSION_GRANTED && videoPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only one listener is held, so a new call replaces the earlier one, and passing null stops
     * the notifications.
     */
    public void setOrientationChangeListener(ScreenOrientationEventListener orientationListener) {
        this.orientationChangeListener = orientationListener;
    }

    /**
     * The orientation passed in is always 90 or 270, and it is sent only when it differs from the
     * last landscape angle seen.
     */
    public interface ScreenOrientationEventListener {

        void orientationChanged(int orientation);
    }
}
