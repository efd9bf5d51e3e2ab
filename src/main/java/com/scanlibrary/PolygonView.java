/*
 * Keeps the four crop handles as child views and, in onDraw, draws the quadrilateral's sides
 * between their centres. setPoints places handle i at the point stored under key i, and a drag
 * moves one handle within this view's bounds. getPoints reads the handle positions back and
 * re-keys them by where they now lie, so dragging one handle past another changes which corner it
 * is reported as. isValidPolygon tells whether that re-keying found one point for every corner.
 */
package com.scanlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The crop quadrilateral over the scan preview: four corner handles that follow a drag, joined by
 * lines. Points are in preview-image coordinates; the view is laid out scanPadding larger on every
 * side, so a handle (2 x scanPadding wide) placed at a point is centred on that image point.
 * Keys: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
 */
public class PolygonView extends FrameLayout {
    private final View[] handles = new View[4];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The handle is square, twice scanPadding on a side, matching the padding described above.
        int size = 2 * (int) getResources().getDimension(R.dimen.scanPadding);
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(3);
        // A FrameLayout skips onDraw by default; this turns drawing back on so the sides appear.
        setWillNotDraw(false);
        for (int i = 0; i < 4; i++) {
            handles[i] = new View(context);
            handles[i].setBackgroundColor(0x800000FF);
            handles[i].setOnTouchListener(new DragListener());
            addView(handles[i], new LayoutParams(size, size));
        }
    }

    public void setPoints(Map<Integer, PointF> points) {
        for (int i = 0; i < 4; i++) {
            // The map must hold keys 0 to 3; if one is missing, get returns null and this line
            // throws.
            handles[i].setX(points.get(i).x);
            handles[i].setY(points.get(i).y);
        }
        invalidate();
    }

    public Map<Integer, PointF> getPoints() {
        List<PointF> points = new ArrayList<>();
        for (View handle : handles)
            points.add(new PointF(handle.getX(), handle.getY()));
        return orderPoints(points);
    }

    /** Keys each point by its quadrant around the centre of all; a point on a centre line gets none. */
    public Map<Integer, PointF> orderPoints(List<PointF> points) {
        float cx = 0, cy = 0;
        for (PointF p : points) {
            // Dividing each coordinate before adding gives the mean of all points, which is the
            // centre the quadrants are measured around.
            cx += p.x / points.size();
            cy += p.y / points.size();
        }
        Map<Integer, PointF> ordered = new HashMap<>();
        for (PointF p : points) {
            // A point exactly on a centre line is dropped, and two points in the same quadrant
            // overwrite each other, so the map can end up with fewer than four entries. For
            // example, (0,0), (2,0), (0,10) and (10,10) average to (3,5); both (0,0) and (2,0)
            // then key to 0, and the map holds 3 entries.
            if (p.x != cx && p.y != cy)
                ordered.put((p.x < cx ? 0 : 1) + (p.y < cy ? 0 : 2), p);
        }
        return ordered;
    }

    /** Valid when each of the four corners holds one point. */
    public boolean isValidPolygon(Map<Integer, PointF> points) {
        // Fewer than four entries means orderPoints dropped or merged a point.
        return points.size() == 4;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The order 0-1-3-2 walks around the corners, so the lines form the outline rather than
        // crossing diagonals.
        int[][] sides = {{0, 1}, {1, 3}, {3, 2}, {2, 0}};
        for (int[] side : sides) {
            View a = handles[side[0]], b = handles[side[1]];
            canvas.drawLine(a.getX() + a.getWidth() / 2f, a.getY() + a.getHeight() / 2f,
                    b.getX() + b.getWidth() / 2f, b.getY() + b.getHeight() / 2f, paint);
        }
    }

    private class DragListener implements OnTouchListener {
        private float dx, dy;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // The handle-to-finger offset is kept so the handle does not jump when the drag
                // starts. Raw screen coordinates are used because the handle itself moves under
                // the finger, which would shift coordinates local to it.
                dx = v.getX() - event.getRawX();
                dy = v.getY() - event.getRawY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Clamped so the whole handle stays inside this view.
                v.setX(Math.max(0, Math.min(getWidth() - v.getWidth(), event.getRawX() + dx)));
                v.setY(Math.max(0, Math.min(getHeight() - v.getHeight(), event.getRawY() + dy)));
                invalidate();
            }
            return true;
        }
    }
}
