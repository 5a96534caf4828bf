package com.cytato.scribble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The whiteboard laid over a document page: draws the strokes of the page on show and, while
 * drawing is authorized, lets the user draw on it, take back (back) and redo (forward) the
 * strokes drawn here.
 */
public class ScribbleView extends View {

    /** Board units across the view's width; stroke points and widths are in these units. */
    public static final float BOARD_WIDTH = 1000f;

    public interface BackOrForwardIsEnable {
        void isBackEnable(boolean flag);

        void isForwardEnable(boolean flag);
    }

    /**
     * The page on show: its strokes, and where strokes drawn or taken back on it go (the scribble
     * service sets it).
     */
    public interface Page {
        List<Stroke> getStrokes();

        void add(Stroke stroke);

        void remove(Stroke stroke);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final List<Stroke> drawnHere = new ArrayList<>();
    private final List<Stroke> takenBack = new ArrayList<>();
    private Page page;
    private boolean authorize;
    private String paintColor = "#FF0000";
    private int paintRude = 5;
    private Stroke drawing;
    private BackOrForwardIsEnable backForwardListener;

    public ScribbleView(Context context) {
        this(context, null);
    }

    public ScribbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Shows another page; what was drawn here before can no longer be taken back.
     */
    public void setPage(Page page) {
        this.page = page;
        drawing = null;
        drawnHere.clear();
        takenBack.clear();
        notifyBackForward();
        drawAction();
    }

    /** Draws the page again (after its strokes or the view's position changed). */
    public void drawAction() {
        invalidate();
    }

    public void setAuthorize(boolean authorize) {
        this.authorize = authorize;
        if (!authorize && drawing != null) {
            drawing = null;
            drawAction();
        }
    }

    public void setBackForwardListener(BackOrForwardIsEnable listener) {
        backForwardListener = listener;
        notifyBackForward();
    }

    /** The pen width for new strokes, in board units. */
    public void setPaintRude(int width) {
        paintRude = width;
    }

    /** The pen colour for new strokes, as "#RRGGBB". */
    public void setPaintColor(String color) {
        paintColor = color;
    }

    /** Takes back the last stroke drawn here. */
    public void back() {
        if (drawnHere.isEmpty() || page == null) return;
        Stroke stroke = drawnHere.remove(drawnHere.size() - 1);
        takenBack.add(stroke);
        page.remove(stroke);
        notifyBackForward();
        drawAction();
    }

    /** Draws again the last stroke taken back. */
    public void forward() {
        if (takenBack.isEmpty() || page == null) return;
        Stroke stroke = takenBack.remove(takenBack.size() - 1);
        drawnHere.add(stroke);
        page.add(stroke);
        notifyBackForward();
        drawAction();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!authorize || page == null || getWidth() == 0) return false;
        float scale = BOARD_WIDTH / getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                drawing = new Stroke(null, paintColor, paintRude);
                drawing.addPoint(event.getX() * scale, event.getY() * scale);
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing == null) return false;
                for (int i = 0; i < event.getHistorySize(); i++) {
                    drawing.addPoint(event.getHistoricalX(i) * scale, event.getHistoricalY(i) * scale);
                }
                drawing.addPoint(event.getX() * scale, event.getY() * scale);
                break;
            case MotionEvent.ACTION_UP:
                if (drawing == null) return false;
                drawing.addPoint(event.getX() * scale, event.getY() * scale);
                drawnHere.add(drawing);
                takenBack.clear();
                page.add(drawing);
                drawing = null;
                notifyBackForward();
                break;
            case MotionEvent.ACTION_CANCEL:
                drawing = null;
                break;
            default:
                return true;
        }
        drawAction();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0) return;
        float scale = getWidth() / BOARD_WIDTH;
        if (page != null) {
            for (Stroke stroke : page.getStrokes()) {
                draw(canvas, stroke, scale);
            }
        }
        if (drawing != null) {
            draw(canvas, drawing, scale);
        }
    }

    private void draw(Canvas canvas, Stroke stroke, float scale) {
        if (stroke.getPointCount() == 0) return;
        path.reset();
        path.moveTo(stroke.getX(0) * scale, stroke.getY(0) * scale);
        for (int i = 1; i < stroke.getPointCount(); i++) {
            path.lineTo(stroke.getX(i) * scale, stroke.getY(i) * scale);
        }
        if (stroke.getPointCount() == 1) {
            path.lineTo(stroke.getX(0) * scale, stroke.getY(0) * scale);
        }
        try {
            paint.setColor(Color.parseColor(stroke.color));
        } catch (RuntimeException e) {
            paint.setColor(Color.RED);
        }
        paint.setStrokeWidth(stroke.width * scale);
        canvas.drawPath(path, paint);
    }

    private void notifyBackForward() {
        if (backForwardListener == null) return;
        backForwardListener.isBackEnable(!drawnHere.isEmpty());
        backForwardListener.isForwardEnable(!takenBack.isEmpty());
    }
}
