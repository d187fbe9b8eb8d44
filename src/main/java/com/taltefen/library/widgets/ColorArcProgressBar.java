/*
 * A view that draws a 270-degree arc track and, over it, a progress arc whose length follows a
 * value from 0 to 100. setColors and setCurrentValues store their input and invalidate. onDraw
 * then rebuilds the arc rectangle and the colour shader from the current size and colours on every
 * draw.
 */
package com.taltefen.library.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆弧进度条（主界面电量）：灰色底弧上按当前值画彩色圆弧，颜色由 setColors 指定
 */
public class ColorArcProgressBar extends View {

    /**
     * Angles run clockwise from 3 o'clock, so the arc starts at the lower left and ends at the
     * lower right, leaving a 90° gap at the bottom.
     */
    private static final float START_ANGLE = 135;
    private static final float TOTAL_ANGLE = 270;
    private static final int MAX_VALUE = 100;
    private static final int DEFAULT_SIZE_DP = 200;
    private static final int STROKE_WIDTH_DP = 8;

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int[] colors = new int[]{Color.WHITE, Color.WHITE};
    private int currentValue = 0;

    public ColorArcProgressBar(Context context) {
        this(context, null);
    }

    public ColorArcProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorArcProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float strokeWidth = STROKE_WIDTH_DP * getResources().getDisplayMetrics().density;
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
        bgPaint.setStrokeWidth(strokeWidth);
        bgPaint.setColor(0x33FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        // resolveSize gives 200 dp under wrap_content, capped by an AT_MOST limit, and gives the
        // exact size when one is specified.
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the path, so one stroke width is subtracted to keep it inside
        // the content area. For example, 400 px with a 16 px stroke gives a 384 px circle, placed
        // 8 px in.
        float diameter = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - progressPaint.getStrokeWidth();
        if (diameter <= 0) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - diameter) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - diameter) / 2;
        arcRect.set(left, top, left + diameter, top + diameter);
        canvas.drawArc(arcRect, START_ANGLE, TOTAL_ANGLE, false, bgPaint);

        if (colors.length >= 2) {
            SweepGradient gradient = new SweepGradient(arcRect.centerX(), arcRect.centerY(), colors, null);
            Matrix matrix = new Matrix();
            // SweepGradient starts at 3 o'clock, so it is rotated to begin at the arc start. The
            // colours span the full circle, so the arc shows the first three quarters of the
            // gradient.
            matrix.setRotate(START_ANGLE, arcRect.centerX(), arcRect.centerY());
            gradient.setLocalMatrix(matrix);
            progressPaint.setShader(gradient);
        } else {
            progressPaint.setShader(null);
            progressPaint.setColor(colors.length == 1 ? colors[0] : Color.WHITE);
        }
        // The arithmetic is in float: a value of 50 gives 135°, and at 0 only the track is drawn.
        float sweep = TOTAL_ANGLE * currentValue / MAX_VALUE;
        if (sweep > 0) {
            canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
        }
    }

    /**
     * 设置进度圆弧的颜色（沿圆弧渐变）
     */
    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    /**
     * 设置当前值（0-100）
     */
    public void setCurrentValues(int currentValue) {
        // Out-of-range values are clamped, so 150 becomes 100 and -5 becomes 0.
        if (currentValue < 0) {
            currentValue = 0;
        } else if (currentValue > MAX_VALUE) {
            currentValue = MAX_VALUE;
        }
        this.currentValue = currentValue;
        invalidate();
    }
}
