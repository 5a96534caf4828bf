/*
 * Connects the legacy android.hardware.Camera to a native capture pipeline through a dedicated
 * Looper thread. Callers on any thread use start, run, pause, setRotate and stop, which post a
 * command to that thread and block on handleLcok until the handler notifies; setVideoFilter posts
 * without waiting. start first waits for the camera permission on API 23 and above, then creates
 * the thread, then sends CAM_START, which opens the camera, picks a preview size and reports sizes
 * to native code. Frames reach native code as NV21 byte arrays through CameraDataCallback by
 * default, or through a SurfaceTexture, CameraProcessor and onFrameAvailable when m_captureFmt is
 * 1. The expected order is start, run, optional pause and run, then stop.
 */
package com.garrora.mediasdk;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garrora.mediasdk.permissioneverywhere.PermissionEverywhere;
import com.garrora.mediasdk.permissioneverywhere.PermissionResponse;
import com.garrora.mediasdk.permissioneverywhere.PermissionResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The camera is given errorCallback and mCameraDataCallback rather than this object; those forward
 * into the native onError and onPreviewFrame declared here.
 */
public class CloudVideoCapture implements Camera.ErrorCallback,
        Camera.PreviewCallback {

    /**
     * Static, so every instance shares it; it serves only the handshake in which start waits until
     * the looper thread has created m_handler.
     */
    public static Object objectLcok = new Object();
    /**
     * Static monitor for command completion: each blocking caller waits on it, and the handler
     * thread calls notify once per command code from 1 to 199, which wakes a single waiter.
     */
    public static Object handleLcok = new Object();


    public static native void InitJni();

    /**
     * Each code becomes Message.what. The handler treats codes of 200 or more as fire-and-forget
     * and codes 100 to 104 as blocking commands.
     */
    enum CAM_CONTROL_CMD {
        CAM_START(100),
        CAM_STOP(101),
        CAM_RUN(102),
        CAM_PAUSE(103),
        CAM_SET_ROTATE(104),

        CAM_SET_FILTERT(200);

        final int code;

        CAM_CONTROL_CMD(int code) {
            this.code = code;
        }
    }

    private int mVideoWidth;
    private int mVideoHeight;

    private int mCaptureWidth;
    private int mCaptureHeight;

    private int mOutputWidth;
    private int mOutputHeight;

    private long mCapback;//c++层回调地址
    private Camera mCamera;
    private SurfaceTexture mSurface;
    private Thread m_procThread;
    private Looper m_looper;
    private Handler m_handler;
    private CameraProcessor m_processer;
    private int m_cameraIndex;
    /**
     * Rotation in degrees requested by the caller; updateActualRoate combines it with the sensor
     * orientation into m_actualRotate.
     */
    private int m_rotate;
    private Camera.CameraInfo m_camInfo = new Camera.CameraInfo();
    private int m_actualRotate;
    private int m_frame;
    /**
     * True when m_actualRotate is 90 or 270, meaning the output width and height are the capture
     * height and width.
     */
    private boolean m_bSwap = false;
    private boolean m_bMirror = false;


    /**
     * Resolved by reflection once, in the constructor; each stays null if its lookup failed.
     */
    private Method mSetPreviewCallbackWithBuffer;
    private Method mAddCallbackBuffer;

    private boolean m_startResult = false;

    private boolean isPermissionGranted = false;
    /**
     * Marks that a permission response has arrived, so that a start call reaching its wait after
     * the callback has already fired does not block.
     */
    private final AtomicBoolean isPermissionResponse = new AtomicBoolean(false);

    /**
     * The 640x480 defaults hold only until procStart stores the requested size and fixPreviewSize
     * picks a supported one.
     */
    public CloudVideoCapture(long capback) {
        Log.d("CloudSDK", "CloudVideoCapture:" + capback);
        mVideoWidth = 640;
        mCaptureWidth = 640;
        mVideoHeight = 480;
        mCaptureHeight = 480;

        mCapback = capback;

        lookUpAddCallbackBuffer();
        lookUpSetPreviewCallbackWithBuffer();
    }

    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }


    private void lookUpSetPreviewCallbackWithBuffer() {
        try {
            Class camera = Class.forName("android.hardware.Camera");
            mSetPreviewCallbackWithBuffer = camera.getMethod("setPreviewCallbackWithBuffer",
                    new Class[]{Camera.PreviewCallback.class});
        } catch (Exception e) {
            Log.e("CloudSDK", "Problem setting up for setPreviewCallbackWithBuffer: "
                    + e.toString());
        }
    }

    private void lookUpAddCallbackBuffer() {
        try {
            Class camera = Class.forName("android.hardware.Camera");
            mAddCallbackBuffer = camera.getMethod("addCallbackBuffer",
                    new Class[]{byte[].class});
        } catch (Exception e) {
            Log.e("CloudSDK", "Problem setting up for addCallbackBuffer: " + e.toString());
        }
    }

    /**
     * mSetPreviewCallbackWithBuffer and mAddCallbackBuffer are looked up in the constructor. If a
     * lookup failed, the invoke throws, and the error is only logged.
     */
    private void setPreviewCallbackWithBuffer() {
        try {
            mSetPreviewCallbackWithBuffer.invoke(mCamera, mCameraDataCallback);
        } catch (Exception e) {
            Log.e("CloudSDK", e.toString());
        }
    }

    private void clearPreviewCallbackWithBuffer() {
        try {
            mSetPreviewCallbackWithBuffer.invoke(mCamera, (Camera.PreviewCallback) null);
        } catch (Exception e) {
            Log.e("CloudSDK", e.toString());
        }
    }

    /**
     * With setPreviewCallbackWithBuffer in use, the camera delivers frames only into buffers
     * queued through this method.
     */
    public void addCallbackBuffer(byte[] buf) {
        try {
            mAddCallbackBuffer.invoke(mCamera, new Object[]{buf});
        } catch (Exception e) {
            Log.e("CloudSDK", "[CloudVideoCapture] invoking addCallbackBuffer failed: "
                    + e.toString());
        }
    }

    /**
     * Runs on the handler thread for CAM_START. It returns false for an index other than 0 or 1,
     * when a camera is already open, when opening yields no camera, or when sizing or preview
     * setup throws; in the last two cases the camera is released first. The preview is not started
     * here; that waits for run.
     */
    private boolean procStart(SurfaceTexture surface, int nIndex, int w, int h, int iRotate, boolean bMirror) {
        Log.i("CloudSDK", "[CloudVideoCapture]  enter procStart");
        if ((nIndex != 0) && (nIndex != 1))
            return false;
        if (mCamera != null) {
            Log.e("CloudSDK", "[CloudVideoCapture] startCam reopened");
            return false;
        }

        mVideoWidth = w;
        mVideoHeight = h;
        m_rotate = iRotate;
        m_bMirror = bMirror;

        // only Front + Back support
        Log.i("CloudSDK", "[CloudVideoCapture]   startCam nIndex=" + nIndex);
        // The loop adopts nIndex only if it is below the device's camera count. For example,
        // nIndex 1 on a device with one camera leaves -1.
        m_cameraIndex = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (i == nIndex) {
                m_cameraIndex = nIndex;
                break;
            }
        }

        if (m_cameraIndex < 0) {
            if (Camera.getNumberOfCameras() >= 0)
                return false;
            m_cameraIndex = 0;
        }

        try {
            mCamera = Camera.open(nIndex);
        } catch (Exception e) {
            Log.e("CloudSDK", "[CloudVideoCapture] open exception");
            e.printStackTrace();
        }

        if (mCamera == null)
            return false;

        // updateActualRoate must run before setupPreviewSize, which reads m_bSwap to transpose the
        // output. For example, orientation 90 on a back camera with m_rotate 0 gives 90, so a
        // 640x480 capture is reported as 480x640.
        try {
            updateActualRoate();
            setupPreviewSize();
        } catch (Exception e) {
            mCamera.release();
            mCamera = null;
            e.printStackTrace();
            return false;
        }

        // For any m_captureFmt other than 1, the caller's surface is used and frames arrive as
        // byte arrays. With 1, the preview goes into a texture created by CameraProcessor, and the
        // caller's surface is replaced by mSurface so that setPreviewTexture below targets it.
        if (m_captureFmt == 1) {
            m_processer = new CameraProcessor(mOutputWidth, mOutputHeight);
            int tex = m_processer.setupInput(mCaptureWidth, mCaptureHeight);

            mSurface = new SurfaceTexture(tex);
            surface = mSurface;

            m_processer.setRotate(m_actualRotate);

            mSurface.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    try {
                        // The new image must be latched into the texture before procImage
                        // processes it; an exception on one frame is only printed.
                        surfaceTexture.updateTexImage();

                        procImage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        mCamera.setErrorCallback(this.errorCallback);

        try {
            // Any exception from the texture or from setupCamera releases the camera, so mCamera
            // is null again and a later CAM_START can reopen it.
            mCamera.setPreviewTexture(surface);

            setupCamera();
        } catch (final Exception e) {
            e.printStackTrace();
            mCamera.release();
            mCamera = null;
            e.printStackTrace();
            return false;
        }
        Log.i("CloudSDK", "[CloudVideoCapture]  leave procStart");

        return true;
    }

    public void setRotate(int iRotate) {
        Log.i("CloudSDK", "[CloudVideoCapture]  setRotate:" + iRotate);
        // The handler reads m_rotate rather than arg1, so storing it before sending is what
        // carries the new value.
        m_rotate = iRotate;
        Message mess = new Message();
        mess.what = CAM_CONTROL_CMD.CAM_SET_ROTATE.code;
        mess.arg1 = iRotate;

        // The wait runs only when the handler thread exists; before start or after stop, only
        // m_rotate is stored and takes effect in procStart.
        synchronized (handleLcok) {
            if (m_handler != null) {
                m_handler.sendMessage(mess);
                try {
                    handleLcok.wait();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public void setVideoFilter(int iFilter) {
        Log.i("CloudSDK", "[CloudVideoCapture]  setVideoFilter:" + iFilter);

        Message mess = new Message();
        mess.what = CAM_CONTROL_CMD.CAM_SET_FILTERT.code;
        mess.arg1 = iFilter;

        // No wait here, because filter codes are 200 or above and the handler never notifies for
        // them. The filter takes effect only when a CameraProcessor exists, which is on the
        // texture path.
        synchronized (handleLcok) {
            if (m_handler != null) {
                m_handler.sendMessage(mess);
            }
        }
    }

    /**
     * Called for each texture frame: the processor renders the latched image, then the native side
     * is told a frame is ready.
     */
    private void procImage() {
        try {
            m_processer.processe(null);
            onFrameAvailable(mCamera);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the handler thread for CAM_STOP. Callbacks are detached before release so that none
     * fire on a released camera, and the rotation state is reset so the next procStart recomputes
     * it.
     */
    private void procStop() {
        Log.i("CloudSDK", "[CloudVideoCapture]  procStop");
        try {
            if (mCamera != null) {
                Log.i("CloudSDK", "[CloudVideoCapture]  stopCam");
                mCamera.setErrorCallback(null);
                mCamera.setPreviewCallback(null);
                mCamera.setPreviewDisplay(null);
                mCamera.setPreviewTexture(null);
                mCamera.release();
                mCamera = null;
            }
            if (m_processer != null) {
                Log.i("CloudSDK", "[CloudVideoCapture] destory processer");
                m_processer.destory();
                m_processer = null;
            }
            m_bSwap = false;
            m_rotate = 0;
            m_actualRotate = 0;
        } catch (Exception e) {

        }
    }

    /**
     * Codes 2001 to 2010 pass through unchanged; every other code, such as the system's
     * server-died code 100, is reported as CAPTURE_ERROR_CAMERA_DEVICE_ERROR.
     */
    private Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
        public void onError(int error, android.hardware.Camera camera) {

            Log.d("dev_tag", "CAPTURE_ERROR_CAMERA_DEVICE_ERROR");
            if (error > 2000 && error < 2011) {
                CloudVideoCapture.this.onError(error, camera);
            } else {
                CloudVideoCapture.this.onError(CaptureCommon.CaptureEvent.CAPTURE_ERROR_CAMERA_DEVICE_ERROR.getValue(), camera);
            }
        }
    };

    /**
     * Only filter commands take this path; other codes of 200 or more are ignored.
     */
    private void handleAsyncMessage(Message msg) {
        if (msg.what == CAM_CONTROL_CMD.CAM_SET_FILTERT.code) {
            if (m_processer != null)
                m_processer.setVideoFilter(msg.arg1);
        }
    }

    /**
     * Blocks the caller through the permission wait, the thread handshake and the CAM_START round
     * trip. onSetPreviewSize is then called whatever m_startResult is, using the sizes last
     * stored.
     */
    public boolean start(SurfaceTexture surface, int nIndex, int w, int h, int iRotate, boolean bMirror) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionEverywhere.getPermission(APP.getContext(), new String[]{Manifest.permission.CAMERA}, 0)
                    .enqueue(new PermissionResultCallback() {
                        @Override
                        public void onComplete(PermissionResponse permissionResponse) {
                            // The grant and the flag are written under the same monitor the waiter
                            // holds, so the waiter sees both together.
                            synchronized (isPermissionResponse) {
                                isPermissionGranted = permissionResponse.isGranted();
                                isPermissionResponse.set(true);
                                isPermissionResponse.notifyAll();
                            }
                        }
                    });
            //Must in not UI thread
            synchronized (isPermissionResponse) {
                // If the response already arrived, compareAndSet consumes the flag and skips the
                // wait. Otherwise the caller waits for notifyAll and then clears the flag for the
                // next start.
                if (!isPermissionResponse.compareAndSet(true, false)) {
                    try {
                        isPermissionResponse.wait();
                        isPermissionResponse.set(false);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!isPermissionGranted) {
                Log.i("CloudSDK", "[CloudVideoCapture] CAMERA permission failed");
                return false;
            } else {
                Log.i("CloudSDK", "[CloudVideoCapture] CAMERA permission granted");
            }
        }


        // The Handler is built with its no-argument constructor after Looper.prepare, so it is
        // bound to this thread's looper. The thread loops until stop quits that looper.
        m_procThread = new Thread() {
            public void run() {
                Looper.prepare();

                m_looper = Looper.myLooper();
                synchronized (objectLcok) {
                    m_handler = new Handler() {
                        public void handleMessage(Message msg) {
                            // Asynchronous and system messages do not wake up a waiting caller
                            if (msg.what >= CAM_CONTROL_CMD.CAM_SET_FILTERT.code) {
                                handleAsyncMessage(msg);
                                return;
                            } else if (msg.what <= 0) {
                                super.handleMessage(msg);
                                return;
                            } else if (msg.what == CAM_CONTROL_CMD.CAM_RUN.code) {
                                runImpl();
                            } else if (msg.what == CAM_CONTROL_CMD.CAM_START.code) {
                                // procStart gets start's own arguments, which the anonymous class
                                // captured. m_startResult is read by start only after the notify
                                // below.
                                m_startResult = procStart(surface, nIndex, w, h, iRotate, bMirror);
                            } else if (msg.what == CAM_CONTROL_CMD.CAM_STOP.code) {
                                procStop();
                            } else if (msg.what == CAM_CONTROL_CMD.CAM_PAUSE.code) {
                                pauseImpl();
                            } else if (msg.what == CAM_CONTROL_CMD.CAM_SET_ROTATE.code) {
                                // While this flag is set, CameraDataCallback hands frames back
                                // unprocessed, so no frame is rotated with a half-updated
                                // m_actualRotate or output size.
                                mCameraDataCallback.rotationSetting.set(true);
                                updateActualRoate();
                                // The output is the capture size, transposed at 90 or 270.
                                mOutputWidth = m_bSwap ? mCaptureHeight : mCaptureWidth;
                                mOutputHeight = m_bSwap ? mCaptureWidth : mCaptureHeight;
                                if (m_processer != null)
                                    m_processer.setRotate(m_actualRotate);
                                onCaptureSize(mOutputWidth, mOutputHeight, 0, m_bMirror);
                                mCameraDataCallback.rotationSetting.set(false);
                            }

                            synchronized (handleLcok) {
                                CloudVideoCapture.handleLcok.notify();
                            }
                        }
                    };

                    // start holds objectLcok from before the thread starts, so this notify cannot
                    // fire until start is already waiting.
                    CloudVideoCapture.objectLcok.notify();
                }

                Looper.loop();
            }
        };

        synchronized (objectLcok) {
            m_procThread.start();
            try {
                CloudVideoCapture.objectLcok.wait();
            } catch (Exception e1) {
            }
        }

        // The message is sent while handleLcok is held, so the handler thread cannot notify before
        // this wait releases the lock. m_startResult is written on the handler thread and read only
        // after that notify.
        synchronized (handleLcok) {
            m_handler.sendEmptyMessage(CAM_CONTROL_CMD.CAM_START.code);
            try {
                CloudVideoCapture.handleLcok.wait();
            } catch (Exception e1) {
            }
        }

        onSetPreviewSize(mVideoWidth, mVideoHeight, mOutputWidth, mOutputHeight, m_captureFmt, m_camInfo.facing);


        return m_startResult;
    }

    /**
     * Runs on the handler thread for CAM_RUN; its return value is ignored there. Only the
     * byte-array path registers mCameraDataCallback; the texture path relies on the frame
     * listener.
     */
    public boolean runImpl() {
        try {
            Log.i("CloudSDK", "[CloudVideoCapture]  run");
            mCamera.startPreview();
            if (m_captureFmt != 1)
                setPreviewCallbackWithBuffer();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true in every case, including when there is no handler and nothing is sent.
     */
    public boolean run() {
        synchronized (handleLcok) {
            if (m_handler != null) {
                m_handler.sendEmptyMessage(CAM_CONTROL_CMD.CAM_RUN.code);
                try {
                    CloudVideoCapture.handleLcok.wait();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }


        return true;
    }

    /**
     * The buffer callback is cleared before stopPreview. The camera stays open, so run can restart
     * the preview.
     */
    public boolean pauseImpl() {
        try {
            if (mCamera != null) {
                Log.i("CloudSDK", "[CloudVideoCapture]  pause");
                clearPreviewCallbackWithBuffer();
                mCamera.stopPreview();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true in every case; with no handler it neither sends nor waits.
     */
    public boolean pause() {
        synchronized (handleLcok) {
            if (m_handler != null) {
                m_handler.sendEmptyMessage(CAM_CONTROL_CMD.CAM_PAUSE.code);
                try {
                    CloudVideoCapture.handleLcok.wait();
                } catch (Exception e1) {
                }
            }
        }
        return true;
    }

    /**
     * The result goes into mCaptureWidth and mCaptureHeight. It starts as the first supported size
     * and is replaced by up to three passes: a matching aspect ratio with the closest width, then
     * the exact width, then any size at least as large as requested.
     */
    private void fixPreviewSize(Camera.Parameters parameters, int requestedWidth, int requestedHeight) {
        // Prefer sizes whose width and height are both multiples of 4.
        boolean foundChooseSize = false;
        int minDeltaWidth = Integer.MAX_VALUE;
        final double DELTA_RATIO = 1.0E-6;
        Log.d("CloudSDK", "[CloudVideoCapture] request camera size : " + requestedWidth + "x" + requestedHeight);

        final List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();

        Camera.Size fallbackSize = supportedSizes.get(0);
        for (Camera.Size size : supportedSizes) {
            Log.d("CloudSDK", "[CloudVideoCapture] Supported preview size: " + size.width + "x" + size.height);
            // Compare the aspect ratios rounded to one decimal place
            float ratio = Math.abs((float) Math.round((float) size.width / size.height * 10) / 10 - (float) Math.round((float) requestedWidth / requestedHeight * 10) / 10);
            if (ratio < DELTA_RATIO) {
                int deltaWidth = Math.abs(size.width - requestedWidth);
                // 差值越小，越表明这个size越接近我们的要求
                if (deltaWidth < minDeltaWidth) {
                    // Only sizes that are multiples of 4 in both dimensions are adopted, so a
                    // matching ratio alone does not mark a size as found.
                    if (size.width % 4 == 0 && size.height % 4 == 0) {
                        fallbackSize = size;
                        minDeltaWidth = deltaWidth;
                        foundChooseSize = true;
                    }
                }
            }
        }

        // Otherwise take a size with the requested width that is at least as tall as requested
        if (!foundChooseSize) {
            // A later match replaces an earlier one, so the last qualifying size in the camera's
            // list wins.
            for (Camera.Size size : supportedSizes) {
                if (size.width == requestedWidth && size.height >= requestedHeight
                        && Math.abs(size.height - requestedHeight) < Integer.MAX_VALUE) {
                    fallbackSize = size;
                    foundChooseSize = true;
                }
            }
        }

        // Otherwise take a size that is at least as large as requested
        if (!foundChooseSize) {
            // Again the last qualifying size wins. This pass does not set foundChooseSize, and if
            // nothing qualifies the first supported size is kept.
            for (Camera.Size size : supportedSizes) {
                if (size.width >= requestedWidth && size.height >= requestedHeight
                        && Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight) / 2 < Integer.MAX_VALUE) {
                    fallbackSize = size;
                }
            }
        }

        // 分别对上下选择的分辨率进行赋值：
        mCaptureWidth = fallbackSize.width;
        mCaptureHeight = fallbackSize.height;
        Log.d("CloudSDK", "[CloudVideoCapture] Supported preview size fixed: " + fallbackSize.width + "x" + fallbackSize.height);
    }

    /**
     * The lookup always uses the landscape order, with width at least height. For example, a
     * 480x640 request is looked up as 640x480, and the swap below restores portrait when the
     * rotation is 90 or 270.
     */
    private void setupPreviewSize() {

        Camera.Parameters parameters = this.mCamera.getParameters();
        if (mVideoWidth >= mVideoHeight) {
            fixPreviewSize(parameters, mVideoWidth, mVideoHeight);
        } else {
            fixPreviewSize(parameters, mVideoHeight, mVideoWidth);
        }
        mOutputWidth = mCaptureWidth;
        mOutputHeight = mCaptureHeight;

        if (m_bSwap) {
            mOutputWidth = mCaptureHeight;
            mOutputHeight = mCaptureWidth;
        }
        onCaptureSize(mOutputWidth, mOutputHeight, 0, m_bMirror);
    }

    /**
     * Front camera: (orientation + m_rotate) % 360; back camera: (orientation - m_rotate + 360) %
     * 360. For example, front orientation 270 with m_rotate 90 gives 0, and back orientation 90
     * with m_rotate 270 gives 180. If getCameraInfo throws, the previous m_camInfo values are
     * used.
     */
    void updateActualRoate() {

        try {
            Camera.getCameraInfo(m_cameraIndex, m_camInfo);
        } catch (Exception e) {
            Log.e("CloudSDK", "[CloudVideoCapture] getCameraInfo exception");
            e.printStackTrace();
        }

        if (m_camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            m_actualRotate = (m_camInfo.orientation + m_rotate) % 360;
        else
            m_actualRotate = (m_camInfo.orientation - m_rotate + 360) % 360;

        if ((m_actualRotate == 90) || (m_actualRotate == 270))
            m_bSwap = true;
        else
            m_bSwap = false;

        Log.e("CloudSDK", "[CloudVideoCapture]   orientation=" + m_camInfo.orientation + ",m_rotate=" + m_rotate + ",actualRotate=" + m_actualRotate);
    }

    /**
     * Continuous video focus is set only when the device lists it. setParameters throwing here is
     * caught by procStart, which then releases the camera.
     */
    private void setupCamera() {
        Camera.Parameters parameters = this.mCamera.getParameters();

        Log.i("CloudSDK", "[CloudVideoCapture] ExposureCompensation: " + parameters.getMinExposureCompensation() + "<-->" + parameters.getMaxExposureCompensation() + "\n");
        List<String> listFocusModes = parameters.getSupportedFocusModes();
        for (int i = 0; i < listFocusModes.size(); i++) {
            String focusMode = listFocusModes.get(i);
            Log.i("CloudSDK", "SupportedFocusModes: " + focusMode + "\n");
            // set the continuous video focus mode
            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO );
            }
        }

        parameters.setPreviewSize(mCaptureWidth, mCaptureHeight);

        this.mCamera.setParameters(parameters);


    }

    /**
     * Sends CAM_STOP and waits, quits the looper, then joins the thread so it has ended before
     * stop returns. Called without a prior start, the null handler or looper throws, and that is
     * only printed.
     */
    public void stop() {
        Log.i("CloudSDK", "[CloudVideoCapture]  stop");
        try {
            synchronized (handleLcok) {
                try {
                    m_handler.sendEmptyMessage(CAM_CONTROL_CMD.CAM_STOP.code);
                    handleLcok.wait();
                    // The looper quits below, so later commands find no handler and do not wait.
                    m_handler = null;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }


            Thread t = m_procThread;
            m_looper.quit();
            m_procThread = null;

            t.join();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public native void onFrameAvailable(Camera camera);

    /**
     * Encodes an NV21 frame as JPEG and decodes it into a Bitmap, then writes it as a PNG to
     * external storage. pngIndex runs 0, 1, 2, 3 and then back to 0, so four files are overwritten
     * in turn. The dimensions are transposed at 90 or 270 degrees to match a rotated buffer.
     */
    public void toPng(byte[] data, Camera camera) {

        int previewwidth = camera.getParameters().getPreviewSize().width;
        int previewheight = camera.getParameters().getPreviewSize().height;
        if ((m_actualRotate == 90) || (m_actualRotate == 270)) {
            previewwidth = camera.getParameters().getPreviewSize().height;
            previewheight = camera.getParameters().getPreviewSize().width;
        }

        Log.d("CloudSDK", " camera picture size =  " + previewwidth + "X" + previewheight);
        YuvImage image = new YuvImage(data, ImageFormat.NV21, previewwidth,
                previewheight, null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, previewwidth, previewheight), 100, stream);

        byte[] jpegData = stream.toByteArray();

        Bitmap bmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
        FileOutputStream fos = null;
        try {
            String imageName = "png" + pngIndex + "imagename.png";
            fos = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + imageName);
            pngIndex++;
            if (pngIndex > 3) {
                pngIndex = 0;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public native void onPreviewFrame(byte[] data, Camera camera);

    @Override
    public native void onError(int error, Camera camera);

    public native void onSetPreviewSize(int w, int h, int ow, int oh, int format, int facing);

    public native int onCaptureSize(int w, int h, int ow, boolean bMirror);

    private native void pictureRotation(byte[] bytes, int src_width,
                                        int src_height, int dst_width, int dst_height);

    private native void pictureRotationCrop(byte[] bytes, int src_width,
                                            int src_height, int dst_width, int dst_height, int rest_width, int iTrans);

    /**
     * The default NV21 selects the byte-array path, and procStart checks for 1 to select the
     * texture path. The same value is passed to onSetPreviewSize as the format.
     */
    int m_captureFmt = ImageFormat.NV21;

    private final CameraDataCallback mCameraDataCallback = new CameraDataCallback();
    int pngIndex = 0;

    /**
     * Receives preview frames on the byte-array path once runImpl has registered it with
     * setPreviewCallbackWithBuffer.
     */
    class CameraDataCallback implements Camera.PreviewCallback {

        /**
         * Set and cleared by the handler thread during CAM_SET_ROTATE and read on the preview
         * callback thread; the atomic makes the change visible across those threads.
         */
        private AtomicBoolean rotationSetting = new AtomicBoolean(false);

        private byte[] rBuffer = null;

        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {

            try {
                // Hand the buffer back while the rotation is being changed
                if (rotationSetting.get()) {
                    // Returning the buffer to the camera's queue keeps it available for the next
                    // frame, while this frame is dropped.
                    camera.addCallbackBuffer(bytes);
                    return;
                }


                // The camera info is refreshed into the shared m_camInfo on every frame.
                Camera.getCameraInfo(m_cameraIndex, m_camInfo);

                int previewwidth = camera.getParameters().getPreviewSize().width;
                int previewheight = camera.getParameters().getPreviewSize().height;


                // The native routine gets the preview size as both the source and destination
                // size, 0 as rest_width and m_actualRotate as iTrans. The same array then goes to
                // the native onPreviewFrame.
                pictureRotationCrop(bytes, previewwidth, previewheight, previewwidth, previewheight, 0, m_actualRotate);

                CloudVideoCapture.this.onPreviewFrame(bytes, camera);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Rotates an NV21 frame clockwise by 0, 90, 180 or 270 degrees into output, which must be
         * at least as long as input. Any other angle throws before anything is written. Each
         * pixel's luma is placed directly, and its interleaved chroma pair is copied once per
         * pixel, so each 2x2 block writes the same pair four times.
         */
        public void rotateNV21(byte[] input, byte[] output, int width, int height, int rotation) {
            if (rotation == 0) {
                System.arraycopy(input, 0, output, 0, input.length);
                return;
            }
            if (rotation % 90 != 0 || rotation < 0 || rotation > 270) {
                throw new IllegalArgumentException("0 <= rotation < 360, rotation % 90 == 0");
            }
            int frameSize = width * height;
            boolean swap = rotation % 180 != 0;
            // At 90 degrees the transpose plus the x flip maps (x, y) to (height-1-y, x), so the
            // top-left pixel lands at top-right. At 270 only the y flip applies, so the top-left
            // lands at bottom-left.
            boolean xflip = rotation % 270 != 0;
            boolean yflip = rotation >= 180;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int yIn = y * width + x;
                    // Each chroma pair serves a 2x2 luma block. For example, with width 4 and
                    // height 2, frameSize is 8, and pixel (3, 1) reads luma index 7 and chroma
                    // index 10.
                    int uIn = frameSize + (y >> 1) * width + (x & ~1);
                    int vIn = uIn + 1;

                    int w = swap ? height : width;
                    int h = swap ? width : height;
                    int xo = swap ? y : x;
                    int yo = swap ? x : y;
                    if (xflip) {
                        xo = w - xo - 1;
                    }
                    if (yflip) {
                        yo = h - yo - 1;
                    }

                    // The output chroma rows use the rotated width w as their stride, because an
                    // interleaved chroma row has w bytes holding w/2 pairs.
                    int uOut = frameSize + (yo >> 1) * w + (xo & ~1);
                    int vOut = uOut + 1;

                    output[yo * w + xo] = (byte) (input[yIn] & 0xff);
                    output[uOut] = (byte) (input[uIn] & 0xff);
                    output[vOut] = (byte) (input[vIn] & 0xff);
                }
            }
        }
    }

}
