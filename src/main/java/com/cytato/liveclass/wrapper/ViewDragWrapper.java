/*
 * Lets the user drag a view with touch by moving it inside a FrameLayout area from the origin to
 * scaleMaxX by scaleMaxY. init attaches a touch listener that records the raw screen point on
 * ACTION_DOWN and, on each ACTION_MOVE, shifts the view by the distance since the last point,
 * clamps it to the bounds, and writes new layout params whose left and top margins place it.
 * setDragEnable switches dragging on and off without detaching the listener, and uninit detaches
 * it.
 */
package com.cytato.liveclass.wrapper;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class ViewDragWrapper {
    /**最大的x轴缩放*/
    int scaleMaxX;
    /**最大的y轴缩放*/
    int scaleMaxY;
    /**前一次触碰的x坐标*/
    int lastX;
    /**前一次触碰的y坐标*/
    int lastY;

    boolean canDrag;
    boolean isInit;
    View dragView;
    private Context mContext;
    /**
     * Runs only once: a null view makes it return without setting isInit, and since uninit does
     * not reset isInit, a later init also does nothing.
     */
    public void init(Context context, View dragView , int scaleMaxX , int scaleMaxY){
        if(isInit || dragView == null){
            return;
        }
        mContext = context;
        this.dragView = dragView;
        this.scaleMaxX = scaleMaxX;
        this.scaleMaxY = scaleMaxY;
        canDrag = true;
        this.dragView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // While dragging is off the last point is not updated either; the next ACTION_DOWN
                // records a fresh one.
                if(!canDrag){
                    return false;
                }

                int action = event.getAction();
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                //偏移量x,y坐标
                // On ACTION_DOWN these offsets use the previous gesture's point, but DOWN discards
                // them.
                int offsetX = x - lastX;
                int offsetY = y - lastY;
                int beginX = v.getLeft() + offsetX;
                int beginY = v.getTop() + offsetY;
                int endX = v.getRight() + offsetX;
                int endY = v.getBottom() + offsetY;

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        //记录起点
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:

                        // Clamping keeps the size unchanged. For example, a 100-pixel-wide view at
                        // left 20 dragged 50 pixels left gives beginX -30, which becomes 0 with
                        // endX 100. The right and bottom checks run after the left and top ones,
                        // so a view larger than the bounds ends up aligned to the right or bottom
                        // edge.
                        if (beginX < 0) {
                            beginX = 0;
                            endX = beginX + v.getWidth();
                        }
                        if (endX > scaleMaxX) {
                            endX = scaleMaxX;
                            beginX = endX - v.getWidth();
                        }
                        if (beginY < 0) {
                            beginY = 0;
                            endY = beginY + v.getHeight();
                        }
                        if (endY > scaleMaxY) {
                            endY = scaleMaxY;
                            beginY = endY - v.getHeight();
                        }
                        // Replaces the view's layout params with new FrameLayout params, so any
                        // other params previously set on the view are dropped.
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(endX - beginX, endY - beginY);
                        layoutParams.setMargins(beginX, beginY, 0, 0);
                        v.setLayoutParams(layoutParams);

                        //记录终点
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();

                        break;
                }
                // Returning false leaves the event to the view's own handling; move events keep
                // reaching this listener only if that handling claims the gesture on ACTION_DOWN.
                return false;
            }
        });

        isInit = true;
    }

    public void uninit(){
        if (dragView != null) {
            dragView.setOnTouchListener(null);
        }
        mContext = null;
        dragView = null;
    }

    public void setDragEnable(boolean enable){
        canDrag = enable;
    }
}
