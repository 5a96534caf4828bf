/*
 * Builds and sends analytics events for a live class session. Most public report methods first
 * check the isReportOpen switch and, usually, that join info has been stored. They then fill a
 * string map with common fields through insertPrimaryKey, add their own event fields, and pass the
 * map to execRequest with a path under UrlConfig.REPORT_URL. Shared static state ties the calls
 * together: setJoinInfo stores the user and class data most methods read, mIndexId numbers each
 * event built through insertPrimaryKey, and setSdkType records the stream SDK label several media
 * events attach. Call setJoinInfo before the session-bound reports, because they return silently
 * while it is null.
 */
package com.cytato.livecore.manager;

import android.content.Context;
import android.text.TextUtils;

import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.livecore.utils.ApiUtils;
import com.cytato.liveclass.utils.DevicesUtils;
import com.cytato.livecore.utils.PreferenceUtils;
import com.cytato.liveclass.utils.TimeUtils;
import com.cytato.livecore.utils.UrlConfig;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * @描述 上报api
 */
public class ReportManager {
    /**
     * Path appended to UrlConfig.REPORT_URL for most events. Device, media-device, common and
     * network-quality reports use their own paths instead.
     */
    public static final String url_critical = "/critical.gif";
    /**
     * Session data stored by setJoinInfo. While it is null, the methods that check it return
     * without sending, and insertPrimaryKey falls back to empty identity fields and class type 5.
     */
    private static WCRClassJoinInfo joinInfoStatic;
    /**
     * Sequence number shared by all events. insertPrimaryKey increments it before writing it, so
     * the first event carries id 1. Nothing in this class resets it, so it keeps counting across
     * sessions in the same process.
     */
    public static long mIndexId = 0;
    /**
     * Master switch tested at the top of most report methods; when false they build and send
     * nothing.
     */
    private static boolean isReportOpen = true;
    /**
     * Current stream SDK label, stored by setSdkType and copied into sdk_type by several media
     * events. It starts empty, and while it is empty setSdkType records a new label without
     * reporting a change.
     */
    private static String sdkType = "";


    /**
     * Replaces the shared session data for every later report. Passing null makes the methods that
     * check it skip, and makes insertPrimaryKey use its defaults.
     */
    public static void setJoinInfo(WCRClassJoinInfo join) {
        joinInfoStatic = join;
    }

