/*
 * An IntentService that zips log files and uploads the archive as a multipart form to a server
 * named in the intent. onHandleIntent reads the log path and ids from the intent and proceeds only
 * if that path exists. zipFolder then zips ZipUtils' fixed source folder to its fixed output path
 * and records that path in zipFilePath. The upload is enqueued with text fields and the archive. A
 * successful HTTP response deletes the intent's log path recursively on an IO thread. The file
 * fields are shared between onHandleIntent and zipFolder and hold the values of the intent handled
 * most recently.
 */
package com.cytato.livecore.serice;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.cytato.liveclass.utils.DevicesUtils;
import com.cytato.livecore.utils.MD5Util;
import com.cytato.livecore.utils.UITools;
import com.cytato.livecore.utils.ZipUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LiveCoreLogFileUpLoadService extends IntentService {
    /**
     * Log path of the intent being handled; it is what gets deleted after a successful upload.
     */
    private File file;
    private File zipFile;
    /**
     * Set only by zipFolder, after zipIt returns.
     */
    private String zipFilePath;
    private static final String UPLOAD_SUC = "Upload success";
    private static final String UPLOAD_ERR = "Upload error";
    private static final String UPLOAD_URL = "https://test-api.example/";
    private static final String ANDROID = "android";
    private static final String WCRLOG = "_wcrlog";

    public LiveCoreLogFileUpLoadService() {
        super("LiveCoreLogFileUpLoadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // logFilePath must be present, as new File throws NullPointerException on a null path.
        String logFilePath = intent.getStringExtra("logFilePath");
        final String userid = intent.getStringExtra("userid");
        final String instid = intent.getStringExtra("instid");
        final String classid = intent.getStringExtra("classid");
        String uploadurl = intent.getStringExtra("uploadurl");
        file = new File(logFilePath);
        // A missing path ends the handler silently. The zip step reads ZipUtils.SOURCE_FOLDER, not
        // this path.
        if (file.exists()) {
            try {
                // A zipping error is printed and the handler returns without uploading. If
                // zipFilePath was never set, new File(null) below throws NullPointerException and
                // the handler returns the same way.
                zipFolder();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            try {
                zipFile = new File(zipFilePath);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BODY level logs full request and response bodies, including the multipart upload.
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .retryOnConnectionFailure(true)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(uploadurl + "/")
                    .client(client).build();
            LogFileUploadApi api = retrofit.create(LogFileUploadApi.class);
            RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), zipFile);
            // The archive is sent under the form name "dump" with its own file name as
            // octet-stream.
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("dump", zipFile.getName(), requestFile);
            Map<String, RequestBody> map = new HashMap<String, RequestBody>();
            MediaType textType = MediaType.parse("text/plain");
            RequestBody perFileType = RequestBody.create(textType, "log");
            // MD5 of the archive bytes as computed by MD5Util.md5FromFile, sent beside the file.
            RequestBody md5Val = RequestBody.create(textType, MD5Util.md5FromFile(zipFile));
            // Version text is "android" followed directly by DevicesUtils.getVersion for this app.
            RequestBody version = RequestBody.create(textType, ANDROID + DevicesUtils.getVersion(getApplicationContext()));
            // guid and userid both carry the user id from the intent.
            RequestBody guid = RequestBody.create(textType, userid);
            RequestBody useridBody = RequestBody.create(textType, userid);
            RequestBody instidBody = RequestBody.create(textType, instid);
            // The class id followed by "_wcrlog", e.g. class "123" gives "123_wcrlog".
            RequestBody description = RequestBody.create(textType, classid + WCRLOG);

            // A fixed loopback text, not the device's address.
            RequestBody ip = RequestBody.create(textType, "127.0.0.1");
            map.put("filetype", perFileType);
            map.put("md5", md5Val);
            map.put("version", version);
            map.put("guid", guid);
            map.put("userid", useridBody);
            map.put("instid", instidBody);
            map.put("description", description);
            map.put("ip", ip);
            Call<ResponseBody> call = api.uploadLogFile2(map, filePart);
            // enqueue returns immediately, and the callbacks arrive later on Retrofit's callback
            // thread. The delete is therefore pushed onto an IO thread, on this intent's folder,
            // as a later intent may already have replaced the field.
            final File logDir = file;
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A successful HTTP response deletes the log directory. An error status or a
                    // network failure leaves the files in place.
                    if (logDir != null && response.isSuccessful()) {
                        UITools.runOnIOThread(new Runnable() {
                            @Override
                            public void run() {
                                deleteDir(logDir);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Depth-first: children are deleted before their parent, and the first failure returns false,
     * leaving the remaining entries and the parent in place. A plain file is just deleted.
     */
    private boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    private void zipFolder() {
        // Source folder and output path are fixed ZipUtils constants, independent of the intent's
        // extras.
        File directoryToZip = new File(ZipUtils.SOURCE_FOLDER);

        ZipUtils appZip = new ZipUtils();
        appZip.generateFileList(directoryToZip);
        appZip.zipIt(ZipUtils.OUTPUT_ZIP_FILE);
        zipFilePath = ZipUtils.OUTPUT_ZIP_FILE;
    }
}
