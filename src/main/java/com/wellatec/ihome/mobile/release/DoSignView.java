/*
 * Records touch input two ways at once: as a Path for drawing and as per-stroke integer point
 * lists for export. onTouchEvent appends to both, onDraw paints the path, resetPath clears both,
 * and isSigned and getSign read only the point lists. Coordinates are clamped to the view's
 * bounds, so every exported point lies within the width,height header.
 */
package com.wellatec.ihome.mobile.release;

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
 * Signature pad. getSign() gives the strokes as text, the form SignView.setDrawContent reads:
 * "width,height;x,y x,y ...;x,y ..." in this view's pixels, one ";" part per stroke.
 */
public class DoSignView extends View {
    /**
     * One list per stroke; each point is {x, y} in rounded pixels.
     */
    private List<List<int[]>> strokes = new ArrayList<List<int[]>>();
    private Path path = new Path();
    private Paint paint = new Paint();

    public DoSignView(Context context) {
        this(context, null);
    }

    public DoSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFEEEEEE);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // 3 dp converted to pixels, so the line looks equally thick on any screen density.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamping: a touch at x = -5.4 gives 0, and x = 1085 in a 1080-wide view gives 1080.
        int x = Math.max(0, Math.min(getWidth(), Math.round(event.getX())));
        int y = Math.max(0, Math.min(getHeight(), Math.round(event.getY())));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the gesture partway through a stroke.
                getParent().requestDisallowInterceptTouchEvent(true);
                strokes.add(new ArrayList<int[]>());
                strokes.get(strokes.size() - 1).add(new int[]{x, y});
                path.moveTo(x, y);
                // A zero-length segment lets a single tap draw a dot through the round cap.
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Appends to the newest stroke, so it relies on an ACTION_DOWN having started one.
                strokes.get(strokes.size() - 1).add(new int[]{x, y});
                path.lineTo(x, y);
                break;
            default:
                // Other actions, such as ACTION_CANCEL, are consumed without recording a point or
                // redrawing.
                return true;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    public void resetPath() {
        strokes.clear();
        path.reset();
        invalidate();
    }

    public boolean isSigned() {
        return !strokes.isEmpty();
    }

    public String getSign() {
        // Returns an empty string when nothing is signed; callers check isSigned first.
        if (strokes.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Trace: a 400x200 view with one stroke from (10,20) to (30,40) gives "400,200;10,20
        // 30,40". A tap stores both its DOWN and its UP point.
        sb.append(getWidth()).append(',').append(getHeight());
        for (List<int[]> stroke : strokes) {
            sb.append(';');
            for (int i = 0; i < stroke.size(); i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(stroke.get(i)[0]).append(',').append(stroke.get(i)[1]);
            }
        }
        return sb.toString();
    }
}
