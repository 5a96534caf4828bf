/*
 * Checks the user ID in the join info, then opens either a playback screen or a live classroom
 * screen; it can also open a comment screen. joinRoom returns early for null info. It shows a
 * toast and logs when the ID is empty, not numeric, not positive, or not in plain decimal form.
 * Next, a one-second debounce based on the static lastClickTime blocks repeat launches. The class
 * state then picks the activity. The Context must be an AppCompatActivity, because it is cast to
 * start the activity for a result.
 */
package com.cytato.liveclass.interfaces.external;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.ui.activity.CommentLiveClassActivity;
import com.cytato.liveclass.ui.activity.PlayBackVideoActivity;
import com.cytato.liveclass.ui.activity.ThreePartsClassRoomActivity;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.utils.IntentUtils;
import com.cytato.liveclass.utils.ToastUtils;

public class CommonClassRoom {

    public static void joinRoom(final Context mContext, WCRClassJoinInfo joinInfo) {
        if (joinInfo == null) return;
        String userId = joinInfo.getUser().getUserId();
        if (TextUtils.isEmpty(userId)) {
            ToastUtils.show(mContext, "用户ID为空");
            Logger.d("用户ID为空");
            return;
        }
        try {
            // parseInt throws NumberFormatException for non-digit text or values outside the int
            // range; the catch below treats that as an invalid ID.
            int uid = Integer.parseInt(userId);
            if (uid <= 0) {
                ToastUtils.show(mContext, "用户ID不合法");
                Logger.d("用户ID不合法");
                return;
            }
            // Rejects text that parses but does not round-trip. For example, "+12" parses to 12,
            // and "12" differs from "+12".
            if (!String.valueOf(uid).equals(userId)) {
                ToastUtils.show(mContext, "用户ID不合法");
                Logger.d("用户ID不合法");
                return;
            }
            // A multi-character ID starting with '0', such as "05", is rejected.
            if (userId.length() > 1) {
                if ("0".equals(String.valueOf(userId.charAt(0)))) {
                    ToastUtils.show(mContext, "用户ID不合法");
                    Logger.d("用户ID不合法");
                    return;
                }
            }
        } catch (Exception e) {
            ToastUtils.show(mContext, "用户ID不合法");
            Logger.d("用户ID不合法");
            e.printStackTrace();
            return;
        }
        // A second call within 1000 ms of the last accepted launch returns without opening
        // anything.
        if (isFastDoubleClick()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("joinInfo", joinInfo);
        Intent intent;
        // Only CLASS_OVER opens playback; every other state opens the live classroom.
        if (joinInfo.getClassInfo().getClassState() == ClassStatus.CLASS_OVER) {
            intent = new Intent(mContext, PlayBackVideoActivity.class);
        } else {
            intent = new Intent(mContext, ThreePartsClassRoomActivity.class);
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // The context is cast to AppCompatActivity so it can start for a result with request code
        // 1; any other Context type throws ClassCastException.
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ((AppCompatActivity) mContext).startActivityForResult(intent, 1);
    }

    /**
     * Does nothing unless joinInfo is non-null and its user token is non-empty; the info travels
     * under the key "joinInfo".
     */
    public static void submitComment(Context mContext, WCRClassJoinInfo joinInfo){
        if (joinInfo == null) return ;
        if (TextUtils.isEmpty(joinInfo.getUser().getUserToken())) return ;
        Bundle bundle = new Bundle();
        bundle.putSerializable("joinInfo", joinInfo);
        IntentUtils.launch(mContext,CommentLiveClassActivity.class,bundle);
    }

    //快速双击判断（1秒内）
    private static long lastClickTime;

    /**
     * Returns true when called less than 1000 ms after the last accepted time, and it updates that
     * time only when returning false. Example: accepted at 0, a call at 600 returns true, and a
     * call at 1100 returns false and stores 1100. The first call compares against 0, so it is
     * never fast.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

}
