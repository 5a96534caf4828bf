/*
 * Shows a tip dialog. The hit text must be set before the view is created, because onCreateView
 * copies it in only once. The listener is read at click time. Closing the dialog other than
 * through the button does not call the listener.
 */
package com.cytato.liveclass.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cytato.liveclass.R;

/**
 * Message with one confirm button, which closes it and calls the confirm listener.
 */
public class PopTipFragmentDialog extends DialogFragment {

    private OnUserClickListener mListener;
    /**
     * Starts as "", so a tip with no text shows a blank message.
     */
    private String mHitText = "";

    public void setConfirmListener(OnUserClickListener listener) {
        mListener = listener;
    }

    public void setHitText(String hitText) {
        mHitText = hitText;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pop_tip_layout, container, false);
        TextView hitView = view.findViewById(R.id.text_view_dialog_hit);
        hitView.setText(mHitText);
        view.findViewById(R.id.text_view_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state-loss variant lets a click close the dialog even after the activity has
                // saved its state.
                dismissAllowingStateLoss();
                if (mListener != null) {
                    mListener.onUserClickTipButton();
                }
            }
        });
        return view;
    }

    public interface OnUserClickListener {
        void onUserClickTipButton();
    }
}
