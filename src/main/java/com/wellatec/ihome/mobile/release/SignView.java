/*
 * Parses a signature string into one Path in the signature's own coordinates. On each draw it
 * scales a copy uniformly to fit the view and centres it. The input is "width,height", then
 * strokes separated by ";", each a space-separated list of "x,y" points, for example
 * "200,100;10,10 60,40 90,55".
 */
package com.wellatec.ihome.mobile.release;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a signature written by DoSignView.getSign(), scaled to fit this view and centred.
 */
public class SignView extends View {
    private Path path = new Path();
    /**
     * Receives the transformed copy, so path keeps the unscaled points and can be refitted
     * whenever the view size changes.
     */
    private Path scaled = new Path();
    private Matrix matrix = new Matrix();
    private int signWidth, signHeight;
    private Paint paint = new Paint();

    public SignView(Context context) {
        this(context, null);
    }

    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFEEEEEE);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // 2 density-independent pixels, so the line looks equally thick at any screen density.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setDrawContent(String content) {
        path.reset();
        signWidth = 0;
        signHeight = 0;
        // trim runs outside the try, so content must not be null. split drops trailing empty
        // parts, so "200,100;" leaves one part and nothing is drawn.
        String[] parts = content.trim().split(";");
        try {
            String[] size = parts[0].split(",");
            if (parts.length > 1 && size.length == 2) {
                signWidth = Integer.parseInt(size[0]);
                signHeight = Integer.parseInt(size[1]);
                for (int i = 1; i < parts.length; i++) {
                    String[] points = parts[i].trim().split(" ");
                    for (int j = 0; j < points.length; j++) {
                        String[] xy = points[j].split(",");
                        float x = Float.parseFloat(xy[0]);
                        float y = Float.parseFloat(xy[1]);
                        if (j == 0) {
                            path.moveTo(x, y);
                        }
                        path.lineTo(x, y);
                    }
                }
            }
        } catch (RuntimeException e) {
            path.reset();
            signWidth = 0;
            signHeight = 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (signWidth <= 0 || signHeight <= 0) {
            return;
        }
        // Example: a 200×100 signature in a 400×300 view gives scale min(2, 3) = 2, a 400×200
        // drawing and an offset of (0, 50).
        float scale = Math.min((float) getWidth() / signWidth, (float) getHeight() / signHeight);
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - signWidth * scale) / 2, (getHeight() - signHeight * scale) / 2);
        path.transform(matrix, scaled);
        canvas.drawPath(scaled, paint);
    }
}
