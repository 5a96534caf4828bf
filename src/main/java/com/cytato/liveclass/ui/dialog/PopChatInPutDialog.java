/*
 * Shows a chat input sheet. onCreateDialog removes the title bar and lets a touch outside close
 * the dialog. onCreateView routes both the send button and the keyboard's send action to send().
 * onStart stretches the window across the bottom, keeps the keyboard visible and focuses the
 * field.
 */
package com.cytato.liveclass.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cytato.liveclass.R;

/**
 * Chat input line at the bottom of the screen with the soft keyboard up. Send hands the text to
 * the result listener and closes the dialog.
 */
public class PopChatInPutDialog extends DialogFragment {

    /**
     * May be null. In that case send() closes the dialog and the text goes nowhere.
     */
    private OnOkCancelSelResultListener mListener;
    private EditText mInputView;

    /**
     * Kept only in a field, so it must be set on the instance that is shown.
     */
    public void setResultLister(OnOkCancelSelResultListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pop_chat_input_layout, container, false);
        mInputView = view.findViewById(R.id.edit_text_chat_input);
        view.findViewById(R.id.text_view_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        mInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is consumed. Any other action returns false and gets the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    send();
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, and the window steps are
        // then skipped.
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            // Keeps the keyboard up whenever the window has focus.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        mInputView.requestFocus();
    }

    private void send() {
        // The text is read before dismissing, and empty text is passed on as well.
        String message = mInputView.getText().toString();
        // The state-loss variant still closes the dialog after the activity has saved its state.
        dismissAllowingStateLoss();
        if (mListener != null) {
            mListener.sendMessage(message);
        }
    }

    public interface OnOkCancelSelResultListener {
        void sendMessage(String message);
    }
}