    //主键
    public static Map<String, String> insertPrimaryKey(Context context, Map<String, String> param, String uid, String instid) {
        // Fills the fields every event carries into the given map and returns that same map,
        // overwriting existing keys of the same names. Callers add their own fields afterwards, so
        // their values win for shared keys such as lid, osv and brand. These defaults are what
        // goes out when no join info is stored: empty identity fields and class type 5.
        String uphone = "";
        String classType = "5";
        String uname = "";
        String course_id = "";
        String lid = "";
        String innerInstid = "";
        String uemail = "";

        // Only phone and email are turned from null or empty into an empty string. Name, course
        // id, class id and inner institution id are copied exactly as the getters return them.
        if (null != joinInfoStatic) {
            uphone = joinInfoStatic.getUser().getPhoneNumber();
            if (TextUtils.isEmpty(uphone)) {
                uphone = "";
            }
            uemail = joinInfoStatic.getUser().getUserEmail();
            if (TextUtils.isEmpty(uemail)) {
                uemail = "";
            }
            uname = joinInfoStatic.getUser().getUserName();
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale. A class type of 3
            // becomes "3" and is sent as both class_type and category.
            classType = String.format(Locale.ENGLISH, "%d", joinInfoStatic.getClassInfo().getClasstype());
            course_id = joinInfoStatic.getClassInfo().getCourseId();
            lid = joinInfoStatic.getClassInfo().getClassID();
            innerInstid = joinInfoStatic.getClassInfo().getInnerInstId();
        }
        // The value is wrapped in a Date below, so it is used as milliseconds since the epoch.
        long currentTime = TimeUtils.getServerTime();
        // 使用上面的模板，将Date绑定到格式化器
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.CHINA);
        // The counter is bumped before it is written, so ids run 1, 2, 3 in the order events are
        // built, not the order they reach the server.
        mIndexId++;
        param.put("id", "" + mIndexId);
        // The pattern puts a colon, not a dot, before the three millisecond digits, for example
        // 09:05:07:042, and uses the device's default time zone.
        param.put("time", format.format(new Date(currentTime)));
        param.put("guid", DevicesUtils.getMacAddress()); //mac地址
        param.put("uid", uid);
        param.put("uphone", uphone);
        // utype, os, platform and instid_type are constants, so they are identical on every event
        // whatever the join info holds.
        param.put("utype", "student");
        param.put("uname", uname);
        param.put("os", "android");
        param.put("mv", "android " + DevicesUtils.getBrand() + " " + DevicesUtils.getModel());//手机型号
        param.put("osv", "android:" + DevicesUtils.getSystemVersion());//操作系统版本
        param.put("instid", instid);
        param.put("class_type", classType);
        param.put("category", classType);
        param.put("lid", lid);
        param.put("course_id", course_id);
        param.put("platform", "5");
        param.put("innerInstid", innerInstid);
        param.put("cv", DevicesUtils.getVersion(context));
        param.put("uemail", uemail);
        param.put("instid_type", "0");
        param.put("brand", DevicesUtils.getBrand());
        return param;
    }

    /**
     * Sends two events for one join, a device report and then a critical join event, with user and
     * institution taken from the passed join info. The other common fields still come from the
     * stored join info inside insertPrimaryKey. Ids follow that order, but both requests run on IO
     * threads, so their arrival order is not fixed.
     */
    public static void reportWhenJoinRoom(Context context, WCRClassJoinInfo joinInfo) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfo) {
            return;
        }
        reportDevices(context, joinInfo.getUser().getUserId(), joinInfo.getClassInfo().getInstitutionID());
        reportJoinRoom(context, joinInfo.getUser().getUserId(), joinInfo.getClassInfo().getClassID(), joinInfo.getClassInfo().getInstitutionID());
    }

    /**
     * 设备上报，进班时上报即可
     *
     * @param context
     * @param uid
     * @param instid
     */
    public static void reportDevices(Context context, String uid, String instid) {
        if (!isReportOpen) {
            return;
        }
        // Starts from the common fields, then overrides osv with the SDK version instead of the
        // "android:" system version string. It also re-puts brand with the same value and sends
        // mem as an empty string.
        Map<String, String> param = new HashMap<>();
        param = insertPrimaryKey(context, param, uid, instid);
        param.put("mac", DevicesUtils.getMacAddress());//mac地址
        param.put("type", "5");
        param.put("osv", DevicesUtils.getSdkVersion());
        // The network state is an int turned into text by concatenation, so 1 is sent as "1".
        param.put("net", "" + DevicesUtils.getNetworkState(context));
        param.put("netdesc", DevicesUtils.getNetStateDesc(context));
        param.put("cpu", DevicesUtils.getCpuAbi());
        param.put("mem", "");
        param.put("res", DevicesUtils.getDeviceDisplay(context));
        param.put("brand", DevicesUtils.getBrand());
        execRequest(UrlConfig.REPORT_URL + "/device.gif", param);
    }

    /**
     * Media-device record of type 1 for the stored session, using the context held by
     * LiveCoreManager. It skips when reporting is off, when no join info is stored or when that
     * context is null.
     */
    public static void reportMediaDevice() {
        if (!isReportOpen) {
            return;
        }
        if (joinInfoStatic == null) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }

        int networkState = DevicesUtils.getNetworkState(context);
        // Locale.ENGLISH keeps the digits ASCII, so a state of 2 is sent as "2" on any device
        // locale.
        String strNetworkState = String.format(Locale.ENGLISH, "%d", networkState);

        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(),
                joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());

        // Re-puts the same class id that insertPrimaryKey already took from the stored join info,
        // which is non-null here.
        param.put("lid", joinInfoStatic.getClassInfo().getClassID());
        param.put("type", "1");
        param.put("net", strNetworkState);
        param.put("sdk_type", sdkType);
        param.put("netdesc", DevicesUtils.getNetStateDesc(context));


        execRequest(UrlConfig.REPORT_URL + "/mediaDevice.gif", param);
    }

    /**
     * Critical join event with uid, lid and instid all supplied by the caller. The passed lid
     * replaces the class id insertPrimaryKey may have taken from stored join info.
     */
    public static void reportJoinRoom(Context context, String uid, String lid, String instid) {
        if (!isReportOpen) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param = insertPrimaryKey(context, param, uid, instid);
        //关键事件
        param.put("lid", lid);
        param.put("opt", "join");
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Result of a join attempt. It needs stored join info, because user, institution and class are
     * all read from it. status is sent as decimal text, and a null or empty msg becomes an empty
     * extra.
     */
    public static void reportJoinRoomRet(Context context, int status, String msg) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        if (TextUtils.isEmpty(msg)) {
            msg = "";
        }
        String uid = joinInfoStatic.getUser().getUserId();
        String uinstid = joinInfoStatic.getClassInfo().getInstitutionID();
        String lid = joinInfoStatic.getClassInfo().getClassID();
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), uid, uinstid);
        param.put("lid", lid);
        param.put("opt", "join_ret");
        param.put("status", "" + status);
        param.put("extra", msg);
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Leave counterpart of reportJoinRoom. It uses the same critical path and caller-supplied ids,
     * with opt set to leave.
     */
    public static void reportLeaveRoom(Context context, String uid, String lid, String instid) {
        if (!isReportOpen) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param = insertPrimaryKey(context, param, uid, instid);
        //关键事件
        param.put("lid", lid);
        param.put("opt", "leave");
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Overload that reads the ids from the given join info and the context from LiveCoreManager,
     * then delegates. It returns early on null join info or a null context.
     */
    public static void reportChannelJoinRoom(WCRClassJoinInfo joinInfo, int count) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfo) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        reportChannelJoinRoom(context, joinInfo.getUser().getUserId(), joinInfo.getClassInfo().getClassID(), joinInfo.getClassInfo().getInstitutionID(), count);
    }

    /**
     * count is sent under mode as decimal text, so 2 becomes "2".
     */
    public static void reportChannelJoinRoom(Context context, String uid, String lid, String instid, int count) {
        if (!isReportOpen) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param = insertPrimaryKey(context, param, uid, instid);
        //关键事件
        param.put("lid", lid);
        param.put("opt", "channel_join");
        param.put("mode", "" + count);
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * This wrapper does not test isReportOpen itself. reportChannelJoinRoomRetInner does, so the
     * switch still applies before anything is built.
     */
    public static void reportChannelJoinRoomRet(WCRClassJoinInfo joinInfo, int count, int status) {
        if (null == joinInfo) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        reportChannelJoinRoomRetInner(context, joinInfo.getUser().getUserId(), joinInfo.getClassInfo().getClassID(), joinInfo.getClassInfo().getInstitutionID(), count, status);
    }

    /**
     * Channel join result. count goes under mode and status under status, both as decimal text,
     * for example count 1 and status -1 give "1" and "-1".
     */
    public static void reportChannelJoinRoomRetInner(Context context, String uid, String lid, String instid, int count, int status) {
        if (!isReportOpen) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param = insertPrimaryKey(context, param, uid, instid);
        //关键事件
        param.put("lid", lid);
        param.put("opt", "channel_join_ret");
        param.put("mode", "" + count);
        param.put("status", "" + status);
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Disconnect event that needs no stored join info. The ids come from the caller, and only the
     * context comes from LiveCoreManager.
     */
    public static void reportChannelDisconnect(String uid, String lid, String instid) {
        if (!isReportOpen) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param = insertPrimaryKey(context, param, uid, instid);
        //关键事件
        param.put("lid", lid);
        param.put("opt", "channel_disconnect");
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Reports a resend of cached messages. bufferCount is sent under count, so 12 becomes "12".
     */
    public static void reportResendCacheMessage(String uid, String lid, String instid, int bufferCount) {
        if (!isReportOpen) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param = insertPrimaryKey(context, param, uid, instid);
        //关键事件
        param.put("lid", lid);
        param.put("opt", "channel_resend");
        param.put("count", "" + bufferCount);
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Each msg_recv event is built here. subopt, data and extra are put as given, so a null
     * argument becomes a null map value.
     */
    public static void reportPrimaryMessageInner(Context context, String uid, String lid, String instid, String subopt, String data, String extra) {
        if (!isReportOpen) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param = insertPrimaryKey(context, param, uid, instid);
        //关键事件
        param.put("lid", lid);
        param.put("opt", "msg_recv");
        param.put("subopt", subopt);
        param.put("data", data);
        param.put("extra", extra);

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Wrapper that takes user, class and institution from the stored join info, and skips when
     * none is stored.
     */
    public static void reportRecvPrimaryMessage(Context context, String subopt, String data, String extra) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        reportPrimaryMessageInner(context, joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getClassID(),
                joinInfoStatic.getClassInfo().getInstitutionID(), subopt, data, extra);
    }

    /**
     * Document id, type, page index and step index arrive as strings and are sent unchanged under
     * lowercase keys.
     */
    public static void reportGotToPageMessage(Context context, String uid, String lid, String instid, String docid, String doctype, String pageIndex, String stepIndex) {
        if (!isReportOpen) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param = insertPrimaryKey(context, param, uid, instid);
        //关键事件
        param.put("lid", lid);
        param.put("opt", "goto_page_recv");
        param.put("docid", docid);
        param.put("doctype", doctype);
        param.put("pageindex", pageIndex);
        param.put("stepindex", stepIndex);

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Checks the switch, then passes an empty subopt to reportAVMessageInner. The sdkType
     * parameter hides the static field, so the caller's label is sent, not the stored one.
     */
    public static void reportAVMessage(Context context, String sdkType, String uid, String lid, String instid, String opt, String extra) {
        if (!isReportOpen) {
            return;
        }
        reportAVMessageInner(context, sdkType, uid, lid, instid, opt, "", extra);
    }

    /**
     * Shared builder for AV events without a status. It has no switch or join-info check of its
     * own; the callers in this class test isReportOpen before calling it.
     */
    public static void reportAVMessageInner(Context context, String sdkType, String uid, String lid, String instid, String opt, String sub, String extra) {
        Map<String, String> param = new HashMap<>();
        param = insertPrimaryKey(context, param, uid, instid);
        //关键事件
        param.put("lid", lid);
        param.put("opt", opt);
        param.put("subopt", sub);
        param.put("sdk_type", sdkType);
        param.put("extra", extra);
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Same fields as reportAVMessageInner plus status. code is formatted as ASCII decimal, so -1
     * becomes "-1".
     */
    public static void reportAVMessageRetInner(Context context, String sdkType, String uid, String lid, String instid, String opt, String sub, int code, String extra) {
        if (!isReportOpen) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param = insertPrimaryKey(context, param, uid, instid);
        String strCode = String.format(Locale.ENGLISH, "%d", code);
        //关键事件
        param.put("lid", lid);
        param.put("opt", opt);
        param.put("subopt", sub);
        param.put("sdk_type", sdkType);
        param.put("status", strCode);
        param.put("extra", extra);
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * opt is fixed to av_event here, while reportAVEvent lets the caller choose opt. Both take ids
     * from the stored join info.
     */
    public static void reportAVSubEvent(Context context, String sdkType, String subopt, String extra) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        reportAVMessageInner(context, sdkType, joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getClassID(),
                joinInfoStatic.getClassInfo().getInstitutionID(), "av_event", subopt, extra);
    }


    public static void reportAVEvent(Context context, String sdkType, String opt, String subopt, String extra) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }

        reportAVMessageInner(context, sdkType, joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getClassID(),
                joinInfoStatic.getClassInfo().getInstitutionID(), opt, subopt, extra);
    }

    /**
     * Result variant of reportAVEvent. The code is forwarded and sent as decimal text under
     * status.
     */
    public static void reportAVEventRet(Context context, String sdkType, String opt, String subopt, int code, String extra) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }

        reportAVMessageRetInner(context, sdkType, joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getClassID(),
                joinInfoStatic.getClassInfo().getInstitutionID(), opt, subopt, code, extra);
    }


    /**
     * Key event for the stored session, with typeStr as opt and the whole received data under
     * data. extra is a fixed note, not caller input.
     */
    public static void reportKeyEvent(String typeStr, String indexStr, String data) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("lid", joinInfoStatic.getClassInfo().getClassID());
        // When data contains openDoc anywhere, subopt is forced to open_doc. Data without it keeps
        // indexStr, and null or empty data also keeps indexStr.
        if (!TextUtils.isEmpty(data) && (data.contains("openDoc"))) {
            indexStr = "open_doc";
        }
        param.put("opt", typeStr);
        param.put("subopt", indexStr);
        param.put("data", data);
        param.put("extra", "data is the whole msg we recv");
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Result for a key event. status is formatted as decimal text, and msg goes under extra
     * exactly as given.
     */
    public static void reportKeyEventRet(Context context, String opt, String subopt, int status, String msg) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        String strCode = String.format(Locale.ENGLISH, "%d", status);
        param.put("lid", joinInfoStatic.getClassInfo().getClassID());
        param.put("opt", opt);
        param.put("subopt", subopt);
        param.put("extra", msg);
        param.put("status", strCode);
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Error event. It carries the SDK label passed in rtc rather than the stored sdkType, and code
     * and origCode pass through as strings.
     */
    public static void reportError(Context context, String module, String code, String msg, String rtc, String origCode) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("lid", joinInfoStatic.getClassInfo().getClassID());

        param.put("opt", "error");
        param.put("app", "android_client");
        param.put("module", module);
        param.put("code", code);
        param.put("extra", msg);
        param.put("sdk_type", rtc);
        param.put("origcode", origCode);

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * 提示信息上报
     */
    public static void reportTipInfo(Context context, String type, String msg) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        // Tip reports go to /common.gif rather than the critical path. Besides the common fields
        // and lid they carry only type and extra.
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("lid", joinInfoStatic.getClassInfo().getClassID());
        param.put("type", type);
        param.put("extra", msg);
        execRequest(UrlConfig.REPORT_URL + "/common.gif", param);
    }

    /**
     * 网络质量信息上报
     */
    public static void reportNetstateMessage(Context context, String channelAvg, String channelMax, String rtc, int quality, Double fps, Double bitrate) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        // Wrapper that supplies user, class and institution from the stored join info; the
        // formatting happens in reportNetstatesMessageInner.
        reportNetstatesMessageInner(context, joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getClassID(),
                joinInfoStatic.getClassInfo().getInstitutionID(), channelAvg, channelMax, rtc, quality, fps, bitrate);
    }

    /**
     * Builds the network-quality record. Channel delays pass through as strings and scribble
     * delays are fixed at "0". quality becomes decimal text, and fps and bitrate are rounded to
     * one decimal, so 24.56 fps is sent as "24.6".
     */
    public static void reportNetstatesMessageInner(Context context, String uid, String lid, String instid,
                                                   String channelAvg, String channelMax, String rtc, int quality, Double fps, Double bitrate) {
        if (!isReportOpen) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param = insertPrimaryKey(context, param, uid, instid);
        //关键事件
        param.put("lid", lid);
        param.put("channel_delay_avg", channelAvg);
        param.put("channel_delay_max", channelMax);
        param.put("scribble_delay_avg", "0");
        param.put("scribble_delay_max", "0");

        String strQuality = String.format(Locale.ENGLISH, "%d", quality);
        // Locale.ENGLISH keeps the decimal separator a dot on devices whose locale would use a
        // comma.
        String fpsStr = String.format(Locale.ENGLISH, "%.1f", fps);
        String bitrateStr = String.format(Locale.ENGLISH, "%.1f", bitrate);
        param.put("sdk_type", rtc);
        param.put("stream_quality", strQuality);
        param.put("vediofps", fpsStr);
        param.put("vediobitrate", bitrateStr);

        execRequest(UrlConfig.REPORT_URL + "/netQuality.gif", param);
    }

    /**
     * subType becomes opt, so the caller decides the event name. status is sent as decimal text
     * and mode passes through unchanged.
     */
    public static void reportScribbleEnterRoomRet(int status, String mode, String subType) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        String strStatus = String.format(Locale.ENGLISH, "%d", status);
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("lid", joinInfoStatic.getClassInfo().getClassID());
        param.put("opt", subType);
        param.put("status", strStatus);
        param.put("mode", mode);
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    public static void reportMediaQuality(Context context, String type, String streamId, String quality, String bitrate, String fps,
                                          String delay, String lostrate, String sdktype) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        // Sent to /common.gif. Every quality figure arrives as a string and is sent unchanged.
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("lid", joinInfoStatic.getClassInfo().getClassID());
        param.put("type", type);
        param.put("streamid", streamId);
        // A report of type mediadownqos is attributed to the class's teacher id; any other type is
        // attributed to the current user's id.
        if ("mediadownqos".equals(type)) {
            param.put("streamuid", joinInfoStatic.getClassInfo().getTeacherID());
        } else {
            param.put("streamuid", joinInfoStatic.getUser().getUserId());
        }
        param.put("delay", delay);
        param.put("lostrate", lostrate);
        param.put("quality", quality);
        param.put("bitrate", bitrate);
        param.put("fps", fps);
        param.put("sdk_type", sdktype);
        execRequest(UrlConfig.REPORT_URL + "/common.gif", param);
    }

    /**
     * User-operation event with code 7. Apart from the common fields and lid, all its values are
     * constants.
     */
    public static void reportNoticeBarOpen(Context context) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "common");
        param.put("lid", joinInfoStatic.getClassInfo().getClassID());
        param.put("opt", "useropt");
        param.put("subopt", "open_notice_tap");
        param.put("code", "7");
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    public static void reportAppBackground(Context context) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        // No lid is put here, but insertPrimaryKey has already set it from the stored join info,
        // which is non-null at this point.
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "common");
        param.put("opt", "useropt");
        param.put("subopt", "app_background");
        param.put("code", "45");
        // Maps class state to in_classroom: prepare gives 1, ongoing 2 and over 3. Any other
        // state, including null, leaves the key out.
        ClassStatus classStatus = joinInfoStatic.getClassInfo().getClassState();
        if (classStatus == ClassStatus.CLASS_PREPARE) {
            param.put("in_classroom", "1");
        } else if (classStatus == ClassStatus.CLASS_ONGOING) {
            param.put("in_classroom", "2");
        } else if (classStatus == ClassStatus.CLASS_OVER) {
            param.put("in_classroom", "3");
        }
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Works without stored join info. The user id is read from preferences under userid,
     * defaulting to an empty string, and the institution is empty. lid and the other session
     * fields appear only if join info is still stored.
     */
    public static void reportAppTerminate(Context context) {
        if (!isReportOpen) {
            return;
        }
        PreferenceUtils mPreferenceUtils = PreferenceUtils.getInstance(context);
        String userId = mPreferenceUtils.getStringValue("userid", "");
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), userId, "");
        param.put("app", "android_client");
        param.put("module", "common");
        param.put("opt", "useropt");
        param.put("subopt", "app_terminate");
        param.put("code", "46");
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Replay play tap with code 2001. It is separate from reportReplayPauseEvent only in subopt
     * and code.
     */
    public static void reportReplayStartEvent(Context context) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "replay");
        param.put("lid", joinInfoStatic.getClassInfo().getClassID());
        param.put("opt", "useropt");
        param.put("subopt", "play_tap");
        param.put("code", "2001");
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Replay pause tap with code 2002.
     */
    public static void reportReplayPauseEvent(Context context) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "replay");
        param.put("lid", joinInfoStatic.getClassInfo().getClassID());
        param.put("opt", "useropt");
        param.put("subopt", "pause_tap");
        param.put("code", "2002");
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Differs from reportJoinRoom: it takes everything from stored join info and adds app, module,
     * code 3 and an in_classroom state mapped the same way as in reportAppBackground.
     */
    public static void reportJoinRoomEvent(Context context) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "common");
        param.put("lid", joinInfoStatic.getClassInfo().getClassID());
        param.put("opt", "join");
        param.put("subopt", "join");
        param.put("code", "3");
        ClassStatus classState = joinInfoStatic.getClassInfo().getClassState();
        if (classState == ClassStatus.CLASS_PREPARE) {
            param.put("in_classroom", "1");
        } else if (classState == ClassStatus.CLASS_ONGOING) {
            param.put("in_classroom", "2");
        } else if (classState == ClassStatus.CLASS_OVER) {
            param.put("in_classroom", "3");
        }

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Leave counterpart of reportJoinRoomEvent, with code 4 and the same in_classroom mapping.
     */
    public static void reportLeaveRoomEvent(Context context) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "common");
        param.put("lid", joinInfoStatic.getClassInfo().getClassID());
        param.put("opt", "leave");
        param.put("subopt", "leave");
        param.put("code", "4");
        ClassStatus classState = joinInfoStatic.getClassInfo().getClassState();
        if (classState == ClassStatus.CLASS_PREPARE) {
            param.put("in_classroom", "1");
        } else if (classState == ClassStatus.CLASS_ONGOING) {
            param.put("in_classroom", "2");
        } else if (classState == ClassStatus.CLASS_OVER) {
            param.put("in_classroom", "3");
        }

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    public static void reportReplayChangeLine(Context context, int currentLine, int changeLine, String currentLineUrl, String changeLineUrl) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "replay");
        param.put("lid", joinInfoStatic.getClassInfo().getClassID());
        param.put("opt", "useropt");
        param.put("subopt", "replay_change_line");
        param.put("code", "2007");
        // Line indexes are sent one higher than passed, so a switch from 0 to 1 is reported as
        // fromline "1" and toline "2".
        param.put("fromline", "" + (currentLine + 1));
        param.put("toline", "" + (changeLine + 1));
        param.put("fromurl", currentLineUrl);
        param.put("tourl", changeLineUrl);

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * fromLine, toLine and reason are sent unchanged, unlike reportReplayChangeLine, which adds
     * one to its line indexes.
     */
    public static void reportLiveAutoChangeLine(Context context, int fromLine, int toLine, int reason) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "media");
        param.put("lid", joinInfoStatic.getClassInfo().getClassID());
        param.put("opt", "av_event");
        param.put("subopt", "autochangeline");
        param.put("code", "1025");
        param.put("fromline", "" + fromLine);
        param.put("toline", "" + toLine);
        param.put("cause", "" + reason);

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Constant user-operation event with code 1012 and no event-specific arguments.
     */
    public static void reportLianMaiRet(Context context) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "media");
        param.put("opt", "useropt");
        param.put("subopt", "end_lianmaiStu");
        param.put("code", "1012");
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    public static void reportResponseLianMain(Context context, boolean isRefuse, long answerTime) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "media");
        param.put("opt", "useropt");
        param.put("subopt", "stu_answer");
        param.put("code", "1013");
        // A refusal with an answer time of exactly 10000 is labelled auto_refuse, and any other
        // refusal time gives refuse. Agreement ignores the time for the label, but answer_time is
        // sent in every case.
        if (isRefuse) {
            if (10000L == answerTime) {
                param.put("btn_name", "auto_refuse");
            } else {
                param.put("btn_name", "refuse");
            }
        } else {
            param.put("btn_name", "agree");
        }
        param.put("answer_time", "" + answerTime);

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    public static void reportTMBufferBull(Context context) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        // sdk_type is fixed to tm here rather than taken from the stored label.
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "media");
        param.put("opt", "av_event");
        param.put("subopt", "bufferbull");
        param.put("code", "1022");
        param.put("sdk_type", "tm");

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Buffer-play event with code 1023. time is sent as decimal text under buffertime, and
     * sdk_type is fixed to tm.
     */
    public static void reportTMBufferPlay(long time) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "media");
        param.put("opt", "av_event");
        param.put("subopt", "bufferplay");
        param.put("buffertime", "" + time);
        param.put("sdk_type", "tm");
        param.put("code", "1023");

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * streamId passes through unchanged. sdk_type comes from the stored label, which stays empty
     * until setSdkType has been called.
     */
    public static void reportStartPublish(String streamId) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "media");
        param.put("opt", "av_event");
        param.put("subopt", "start_publish");
        param.put("code", "1018");
        param.put("streamid", streamId);
        param.put("sdk_type", sdkType);

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Stop counterpart of reportStartPublish, with code 1020 and no stream id.
     */
    public static void reportStopPublish() {
        if (!isReportOpen) {
            return;
        }

        if (null == joinInfoStatic) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "media");
        param.put("opt", "av_event");
        param.put("subopt", "stop_publish");
        param.put("code", "1020");
        param.put("sdk_type", sdkType);


        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Screen-share event with code 52. It carries no event-specific values beyond constants.
     */
    public static void reportStartShareScreen() {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(),
                joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "common");
        param.put("opt", "useropt");
        param.put("subopt", "screen_share");
        param.put("code", "52");
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Start-play event with code 1014, tagged with the stored SDK label.
     */
    public static void reportStartPlay() {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "media");
        param.put("opt", "av_event");
        param.put("subopt", "start_play");
        param.put("code", "1014");
        param.put("sdk_type", sdkType);

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    public static void reportRewardReceive() {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        String uid = joinInfoStatic.getUser().getUserId();
        // student_id repeats the uid already sent by insertPrimaryKey, and diamonds_num is fixed
        // at 1.
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "common");
        param.put("opt", "useropt");
        param.put("subopt", "reward_receive");
        param.put("code", "49");
        param.put("diamonds_num", "1");
        param.put("student_id", uid);
        param.put("sdk_type", sdkType);

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Private, so its only caller is setSdkType, which passes the old label as from and the new
     * one as to.
     */
    private static void reportChangeStreamSDK(String from, String to) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "media");
        param.put("opt", "useropt");
        param.put("subopt", "live_change_line");
        param.put("code", "1005");
        param.put("fromline", from);
        param.put("toline", to);
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    public static void reportDocOpen(String docId, String docType, String docUrl) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        // Null or empty document fields are replaced with empty strings before sending.
        if (TextUtils.isEmpty(docId)) {
            docId = "";
        }
        if (TextUtils.isEmpty(docType)) {
            docType = "";
        }
        if (TextUtils.isEmpty(docUrl)) {
            docUrl = "";
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());
        param.put("app", "android_client");
        param.put("module", "common");
        param.put("opt", "useropt");
        param.put("subopt", "open_doc");
        param.put("docid", docId);
        param.put("doctype", docType);
        param.put("docurl", docUrl);
        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * status is fixed to "0", and openDocDuration is passed through under duration.
     */
    public static void reportDocOpenRet(String docId, String docType, String docUrl, String openDocDuration) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        // The same empty-string normalisation as reportDocOpen applies, but openDocDuration is
        // sent as given.
        if (TextUtils.isEmpty(docId)) {
            docId = "";
        }
        if (TextUtils.isEmpty(docType)) {
            docType = "";
        }
        if (TextUtils.isEmpty(docUrl)) {
            docUrl = "";
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());

        param.put("app", "android_client");
        param.put("module", "common");
        param.put("opt", "useropt");
        param.put("subopt", "open_doc_ret");
        param.put("docid", docId);
        param.put("doctype", docType);
        param.put("docurl", docUrl);
        param.put("status", "0");
        param.put("duration", openDocDuration);

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * The caller chooses opt. status and mode are fixed at "0" and "1", and the stored SDK label
     * is attached.
     */
    public static void reportAvJoinRet(String opt) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());

        param.put("app", "android_client");
        param.put("module", "common");
        param.put("opt", opt);
        param.put("status", "0");
        param.put("mode", "1");
        param.put("sdk_type", sdkType);

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Fire-and-forget sender. The call is subscribed on an RxJava IO thread, and every observer
     * callback is empty, so responses and failures are dropped. The Disposable is not kept, so a
     * request cannot be cancelled from here.
     */
    private static void execRequest(String url, Map<String, String> param) {
//        上传
        ApiUtils.getAPIService().reportDataToKibana(url, param).subscribeOn(Schedulers.io())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }

                    // A failed send is ignored and leaves no trace in this class.
                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Reports a switch from the previous label before storing the new one. While the stored label
     * is empty, the call only stores. Setting A and then B sends one change event from A to B, and
     * setting A twice sends an A-to-A event. The new value is stored even when
     * reportChangeStreamSDK skips for lack of join info or context.
     */
    public static void setSdkType(String sdkType) {
        if (!TextUtils.isEmpty(ReportManager.sdkType)) {
            reportChangeStreamSDK(ReportManager.sdkType, sdkType);
        }
        ReportManager.sdkType = sdkType;
    }

    /**
     * Inline page change with code 1035 for the stored session, sent with the common fields.
     */
    public static void reportInLinePageChange(String fromUrl, String toUrl) {
        if (!isReportOpen) {
            return;
        }
        if (null == joinInfoStatic) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        Map<String, String> param = insertPrimaryKey(context, new HashMap<String, String>(), joinInfoStatic.getUser().getUserId(), joinInfoStatic.getClassInfo().getInstitutionID());

        param.put("app", "android_client");
        param.put("module", "common");
        param.put("opt", "av_event");
        param.put("subopt", "inline_page_change");
        param.put("code", "1035");
        param.put("from_url", fromUrl);
        param.put("to_url", toUrl);

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }

    /**
     * Variant usable before any join info is stored. It builds the map by hand with only device
     * and event fields, so it carries no id, time or user fields and does not advance mIndexId.
     */
    public static void reportInLinePageChangeNoUserId(String fromUrl, String toUrl) {
        if (!isReportOpen) {
            return;
        }
        Context context = LiveCoreManager.getInstance().getContext();
        if (null == context) {
            return;
        }
        Map<String, String> param = new HashMap<>();

        param.put("os", "android");
        param.put("mv", "android " + DevicesUtils.getBrand() + " " + DevicesUtils.getModel());
        param.put("osv", "android:" + DevicesUtils.getSystemVersion());
        param.put("app", "android_client");
        param.put("module", "common");
        param.put("opt", "av_event");
        param.put("subopt", "inline_page_change");
        param.put("code", "1035");
        param.put("from_url", fromUrl);
        param.put("to_url", toUrl);

        execRequest(UrlConfig.REPORT_URL + url_critical, param);
    }
}
