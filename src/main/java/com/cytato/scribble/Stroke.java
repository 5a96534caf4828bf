package com.cytato.scribble;

import java.util.Arrays;
import java.util.UUID;

/**
 * One line drawn on a whiteboard page. Points and width are in board units: the board is
 * {@link ScribbleView#BOARD_WIDTH} units wide, whatever the view's size.
 */
public class Stroke {

    public final String id;
    public final String color;
    public final float width;
    private float[] points = new float[16];
    private int size;

    public Stroke(String id, String color, float width) {
        this.id = id != null ? id : UUID.randomUUID().toString();
        this.color = color;
        this.width = width;
    }

    public void addPoint(float x, float y) {
        if (size + 2 > points.length) {
            points = Arrays.copyOf(points, points.length * 2);
        }
        points[size++] = x;
        points[size++] = y;
    }

    public int getPointCount() {
        return size / 2;
    }

    public float getX(int i) {
        return points[i * 2];
    }

    public float getY(int i) {
        return points[i * 2 + 1];
    }
}
