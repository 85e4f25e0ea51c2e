// Stand-in for lzyzsd CircleProgress's com.github.lzyzsd.circleprogress.DonutProgress, not the real library:
// a donut progress view. It draws the unfinished ring, the finished arc from the top clockwise for the
// progress (0-100) and the percent text in the middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DonutProgress extends View {

    private static final float MAXIMUM_PROGRESS = 100f;

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private float progress = 0f;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * The layout's attributes are not read here, so a view inflated from XML keeps these default
     * colors, widths and text size; the library takes them from its styled donut attributes.
     */
    public DonutProgress(Context context, AttributeSet attributeSet, int defaultStyleAttribute) {
        super(context, attributeSet, defaultStyleAttribute);
        float defaultStrokeWidth = Utils.dp2px(getResources(), 10);
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setColor(Color.rgb(66, 145, 241));
        finishedPaint.setStrokeWidth(defaultStrokeWidth);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setColor(Color.rgb(204, 204, 204));
        unfinishedPaint.setStrokeWidth(defaultStrokeWidth);
        textPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
    }

    public void setProgress(float progress) {
        // Clamps to 0 to 100, so 150 shows 100%; the library instead takes a value above its max
        // modulo the max, so 150 shows as 50.
        this.progress = Math.max(0f, Math.min(MAXIMUM_PROGRESS, progress));
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedPaint.setColor(color);
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedPaint.setColor(color);
        invalidate();
    }

    public void setFinishedStrokeWidth(float width) {
        finishedPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setUnfinishedStrokeWidth(float width) {
        unfinishedPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) Utils.dp2px(getResources(), 100);
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float strokeWidth = Math.max(finishedPaint.getStrokeWidth(), unfinishedPaint.getStrokeWidth());
        float diameter = Math.min(getWidth(), getHeight()) - strokeWidth;
        float left = (getWidth() - diameter) / 2f;
        float top = (getHeight() - diameter) / 2f;
        ringBounds.set(left, top, left + diameter, top + diameter);
        float finishedSweepAngle = progress / MAXIMUM_PROGRESS * 360f;
        canvas.drawArc(ringBounds, -90f + finishedSweepAngle, 360f - finishedSweepAngle, false, unfinishedPaint);
        canvas.drawArc(ringBounds, -90f, finishedSweepAngle, false, finishedPaint);
        String text = Math.round(progress) + "%";
        float textBaseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, textBaseline, textPaint);
    }
}
