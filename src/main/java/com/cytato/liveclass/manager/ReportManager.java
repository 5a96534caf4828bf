/*
 * Builds telemetry reports for a live-class client and sends each one as an HTTP GET whose
 * parameters come from a string map. Most senders create a fresh map and pass it to
 * insertPrimaryKey, which stamps shared identity, device and class fields onto it. They then add
 * event-specific keys, which replace any shared key of the same name, and hand the map to
 * execRequest. Many wrappers read the current class info from LiveClassManager and return without
 * sending anything when it is null. Requests that fail collect in a static list until
 * postErrorRequest queues them again, and a static counter gives every built report the next
 * sequence id.
 */
package com.cytato.liveclass.manager;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.request.HttpRequestManager;
import com.cytato.liveclass.request.StringRequest;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.utils.DevicesUtils;
import com.cytato.liveclass.utils.PreferenceUtils;
import com.cytato.liveclass.utils.TimeUtils;
import com.cytato.liveclass.utils.UrlConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, so the retry list, the sequence counter and sdkType are shared by all
 * callers in the process rather than held per instance.
 */
public class ReportManager {


    // Report requests that failed; resent by postErrorRequest()
    public static ArrayList<Request<String>> mFailedRequests = new ArrayList<>();
    /**
     * Relative path appended to UrlConfig.REPORT_URL for most event reports. The device,
     * media-device, network-quality and common reports each use their own path instead.
     */
    public static final String url_critical = "/critical.gif";

    /**
     * Queues every held failed request again through RequestManager, then empties the list, so
     * each held request is resubmitted once per call. Nothing is resent until some caller invokes
     * this. The list is cleared after the loop rather than inside it, because removing from an
     * ArrayList during a for-each over it throws ConcurrentModificationException.
     */
    public static void postErrorRequest(){
        for(Request request : mFailedRequests){
            RequestManager.addToRequestQueue(request);
        }
        mFailedRequests.clear();
    }

    /**
     * Writes the shared fields into dict and returns the same map, which callers assign back to
     * their local. Without class info from LiveClassManager, the class-dependent fields fall back
     * to defaults: empty phone, name, course, class id and email, and class type "5". Callers put
     * their own keys afterward, so an event value for "lid", "osv", "brand" or "type" replaces the
     * one set here. userID and instID are written exactly as passed.
     */
    public static Map<String, String> insertPrimaryKey(Map<String, String> dict,String userID, String instID) {

        String phoneNumber = "";
        String classType = "5";
        String userName = "";
        String lessionId = "";
        String classId = "";
        String email = "";

        if (LiveClassManager.getInstance().getClassInfo() != null) {
            phoneNumber = LiveClassManager.getInstance().getClassInfo().getUser().getPhoneNumber();
            userName = LiveClassManager.getInstance().getClassInfo().getUser().getUserName();
            // Formatting with Locale.ENGLISH keeps the digits ASCII, so class type 2 becomes "2".
            // That one string fills both class_type and category below.
            classType = String.format(Locale.ENGLISH, "%d", LiveClassManager.getInstance().getClassInfo().getClassInfo().getClasstype());
            lessionId = LiveClassManager.getInstance().getClassInfo().getClassInfo().getCourseId();
            classId = LiveClassManager.getInstance().getClassInfo().getClassInfo().getClassID();
            email = LiveClassManager.getInstance().getClassInfo().getUser().getUserEmail();

            // TextUtils.isEmpty is also true for null, so a null phone or email becomes "" here.
            // The user name, course id and class id are used exactly as returned.
            if (TextUtils.isEmpty(phoneNumber)) phoneNumber = "";
            if (TextUtils.isEmpty(email)) email = "";
        }

        // Takes the time from TimeUtils server time rather than the device clock. The pattern puts
        // a colon before the milliseconds, so a time 5 ms past a whole second ends in ":005".
        long time = TimeUtils.getServerTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.CHINA);

