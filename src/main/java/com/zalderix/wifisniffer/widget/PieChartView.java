/*
 * Draws a round dial split into four quarters. A translucent green wedge grows clockwise from the
 * top as progress rises, and an optional dark wedge covers one 90-degree quarter. Callers feed
 * turned angles through startAnima1 and mark a quarter with setSelect.
 */
package com.zalderix.wifisniffer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 测向圆盘：四个分区，从正上方顺时针显示已转过的角度，测量完成后以阴影显示目标所在分区
 */
public class PieChartView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;//已转过的角度 0-360
    private boolean select;//是否显示阴影分区
    private float selectStartAngle;//阴影分区起始角度，0为右侧，顺时针

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
        linePaint.setColor(Color.DKGRAY);
        progressPaint.setColor(Color.argb(120, 76, 175, 80));
        selectPaint.setColor(Color.argb(170, 66, 66, 66));
    }

    /**
     * 设置已转过的角度并重绘
     */
    public void startAnima1(float degrees) {
        // Clamps to 0-360, so 400 draws a full circle and -10 draws nothing, then requests a
        // redraw.
        progress = Math.max(0, Math.min(360, degrees));
        invalidate();
    }

    /**
     * 显示或隐藏从startAngle开始的90度阴影分区
     */
    public void setSelect(boolean select, float startAngle) {
        // There is no invalidate here, so the shade appears on the next redraw, for example after
        // startAnima1.
        this.select = select;
        this.selectStartAngle = startAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is inset by the stroke width so the outline stays inside the view.
        float radius = Math.min(cx, cy) - linePaint.getStrokeWidth();
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        if (progress > 0) {
            canvas.drawArc(oval, -90, progress, true, progressPaint);
        }
        if (select) {
            // Angles count clockwise from the right: 270 shades the top-right quarter and 0 the
            // bottom-right. It is drawn after progress, so the shade sits on top.
            canvas.drawArc(oval, selectStartAngle, 90, true, selectPaint);
        }
        canvas.drawCircle(cx, cy, radius, linePaint);
        canvas.drawLine(cx - radius, cy, cx + radius, cy, linePaint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, linePaint);
    }
}
