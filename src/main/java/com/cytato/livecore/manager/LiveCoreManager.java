/*
 * Holds process-wide SDK state in one lazily created instance: the Context passed to initSDK and
 * an upload-log info object, and it reads and writes UrlConfig's static environment.
 * setEnvironment assigns UrlConfig.environment before calling UrlConfig.RELOAD, so the reload runs
 * with the new value.
 */
package com.cytato.livecore.manager;

import android.content.Context;

import com.cytato.liveclass.entity.UploadLogFileInfo;
import com.cytato.livecore.utils.UrlConfig;

public class LiveCoreManager {

    private Context context;
    private static LiveCoreManager sInstance;
    private UploadLogFileInfo uploadLogFileInfo;

    public Context getContext() {
        return context;
    }

    private LiveCoreManager() {
    }

    public static LiveCoreManager getInstance() {
        if (sInstance == null) {
            synchronized (LiveCoreManager.class) {
                if (sInstance == null) {
                    sInstance = new LiveCoreManager();
                }
            }
        }
        return sInstance;
    }


    /**
     * 配置当前使用环境变量
     */

    public LiveCoreManager setEnvironment(UrlConfig.ENVIRONMENT_VARIABLE environment) {
        UrlConfig.environment = environment;
        UrlConfig.RELOAD();
        return this;
    }

    /**
     * 获取当前使用环境变量
     */

    public UrlConfig.ENVIRONMENT_VARIABLE getEnvirionment() {
        return UrlConfig.environment;
    }

    /**
     * 使用前调用该方法做初始化操作
     *
     * @param context context
     */
    public void initSDK(Context context) {
        this.context = context;
    }

    /**
     * 使用前调用该方法做初始化操作
     *
     * @param context     context
     * @param environment 环境变量
     */
    public void initSDK(Context context, UrlConfig.ENVIRONMENT_VARIABLE environment) {
        this.context = context;
        // The context is stored before the environment is switched, so it is set even if the
        // reload fails.
        setEnvironment(environment);
    }


    public void releaseSDK() {
        // Only the static reference is dropped; the next getInstance builds a new instance with
        // null context and log info, while UrlConfig.environment keeps its last value.
        sInstance = null;
    }

    /**
     * 获取上传日志文件信息
     */
    public UploadLogFileInfo getUploadLogFileInfo() {
        return uploadLogFileInfo;
    }

    public void setUploadLogFileInfo(UploadLogFileInfo uploadLogFileInfo) {
        this.uploadLogFileInfo = uploadLogFileInfo;
    }
}