        // The counter is increased before it is read. The first report built in a process
        // therefore carries id "1", the next "2", and so on across every report type.
        mIndexId ++ ;
        dict.put("id", "" + mIndexId);
        dict.put("time", sdf.format(new Date(time)));
        // guid, and later brand and cv, are read from DevicesUtils on every call; nothing is
        // cached in this class.
        dict.put("guid", DevicesUtils.getMacAddress());
        dict.put("uid", userID);
        dict.put("uphone", phoneNumber);
        dict.put("utype", "student");
        dict.put("uname", userName);
        dict.put("os", "android");
        dict.put("osv", "android:" + DevicesUtils.getSystemVersion());
        dict.put("instid", instID);
        dict.put("class_type", classType);
        dict.put("category", classType);
        dict.put("lid", classId);
        dict.put("course_id", lessionId);
        dict.put("platform", "5");

        // innerInstId is added only when CloudConfigManager already holds a room-level config.
        // Otherwise the key is missing rather than empty.
        if(CloudConfigManager.getInstance().getRoomLevelConfig() != null){
            dict.put("innerInstId", CloudConfigManager.getInstance().getRoomLevelConfig().getData().getInnerInstId());
        }
        dict.put("uemail", email);
        dict.put("instid_type", "0");
        dict.put("brand", DevicesUtils.getBrand());
        dict.put("cv", DevicesUtils.getVersion(LiveClassManager.getInstance().getContext()));

