/*
 * Binds the PPT fragment layout. inflate goes through DataBindingUtil with that layout id. bind
 * and the constructor look up the six views by id once and keep them in final fields.
 */
package com.cytato.livecore.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cytato.liveclass.widget.CustomWebView;
import com.cytato.livecore.R;
import com.cytato.livecore.ui.component.CustomExoPlayerView;
import com.cytato.livecore.ui.component.ScribbleBarLayout;
import com.cytato.scribble.ScribbleView;

/**
 * Binding of res/layout/fragment_wcrppt.xml, written as the data-binding compiler would generate
 * it: one public final field per view with an id.
 */
public class FragmentWcrpptBinding extends ViewDataBinding {

    @NonNull
    public final CustomExoPlayerView audioView;
    @NonNull
    public final ImageView musicIcon;
    @NonNull
    public final CustomExoPlayerView playerView;
    @NonNull
    public final ScribbleBarLayout scribbleBarLayout;
    @NonNull
    public final ScribbleView scribbleView;
    @NonNull
    public final CustomWebView webview;

    /**
     * Each findViewById result is cast to its field's type. A view with that id but another class
     * fails here with ClassCastException, and an id absent from the layout leaves its field null.
     */
    public FragmentWcrpptBinding(@NonNull View root) {
        super(root);
        audioView = (CustomExoPlayerView) root.findViewById(R.id.audio_view);
        musicIcon = (ImageView) root.findViewById(R.id.music_icon);
        playerView = (CustomExoPlayerView) root.findViewById(R.id.player_view);
        scribbleBarLayout = (ScribbleBarLayout) root.findViewById(R.id.scribble_bar_layout);
        scribbleView = (ScribbleView) root.findViewById(R.id.scribble_view);
        webview = (CustomWebView) root.findViewById(R.id.webview);
    }

    @NonNull
    public static FragmentWcrpptBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // DataBindingUtil returns the binding for R.layout.fragment_wcrppt. When attachToRoot is
        // false, the view takes root's layout params but is not added to it.
        return DataBindingUtil.inflate(inflater, R.layout.fragment_wcrppt, root, attachToRoot);
    }

    @NonNull
    public static FragmentWcrpptBinding bind(@NonNull View view) {
        // Wraps a view that is already inflated without going through DataBindingUtil, so the view
        // must be the root of this layout.
        return new FragmentWcrpptBinding(view);
    }
}
