/*
 * Builds the toolbar in code, one child view per control, laid out in the order they are added.
 * Every tap looks up the listener at click time, so taps made before setListener, or after it is
 * set to null, are dropped. Back and forward are kept as fields because only they change state
 * later: they start disabled, and the owner toggles them through setBackEnable and
 * setForwardEnable.
 */
package com.cytato.livecore.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytato.livecore.R;

/**
 * The whiteboard toolbar: pen (draw again), finger (stop drawing), three pen sizes, the pen
 * colours, back and forward. Taps go to the ScribbleClickListener.
 */
public class ScribbleBarLayout extends LinearLayout {

    public enum PenSize {
        MAX, MIDDLE, MIN
    }

    /**
     * The pen button reports setAuthorize rather than a drawing call, while onBushClick carries
     * the size that was picked.
     */
    public interface ScribbleClickListener {
        void onBushClick(PenSize size);

        void onColorClick(String color);

        void forward();

        void back();

        void onFingerClick();

        void setAuthorize();
    }

    /**
     * Swatches are built in this order, and the tapped string goes to onColorClick unchanged as a
     * #RRGGBB value.
     */
    private static final String[] COLORS = {"#FF0000", "#FFC107", "#4CAF50", "#2196F3", "#000000"};

    private ScribbleClickListener listener;
    private final TextView backView;
    private final TextView forwardView;

    public ScribbleBarLayout(Context context) {
        this(context, null);
    }

    public ScribbleBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The pen button only calls setAuthorize, leaving it to the listener whether drawing
        // resumes.
        addButton(R.string.livecore_scribble_pen, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.setAuthorize();
            }
        });
        addButton(R.string.livecore_scribble_finger, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onFingerClick();
            }
        });
        addPenSize(R.string.livecore_scribble_pen_max, PenSize.MAX);
        addPenSize(R.string.livecore_scribble_pen_middle, PenSize.MIDDLE);
        addPenSize(R.string.livecore_scribble_pen_min, PenSize.MIN);
        int swatch = getResources().getDimensionPixelSize(R.dimen.livecore_scribble_swatch_size);
        // Each pass captures its own final color, so every swatch reports its own value.
        for (final String color : COLORS) {
            View view = new View(context);
            view.setBackgroundColor(Color.parseColor(color));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onColorClick(color);
                }
            });
            LayoutParams params = new LayoutParams(swatch, swatch);
            // Each side gets a quarter-swatch margin; for example, a 40 px swatch gets 10 px on
            // either side, so neighbours sit 20 px apart.
            params.leftMargin = swatch / 4;
            params.rightMargin = swatch / 4;
            addView(view, params);
        }
        backView = addButton(R.string.livecore_scribble_back, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.back();
            }
        });
        forwardView = addButton(R.string.livecore_scribble_forward, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.forward();
            }
        });
        // Both history buttons start off, greyed to 40% alpha, until the owner enables them.
        setBackEnable(false);
        setForwardEnable(false);
    }

    public void setListener(ScribbleClickListener listener) {
        this.listener = listener;
    }

    public void setBackEnable(boolean enable) {
        backView.setEnabled(enable);
        // Alpha follows the enabled state so a disabled button looks greyed, and a disabled view
        // ignores taps.
        backView.setAlpha(enable ? 1f : 0.4f);
    }

    public void setForwardEnable(boolean enable) {
        forwardView.setEnabled(enable);
        forwardView.setAlpha(enable ? 1f : 0.4f);
    }

    /**
     * Each pen-size button captures its own size to pass to onBushClick.
     */
    private void addPenSize(int label, final PenSize size) {
        addButton(label, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onBushClick(size);
            }
        });
    }

    /**
     * Appends a padded white text button to the end of the row and returns it, so callers that
     * need it later can keep a reference.
     */
    private TextView addButton(int label, OnClickListener onClick) {
        TextView button = new TextView(getContext());
        button.setText(label);
        button.setTextColor(Color.WHITE);
        int padding = getResources().getDimensionPixelSize(R.dimen.livecore_scribble_button_padding);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(onClick);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }
}
