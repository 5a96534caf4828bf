/*
 * Reads the join info once in onCreate, sets the title and wires the submit button. submit checks
 * the rating, disables the button and sends a form through RequestManager with this activity as
 * the last argument. Both the answer path and the error path end in done, so every outcome closes
 * the screen. onDestroy cancels pending requests for the same activity, so a request still running
 * does not call back into a finished screen.
 */
package com.cytato.liveclass.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.cytato.liveclass.R;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.manager.RequestManager;
import com.cytato.liveclass.request.StringRequest;
import com.cytato.liveclass.utils.FileLoger;
import com.cytato.liveclass.utils.ToastUtils;
import com.cytato.liveclass.utils.UrlConfig;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Comment on a class: shows the class from "joinInfo", takes the student's rating and comment,
 * posts them with the user's token to UrlConfig.COMMENT_SUBMIT, toasts the result and closes.
 */
public class CommentLiveClassActivity extends BaseActivity {

    private static final String TAG = "CommentLiveClass";

    private WCRClassJoinInfo joinInfo;
    private RatingBar ratingBar;
    private EditText editComment;
    private Button btnSubmit;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_comment_live_class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the info comes from the state that BaseActivity.onSaveInstanceState
        // saved. A first start reads the intent and needs its extras to be present, and the title
        // line below needs joinInfo to be non-null.
        if (null != savedInstanceState) {
            joinInfo = (WCRClassJoinInfo) savedInstanceState.getSerializable("joinInfo");
        } else {
            joinInfo = (WCRClassJoinInfo) getIntent().getExtras().getSerializable("joinInfo");
        }
        TextView tvTitle = findViewById(R.id.text_view_comment_class_title);
        ratingBar = findViewById(R.id.rating_bar_comment);
        editComment = findViewById(R.id.edit_text_comment);
        btnSubmit = findViewById(R.id.button_comment_submit);
        tvTitle.setText(joinInfo.getClassInfo().getClassTitle());
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // RatingBar returns a float and the cast truncates it. For example 3.5 stars sends 3,
        // while 0.5 becomes 0 and counts as no score.
        int rating = (int) ratingBar.getRating();
        if (rating <= 0) {
            ToastUtils.show(this, R.string.fc_comment_no_score_text);
            return;
        }
        // Disabled before sending so repeated taps cannot post twice. It is never enabled again,
        // because every outcome finishes the screen.
        btnSubmit.setEnabled(false);
        Map<String, String> params = new HashMap<>();
        // The class is identified by its real class ID, not the class ID that MsgSendManager uses
        // as the room.
        params.put("class_id", joinInfo.getClassInfo().getRealClassID());
        params.put("user_id", joinInfo.getUser().getUserId());
        params.put("token", joinInfo.getUser().getUserToken());
        params.put("rating", String.valueOf(rating));
        // The comment text may be empty; only the rating is checked.
        params.put("comment", editComment.getText().toString());
        RequestManager.executeRequest(Request.Method.POST, UrlConfig.COMMENT_SUBMIT, params,
                new StringRequest.Listener() {
                    @Override
                    public void onResponse(String response) {
                        // Success needs the status field to read as "1": optString turns a number
                        // 1 into "1". A body that is not JSON keeps the empty status and counts as
                        // failure.
                        String status = "";
                        try {
                            status = new JSONObject(response).optString("status");
                        } catch (Exception e) {
                            FileLoger.Log(TAG, "comment answer unreadable: " + response);
                        }
                        done("1".equals(status));
                    }
                }, new StringRequest.ErrorListener() {
                    @Override
                    public void onErrorResponse(Request request, VolleyError error) {
                        FileLoger.Log(TAG, "comment submit error: " + error);
                        done(false);
                    }
                }, this);
    }

    private void done(boolean success) {
        // Finishing right after the toast closes the screen on both outcomes, so a failed submit
        // cannot be retried from here.
        ToastUtils.show(this, success ? R.string.fc_comment_success_text : R.string.fc_comment_failed_text);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super so that Volley delivers no pending answer to a destroyed screen.
        RequestManager.cancelPendingRequests(this);
        super.onDestroy();
    }
}
