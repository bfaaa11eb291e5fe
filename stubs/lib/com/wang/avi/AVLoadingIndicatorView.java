// Stand-in for AVLoadingIndicatorView (com.wang.avi:library, which the registry does not serve): a turning arc drawn while the view is shown.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    private static final int SIZE_DP = 48;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF1E88E5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    /** Only a shown view is drawn, so the arc turns while visible and stops when hidden. */
    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth(), getHeight());
        float stroke = side / 8;
        float radius = side / 2 - stroke;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        paint.setStrokeWidth(stroke);
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // One turn a second.
        float startAngle = (SystemClock.uptimeMillis() % 1000) * 0.36f;
        canvas.drawArc(arcBounds, startAngle, 270, false, paint);
        postInvalidateOnAnimation();
    }
}