        return dict;
    }

    /**
     * With null info nothing is sent. Otherwise it queues the device report first and then the
     * critical join report, both with the info's user and institution ids.
     */
    public static void reportWhenJoinRoom(WCRClassJoinInfo classInfo){
        if(classInfo == null) return;
        ReportManager.reportDevices(classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        ReportManager.reportJoinRoom(classInfo.getUser().getUserId(),classInfo.getClassInfo().getClassID(),classInfo.getClassInfo().getInstitutionID());
    }

    /**
     * Sends a device snapshot to /device.gif. The ids come only from the arguments, but
     * insertPrimaryKey still adds the class fields when class info is present.
     */
    public static void reportDevices(String userID, String instID) {
        Context context = LiveClassManager.getInstance().getContext();

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, userID, instID);
        dict.put("mac", DevicesUtils.getMacAddress());
        dict.put("type", "1");
        // Replaces the "android:"-prefixed osv written by insertPrimaryKey with the bare SDK
        // version value. mac repeats the value already stored as guid, and mem is always sent
        // empty.
        dict.put("osv", DevicesUtils.getSdkVersion());
        dict.put("net", ""+DevicesUtils.getNetworkState(context));
        dict.put("netdesc", DevicesUtils.getNetStateDesc(context));
        dict.put("cpu", DevicesUtils.getCpuAbi());
        dict.put("mem", "");
        dict.put("res", DevicesUtils.getDeviceDisplay(context));
        dict.put("mv", DevicesUtils.getModel());
        dict.put("brand", DevicesUtils.getBrand());

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + "/device.gif", dict);
    }

    /**
     * Reports the media setup to /mediaDevice.gif for the current class and sends nothing when no
     * class info is held.
     */
    public static void reportMediaDevice() {

        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Context context = LiveClassManager.getInstance().getContext();
        int networkState = DevicesUtils.getNetworkState(context);
        // The network state is formatted as decimal text with ASCII digits, so a state of 1 is
        // sent as "1".
        String networkStateStr = String.format(Locale.ENGLISH, "%d", networkState);

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("lid", classInfo.getClassInfo().getClassID());
        dict.put("type", "1");
        dict.put("net", networkStateStr);
        // sdk_type is read from the static sdkType field at call time, so any assignment to that
        // field beforehand changes what is reported here.
        dict.put("sdk_type", sdkType);
        dict.put("netdesc", DevicesUtils.getNetStateDesc(context));


        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + "/mediaDevice.gif", dict);

    }

    /**
     * Takes its ids from the caller rather than from the current class info, so it can report for
     * any class id. The same holds for the join_ret and leave reports below.
     */
    public static void reportJoinRoom(String userId, String lid, String instId) {
        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, userId, instId);

        dict.put("lid", lid);
        dict.put("opt", "join");

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }
    /**
     * status is sent as decimal text, so -1 becomes "-1". extra is passed through unchanged.
     */
    public static void reportJoinRoomRet(String userId, String lid, String instId, int status, String extra) {
        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, userId, instId);

        dict.put("lid", lid);
        dict.put("opt", "join_ret");
        dict.put("status", status + "");
        dict.put("extra", extra);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }
    /**
     * Marks a leave on the critical path with opt "leave" and the caller-supplied ids.
     */
    public static void reportLeaveRoom(String userId, String lid, String instId){
        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, userId, instId);
        dict.put("lid", lid);
        dict.put("opt", "leave");

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }
    /**
     * Convenience overload: null info sends nothing. Otherwise it unpacks the user, class and
     * institution ids and delegates.
     */
    public static void reportChannelJoinRoom(WCRClassJoinInfo classInfo, int type) {
        if(classInfo == null) return;
        reportChannelJoinRoom(classInfo.getUser().getUserId(),classInfo.getClassInfo().getClassID(),
                classInfo.getClassInfo().getInstitutionID(), type);
    }
    /**
     * mode carries the join type as decimal text, so type 2 is sent as "2".
     */
    public static void reportChannelJoinRoom(String userId, String lid, String instId, int type) {
        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, userId, instId);

        dict.put("lid", lid);
        dict.put("opt", "channel_join");
        dict.put("mode", type + "");
        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }
    /**
     * Convenience overload: null info sends nothing. Otherwise it unpacks the ids and forwards
     * type and status unchanged.
     */
    public static void reportChannelJoinRoomRet(WCRClassJoinInfo classInfo,int type, int status) {
        if(classInfo == null) return;
        reportChannelJoinRoomRet(classInfo.getUser().getUserId(),classInfo.getClassInfo().getClassID(),
                classInfo.getClassInfo().getInstitutionID(),type,status);
    }
    /**
     * Sends both mode and status as decimal text under opt "channel_join_ret".
     */
    public static void reportChannelJoinRoomRet(String userId, String lid, String instId, int type, int status) {
        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, userId, instId);
        dict.put("lid", lid);
        dict.put("opt", "channel_join_ret");
        dict.put("mode", type + "");
        dict.put("status", status + "");

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }
    /**
     * Reports a channel drop with no extra fields beyond the shared ones, lid and opt.
     */
    public static void reportChannelDisconnect(String userId, String lid, String instId) {
        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, userId, instId);
        dict.put("lid", lid);
        dict.put("opt", "channel_disconnect");

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }
    /**
     * count is sent as decimal text, so 12 resent messages give "12".
     */
    public static void reportResendCacheMessage(String userId, String lid, String instId, int count) {
        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, userId, instId);

        dict.put("lid", lid);
        dict.put("opt", "channel_resend");
        dict.put("count", "" + count);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Shared builder for msg_recv reports; subopt, data and extra are defined by the caller.
     * reportRecvPrimaryMessage and both reportOpenDocMessage overloads all end here.
     */
    public static void reportPrimaryMessage(String userId, String lid, String instId, String subopt, String data, String extra) {
        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, userId, instId);
        dict.put("lid", lid);
        dict.put("opt", "msg_recv");
        dict.put("subopt", subopt);
        dict.put("data", data);
        dict.put("extra", extra);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }


    /**
     * Fills the ids from the current class info and sends nothing when it is absent.
     */
    public static void reportRecvPrimaryMessage(String subopt, String data, String extra) {

        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        reportPrimaryMessage(classInfo.getUser().getUserId(),classInfo.getClassInfo().getClassID(), classInfo.getClassInfo().getInstitutionID(),
                subopt,data,extra);
    }


    public static void reportOpenDocMessage(String userId, String lid, String instId, String docId, String doctype, String docIndex) {
        String subopt = "opendoc";
        String data = docId;
        // Joins the three string arguments into extra: docId "d1", doctype "2" and docIndex "5"
        // give "docid-d1,2,5". data repeats docId.
        String extra = String.format(Locale.ENGLISH, "docid-%s,%s,%s", docId,doctype,docIndex);

        reportPrimaryMessage(userId,lid,instId,subopt,data,extra);
    }


    /**
     * Omits the index and takes an int type, so ("d1", 3) gives extra "docid-d1,3". The ids come
     * from the current class info, and nothing is sent when it is absent.
     */
    public static void reportOpenDocMessage(String docId, int docType) {

        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;


        String subopt = "opendoc";
        String data = docId;
        String extra = String.format(Locale.ENGLISH, "docid-%s,%d", docId,docType);

        reportPrimaryMessage(classInfo.getUser().getUserId(),classInfo.getClassInfo().getClassID(),classInfo.getClassInfo().getInstitutionID(),
                subopt,data,extra);
    }

    /**
     * Sends the document and page position as separate keys rather than packing them into extra as
     * the opendoc messages do.
     */
    public static void reportGotToPageMessage(String userId, String lid, String instId, String docId, String doctype, String pageindex, String stepindex) {
        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, userId, instId);

        dict.put("lid", lid);
        dict.put("opt", "goto_page_recv");
        dict.put("docid", docId);
        dict.put("doctype", doctype);
        dict.put("pageindex", pageindex);
        dict.put("stepindex", stepindex);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }


    /**
     * Shorthand that sends an empty subopt.
     */
    public static void reportAVMessage(String sdkType, String userId, String lid, String instId, String opt, String extra) {
        reportAVMessage(sdkType,userId,lid,instId,opt,"",extra);
    }

    /**
     * Shared builder for audio/video reports. opt, subOpt, sdkType and extra all come from the
     * caller, and the sdkType parameter hides the static field of the same name.
     */
    public static void reportAVMessage(String sdkType, String userId, String lid, String instId, String opt, String subOpt, String extra) {

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, userId, instId);

        dict.put("lid", lid);
        dict.put("opt", opt);
        dict.put("subopt", subOpt);
        dict.put("sdk_type", sdkType);
        dict.put("extra", extra);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Same fields as reportAVMessage plus status, which is formatted as ASCII decimal text.
     */
    public static void reportAVMessageRet(String sdkType, String userId, String lid, String instId, String opt, String subOpt, int status, String extra) {
        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, userId, instId);

        String statusStr = String.format(Locale.ENGLISH, "%d", status);

        dict.put("lid", lid);
        dict.put("opt", opt);
        dict.put("subopt", subOpt);
        dict.put("sdk_type", sdkType);
        dict.put("status", statusStr);
        dict.put("extra", extra);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Fixes opt to "av_event" and fills the ids from the current class info. Nothing is sent when
     * that info is absent.
     */
    public static void reportAVSubEvent(String sdkType,String subopt, String extra) {

        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();

        if(classInfo == null) return;

        reportAVMessage(sdkType,classInfo.getUser().getUserId(), classInfo.getClassInfo().getClassID(),classInfo.getClassInfo().getInstitutionID(),
                "av_event",subopt,extra);


    }

    /**
     * Like reportAVSubEvent, but the caller chooses opt as well as subopt.
     */
    public static void reportAVEvent(String sdkType,String opt, String subopt, String extra){
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();

        if(classInfo == null) return;

        reportAVMessage(sdkType,classInfo.getUser().getUserId(), classInfo.getClassInfo().getClassID(),classInfo.getClassInfo().getInstitutionID(),
                opt,subopt,extra);
    }


    /**
     * Adds a status to the current-class AV report. Nothing is sent when no class info is held.
     */
    public static void reportAVEventRet(String sdkType,String opt, String subopt, int status, String extra) {
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();

        if(classInfo == null) return;

        reportAVMessageRet(sdkType,classInfo.getUser().getUserId(), classInfo.getClassInfo().getClassID(),classInfo.getClassInfo().getInstitutionID(),
                opt,subopt,status,extra);
    }

    /**
     * Shorthand that sends an empty subopt.
     */
    public static void reportKeyEvent(String opt, String extra) {
        reportKeyEvent(opt,"",extra);
    }

    /**
     * Key events take their ids and lid from the current class info. Unlike the AV senders, they
     * carry no sdk_type key.
     */
    public static void reportKeyEvent(String opt, String subopt, String extra){
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("lid", classInfo.getClassInfo().getClassID());
        dict.put("opt", opt);
        dict.put("subopt", subopt);
        dict.put("extra", extra);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Shorthand that sends an empty subopt.
     */
    public static void reportKeyEventRet(String opt, int status, String extra){
        reportKeyEventRet(opt,"",status,extra);
    }

    public static void reportKeyEventRet(String opt, String subopt, int status, String extra){
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());

        // A status of 0 is sent as "0"; the Locale.ENGLISH format keeps the digits ASCII.
        String statusStr = String.format(Locale.ENGLISH, "%d", status);
        dict.put("lid", classInfo.getClassInfo().getClassID());
        dict.put("opt", opt);
        dict.put("subopt", subopt);
        dict.put("extra", extra);
        dict.put("status", statusStr);


        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Sends the document parameters under "extra" and the document type as decimal text with opt
     * "open_doc".
     */
    public static void reportOpenDoc(String docId, int docType, String docUrl, String docPar) {
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());

        String docTypeStr = String.format(Locale.ENGLISH, "%d", docType);
        dict.put("lid", classInfo.getClassInfo().getClassID());
        dict.put("opt", "open_doc");
        dict.put("docid", docId);
        dict.put("doctype", docTypeStr);
        dict.put("docurl", docUrl);
        dict.put("extra", docPar);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Sends duration and status as decimal text, so a duration of 1500 with status 0 gives "1500"
     * and "0". The unit of duration is whatever the caller measured.
     */
    public static void reportOpenDocRet(String docId, int docType, String docUrl, int duration, int status, String docPar) {
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());

        String docTypeStr = String.format(Locale.ENGLISH, "%d", docType);
        String durationStr = String.format(Locale.ENGLISH, "%d", duration);
        String statusStr = String.format(Locale.ENGLISH, "%d", status);

        dict.put("lid", classInfo.getClassInfo().getClassID());
        dict.put("opt", "open_doc_ret");
        dict.put("docid", docId);
        dict.put("doctype", docTypeStr);
        dict.put("docurl", docUrl);
        dict.put("duration", durationStr);
        dict.put("status", statusStr);
        dict.put("extra", docPar);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Sends an error report in which module, code, origcode and sdk_type are strings supplied by
     * the caller; the app key is fixed.
     */
    public static void reportError(String module, String code, String extra, String sdkType, String origCode) {
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());

        dict.put("lid", classInfo.getClassInfo().getClassID());
        dict.put("opt", "error");
        dict.put("app", "android_client");
        dict.put("module", module);
        dict.put("code", code);
        dict.put("extra", extra);
        dict.put("sdk_type", sdkType);
        dict.put("origcode", origCode);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }


    /**
     * Sends to /common.gif with the caller's type and extra, and sets no opt key.
     */
    public static void reportTipInfo(String type, String extra) {
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("lid", classInfo.getClassInfo().getClassID());
        dict.put("type", type);
        dict.put("extra", extra);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + "/common.gif", dict);
    }


    /**
     * Fills the ids from the current class info, forwards the metrics unchanged, and sends nothing
     * when no info is held.
     */
    public static void reportNetstateMessage(String averDelay, String maxDelay, String sdkType, int quality,Double fps,Double bitrate) {
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        reportNetstateMessage(classInfo.getUser().getUserId(),classInfo.getClassInfo().getClassID(),classInfo.getClassInfo().getInstitutionID(),
                averDelay,maxDelay,sdkType,quality,fps,bitrate);

    }
    /**
     * Sends a link-quality sample to /netQuality.gif. The caller's delay strings are used as
     * given, and both scribble delay fields are always "0".
     */
    public static void reportNetstateMessage(String userId, String lid, String instId, String averDelay, String maxDelay, String sdkType, int quality,Double fps,Double bitrate) {
        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, userId, instId);
        dict.put("lid", lid);
        dict.put("channel_delay_avg", averDelay);
        dict.put("channel_delay_max", maxDelay);
        dict.put("scribble_delay_avg", "0");
        dict.put("scribble_delay_max", "0");

        String qualityStr = String.format(Locale.ENGLISH, "%d", quality);
        // Rounds fps and bitrate to one decimal, with Locale.ENGLISH keeping a dot separator. For
        // example, 24.96 becomes "25.0" and 512.04 becomes "512.0".
        String fpsStr = String.format(Locale.ENGLISH, "%.1f", fps);
        String bitStr = String.format(Locale.ENGLISH, "%.1f", bitrate);

        dict.put("sdk_type", sdkType);
        dict.put("stream_quality", qualityStr);
        dict.put("vediofps",fpsStr);
        dict.put("vediobitrate",bitStr);

        execRequest(Request.Method.GET, UrlConfig.REPORT_URL + "/netQuality.gif", dict);
    }

    /**
     * Reports a join result as opt "tuya_join_ret", sending status as decimal text and mode and
     * extra unchanged.
     */
    public static void reportScribbleEnterRoomRet(int status, String mode, String extra) {
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        String statusStr = String.format(Locale.ENGLISH, "%d", status);

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("lid", classInfo.getClassInfo().getClassID());
        dict.put("opt", "tuya_join_ret");
        dict.put("status", statusStr);
        dict.put("mode", mode);
        dict.put("extra", extra);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Sends a per-stream media quality sample to /common.gif. All metrics arrive as strings and
     * are written unchanged.
     */
    public static void reportMediaQuality(String type, String streamId, String quality, String bitrate, String fps, String delay, String lostrate, String sdkType) {

        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("lid", classInfo.getClassInfo().getClassID());
        dict.put("type", type);
        dict.put("streamid", streamId);
        // streamuid is built only for type "mediadownqos", from the class and teacher ids: class
        // "C1" and teacher "T9" give "_C1_T9_1". For any other type the key is missing.
        if ("mediadownqos".equals(type)) {
            dict.put("streamuid", "_" + classInfo.getClassInfo().getClassID() + "_" + classInfo.getClassInfo().getTeacherID() + "_1");
        }
        dict.put("delay", delay);
        dict.put("lostrate", lostrate);
        dict.put("quality", quality);
        dict.put("bitrate", bitrate);
        dict.put("fps", fps);
        dict.put("sdk_type", sdkType);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + "/common.gif", dict);
    }

    /**
     * All senders except reportNoticeBarOpen funnel through here. No success listener is passed,
     * and every failed request is appended to mFailedRequests for postErrorRequest to
     * resend.
     */
    public static void execRequest(int method, String url, Map<String, String> dict){
        // The error listener receives the Request object itself and stores it. postErrorRequest
        // can therefore submit exactly the same request, with its URL and parameters, again.
        RequestManager.executeRequest(method, url,dict,null,new StringRequest.ErrorListener() {
            @Override
            public void onErrorResponse(Request request, VolleyError error) {
                mFailedRequests.add(request);
            }
        },"");
    }

    /**
     * Uses the report client from HttpRequestManager with the path url_critical alone, and does
     * not prefix it with REPORT_URL in this code. Any URL prefixing or retry for this report
     * depends on that client, not on this class.
     */
    public static void reportNoticeBarOpen(){
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "common");
        dict.put("lid",classInfo.getClassInfo().getClassID());
        dict.put("opt", "useropt");
        dict.put("subopt", "open_notice_tap");
        dict.put("code", "7");

        HttpRequestManager.requestManager.getReportClient().getRequest(url_critical, dict);
    }

    /**
     * Reports the app going to the background, with the class state when class info is present.
     */
    public static void reportAppBackground() {
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "common");
        dict.put("opt", "useropt");
        dict.put("subopt", "app_background");
        dict.put("code", "45");
        ClassStatus classState = classInfo.getClassInfo().getClassState();

        // Maps the class state to in_classroom: prepare gives "1", ongoing "2" and over "3". Any
        // other state, including null, leaves the key missing.
        if(classState == ClassStatus.CLASS_PREPARE){
            dict.put("in_classroom","1");
        } else if(classState == ClassStatus.CLASS_ONGOING){
            dict.put("in_classroom","2");

        } else if (classState == ClassStatus.CLASS_OVER){
            dict.put("in_classroom","3");
        }



        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Requires only that class info exists. The user id comes from the preference "userid"
     * (default "") and the institution id is passed as "", so instid is empty while the class
     * fields still come from class info.
     */
    public static void reportAppTerminate() {

        if(LiveClassManager.getInstance().getClassInfo() == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, PreferenceUtils.getInstance().getStringValue("userid", ""),"");
        dict.put("app", "android_client");
        dict.put("module", "common");
        dict.put("opt", "useropt");
        dict.put("subopt", "app_terminate");
        dict.put("code", "46");

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Replay play tap, sent with code "2001" in module "replay".
     */
    public static void reportReplayStartEvent() {
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;


        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "replay");
        dict.put("lid",classInfo.getClassInfo().getClassID());
        dict.put("opt", "useropt");
        dict.put("subopt", "play_tap");
        dict.put("code", "2001");

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }



    /**
     * Replay pause tap, sent with code "2002" in module "replay".
     */
    public static void reportReplayPauseEvent() {
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;


        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "replay");
        dict.put("lid",classInfo.getClassInfo().getClassID());
        dict.put("opt", "useropt");
        dict.put("subopt", "pause_tap");
        dict.put("code", "2002");

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * User-level join event with code "3" and the same in_classroom mapping as the background
     * report.
     */
    public static void reportJoinRoomEvent() {
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "common");
        dict.put("lid",classInfo.getClassInfo().getClassID());
        dict.put("opt", "join");
        dict.put("subopt", "join");
        dict.put("code", "3");
        ClassStatus classState = classInfo.getClassInfo().getClassState();
        if(classState == ClassStatus.CLASS_PREPARE){
            dict.put("in_classroom","1");
        } else if(classState == ClassStatus.CLASS_ONGOING){
            dict.put("in_classroom","2");

        } else if (classState == ClassStatus.CLASS_OVER){
            dict.put("in_classroom","3");
        }


        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * User-level leave event with code "4" and the same in_classroom mapping as the join event.
     */
    public static void reportLeaveRoomEvent() {

        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "common");
        dict.put("lid",classInfo.getClassInfo().getClassID());
        dict.put("opt", "leave");
        dict.put("subopt", "leave");
        dict.put("code", "4");
        ClassStatus classState = classInfo.getClassInfo().getClassState();
        if(classState == ClassStatus.CLASS_PREPARE){
            dict.put("in_classroom","1");
        } else if(classState == ClassStatus.CLASS_ONGOING){
            dict.put("in_classroom","2");

        } else if (classState == ClassStatus.CLASS_OVER){
            dict.put("in_classroom","3");
        }


        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    public static void reportReplayChangeLine(int from, int to, String fromURL, String toURL) {
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "replay");
        dict.put("lid",classInfo.getClassInfo().getClassID());
        dict.put("opt", "useropt");
        dict.put("subopt", "replay_change_line");
        dict.put("code", "2007");

        // Line numbers are sent one higher than the arguments: from 0 and to 2 give fromline "1"
        // and toline "3".
        dict.put("fromline", (from + 1) + "");
        dict.put("toline", (to + 1) + "");
        dict.put("fromurl", fromURL);
        dict.put("tourl", toURL);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }



    /**
     * Reports a live line switch in module "media". Unlike the replay switch, from and to are sent
     * as given, so (1, 2, 3) gives fromline "1", toline "2" and cause "3".
     */
    public static void reportLiveAutoChangeLine(int from, int to, int cause) {

        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "media");
        dict.put("lid",classInfo.getClassInfo().getClassID());
        dict.put("opt", "av_event");
        dict.put("subopt", "autochangeline");
        dict.put("code", "1025");

        dict.put("fromline", from + "");
        dict.put("toline", to + "");
        dict.put("cause", cause +"");

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }



    /**
     * Sets no lid key of its own, but insertPrimaryKey has already written lid from the same class
     * info.
     */
    public static void reportLianMaiRet() {

        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null ) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "media");
        dict.put("opt", "useropt");
        dict.put("subopt", "end_lianmaiStu");
        dict.put("code", "1012");

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Records the student's answer to an invitation. answer_time carries dur unchanged, so an
     * agree after 3500 gives btn_name "agree" and answer_time "3500".
     */
    public static void reportResponseLianMain(boolean isRefuse, long dur) {

        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());


        dict.put("app", "android_client");
        dict.put("module", "media");
        dict.put("opt", "useropt");
        dict.put("subopt", "stu_answer");
        dict.put("code", "1013");
        // a refusal after exactly 10000 is the automatic timeout refusal
        if (isRefuse) {
            if (10000 == dur) {
                dict.put("btn_name", "auto_refuse");
            } else {
                dict.put("btn_name", "refuse");
            }
        } else {
            dict.put("btn_name", "agree");
        }
        dict.put("answer_time", "" + dur);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }


    /**
     * Reports a buffering event with code "1022", a fixed sdk_type and the caller's buffer URL.
     */
    public static void reportTMBufferBull(String buffer_url) {

        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;


        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "media");
        dict.put("opt", "av_event");
        dict.put("subopt", "bufferbull");
        dict.put("code", "1022");
        dict.put("sdk_type", "tm");
        dict.put("buffer_url", buffer_url);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Reports buffered play time as decimal text, so a bufferTime of 800 is sent as "800".
     */
    public static void reportTMBufferPlay(long bufferTime) {

        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;



        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "media");
        dict.put("opt", "av_event");
        dict.put("subopt", "bufferplay");
        dict.put("buffertime", bufferTime + "");
        dict.put("sdk_type", "tm");
        dict.put("code", "1023");

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Publish start for a stream id, with code "1018" and a fixed sdk_type string.
     */
    public static void reportStartPublish(String streamId) {

        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "media");
        dict.put("opt", "av_event");
        dict.put("subopt", "start_publish");
        dict.put("code", "1018");
        dict.put("streamid", streamId);
        dict.put("sdk_type", "zego");

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Play start for a stream id, with code "1014" and a fixed sdk_type string.
     */
    public static void reportStartPlay(String streamId) {

        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;



        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "media");
        dict.put("opt", "av_event");
        dict.put("subopt", "start_play");
        dict.put("code", "1014");
        dict.put("streamid", streamId);
        dict.put("sdk_type", "tm");

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Play stop for a stream id, with code "1014" and subopt "stop_play".
     */
    public static void reportStopPlay(String streamId) {

        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;



        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "media");
        dict.put("opt", "av_event");
        dict.put("subopt", "stop_play");
        dict.put("code", "1014");
        dict.put("streamid", streamId);
        dict.put("sdk_type", "tm");

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Publish stop for a stream id, with code "1020" and the same sdk_type literal as the publish
     * start.
     */
    public static void reportStopPublish(String streamId) {

        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "media");
        dict.put("opt", "av_event");
        dict.put("subopt", "stop_publish");
        dict.put("code", "1020");
        dict.put("streamid", streamId);
        dict.put("sdk_type", "zego");


        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Reports an in-line page change with both URLs and code "1035". lid comes only from
     * insertPrimaryKey.
     */
    public static void reportInLinePageChange(String fromUrl, String toUrl) {
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if(classInfo == null) return;

        Map<String, String> dict = new HashMap<>();
        dict = insertPrimaryKey(dict, classInfo.getUser().getUserId(),classInfo.getClassInfo().getInstitutionID());
        dict.put("app", "android_client");
        dict.put("module", "common");
        dict.put("opt", "av_event");
        dict.put("subopt", "inline_page_change");
        dict.put("code", "1035");
        dict.put("from_url", fromUrl);
        dict.put("to_url", toUrl);

        execRequest(Request.Method.GET,UrlConfig.REPORT_URL + url_critical, dict);
    }

    /**
     * Public and mutable, with a default of "TM". Within this class only reportMediaDevice reads
     * it; every other method with an sdkType parameter uses its own argument instead.
     */
    public static String sdkType = "TM";
    /**
     * Sequence counter for report ids. It starts at 0 and is increased only inside
     * insertPrimaryKey, once for every report built.
     */
    public static long mIndexId = 0;

}
