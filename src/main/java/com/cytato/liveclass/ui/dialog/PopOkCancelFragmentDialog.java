/*
 * Runs a confirm dialog whose texts, outside-touch rule and countdown are set through setters
 * before show(). onCreateView applies them once. The countdown only relabels the cancel button
 * each second and never makes a choice by itself. onDestroyView stops any pending tick.
 */
package com.cytato.liveclass.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cytato.liveclass.R;

import java.util.Locale;

/**
 * Message with an OK and a cancel button; the choice goes to the result listener. With a count
 * time the cancel button counts the seconds down.
 */
public class PopOkCancelFragmentDialog extends DialogFragment {

    private OnOkCancelSelResultListener mListener;
    /**
     * Starts as "", so the message view is blank when no text is set.
     */
    private String mHitText = "";
    private String mOkTitle;
    private String mCancelTitle;
    private boolean mModelDialog;
    private int mCountTime;

    private TextView mCancelView;
    private int mSecondsLeft;
    /**
     * Each run takes off one second and relabels the button, and it posts itself again only while
     * time is left.
     */
    private final Runnable mCountDown = new Runnable() {
        @Override
        public void run() {
            // onDestroyView sets mCancelView to null, so a tick that still runs afterwards stops
            // here.
            if (mCancelView == null) {
                return;
            }
            // With a count of 3 the label reads "(3s)" when the view is created. It then reads
            // (2s), (1s) and finally the plain title after three ticks, with no further post.
            mSecondsLeft--;
            showCancelTitle();
            if (mSecondsLeft > 0) {
                mCancelView.postDelayed(this, 1000);
            }
        }
    };

    public void setResultLister(OnOkCancelSelResultListener listener) {
        mListener = listener;
    }

    public void setHitText(String hitText) {
        mHitText = hitText;
    }

    public void setOkTitle(String okTitle) {
        mOkTitle = okTitle;
    }

    public void setCancelTitle(String cancelTitle) {
        mCancelTitle = cancelTitle;
    }

    /**
     * A model dialog can't be closed by a touch outside it.
     */
    public void setModelDialog(boolean modelDialog) {
        mModelDialog = modelDialog;
    }

    /**
     * Zero or a negative value means no countdown.
     */
    public void setCountTime(int seconds) {
        mCountTime = seconds;
    }

    /**
     * Always uses the same fragment tag.
     */
    public void show(FragmentManager manager) {
        show(manager, "PopOkCancelFragmentDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Read only while the dialog is created, so setModelDialog must be called before show().
        dialog.setCanceledOnTouchOutside(!mModelDialog);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pop_ok_cancel_layout, container, false);
        TextView hitView = view.findViewById(R.id.text_view_dialog_hit);
        TextView okView = view.findViewById(R.id.text_view_dialog_ok);
        mCancelView = view.findViewById(R.id.text_view_dialog_cancel);
        hitView.setText(mHitText);
        // An empty OK title keeps the text the layout gives the button.
        if (!TextUtils.isEmpty(mOkTitle)) {
            okView.setText(mOkTitle);
        }
        if (TextUtils.isEmpty(mCancelTitle)) {
            // The default title is written back into mCancelTitle, so the countdown label uses it
            // too.
            mCancelTitle = getString(R.string.fc_dialog_cancel_text);
        }
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(true);
            }
        });
        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(false);
            }
        });
        mSecondsLeft = mCountTime;
        showCancelTitle();
        if (mSecondsLeft > 0) {
            // The first tick comes one second after the view is created.
            mCancelView.postDelayed(mCountDown, 1000);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (mCancelView != null) {
            // Pending ticks are removed before the view reference is dropped.
            mCancelView.removeCallbacks(mCountDown);
            mCancelView = null;
        }
        super.onDestroyView();
    }

    private void showCancelTitle() {
        if (mSecondsLeft > 0) {
            // For example, "Cancel(5s)". Locale.ENGLISH keeps the digits ASCII.
            mCancelView.setText(String.format(Locale.ENGLISH, "%s(%ds)", mCancelTitle, mSecondsLeft));
        } else {
            mCancelView.setText(mCancelTitle);
        }
    }

    private void select(boolean ok) {
        // Closes first and then reports. Without a listener the choice is dropped.
        dismissAllowingStateLoss();
        if (mListener != null) {
            mListener.onOkCancelSelect(ok);
        }
    }

    public interface OnOkCancelSelResultListener {
        void onOkCancelSelect(boolean select);
    }
}
