/*
 * Gives every fragment in this package a data-binding layout chosen by its subclass, plus the live
 * room and its context. A subclass that reads the room during view creation needs setLiveRoom
 * called before onCreateView runs.
 */
package com.cytato.livecore.ui.fragment;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytato.livecore.context.LiveRoom;

public abstract class BaseFragment extends Fragment {
    protected ViewDataBinding viewDataBinding;
    protected LiveRoom liveRoom;
    protected Context context;

    /**
     * The context is taken from the room rather than from the host activity, so the room passed in
     * must be non-null.
     */
    public void setLiveRoom(LiveRoom liveRoom) {
        this.liveRoom = liveRoom;
        context = liveRoom.getWcrsdkContext().getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        // The binding stays in the field so subclasses can cast it to their generated type.
        viewDataBinding = DataBindingUtil.inflate(inflater, getContentViewResId(), container, false);
        return viewDataBinding.getRoot();
    }

    protected abstract int getContentViewResId();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
