/*
 * Opens FCClassRoomActivity with the join info bundled under "joinInfo", or opens the comment
 * screen when a user token is present. Unlike the other classroom entry point, joinRoom does no ID
 * check and no debounce.
 */
package com.cytato.liveclass.interfaces.external;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.ui.activity.CommentLiveClassActivity;
import com.cytato.liveclass.ui.activity.FCClassRoomActivity;
import com.cytato.liveclass.utils.IntentUtils;

public class FCClassroom {

    public static void joinRoom(final Context mContext, WCRClassJoinInfo joinInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("joinInfo", joinInfo);
        Intent intent = new Intent(mContext, FCClassRoomActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // The context is cast to AppCompatActivity to start with request code 1; a non-activity
        // context throws ClassCastException.
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ((AppCompatActivity) mContext).startActivityForResult(intent, 1);
    }

    /**
     * Returns silently on null info or an empty user token.
     */
    public static void submitComment(Context mContext, WCRClassJoinInfo joinInfo) {
        if (joinInfo == null) return;
        if (TextUtils.isEmpty(joinInfo.getUser().getUserToken())) return;
        Bundle bundle = new Bundle();
        bundle.putSerializable("joinInfo", joinInfo);
        IntentUtils.launch(mContext, CommentLiveClassActivity.class, bundle);
    }
}
