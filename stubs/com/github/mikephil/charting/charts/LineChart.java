/*
 * Stand-in for MPAndroidChart (not served), under the names the ECG SDK calls.
 * LineChart is a View that keeps its data (d.l) and draws each data set as a line over the
 * visible x range, scaled to the left axis's minimum and maximum (or to the data when unset).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.c.c;
import com.github.mikephil.charting.c.f;
import com.github.mikephil.charting.c.g;
import com.github.mikephil.charting.d.k;
import com.github.mikephil.charting.d.l;
import com.github.mikephil.charting.g.b.e;

import java.util.List;

public class LineChart extends View {
    private l data;
    private String description = "";
    private final c legend = new c();
    private final f xAxis = new f();
    private final g axisLeft = new g();
    private final g axisRight = new g();
    private float visibleXRange = Float.NaN;
    private float viewX;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public l getData() {
        return data;
    }

    public void setData(l data) {
        this.data = data;
        postInvalidate();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public c getLegend() {
        return legend;
    }

    public f getXAxis() {
        return xAxis;
    }

    public g getAxisLeft() {
        return axisLeft;
    }

    public g getAxisRight() {
        return axisRight;
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRange = range;
    }

    /** The data changed: draw again (notifyDataSetChanged). */
    public void h() {
        postInvalidate();
    }

    /** Scrolls so that the visible range starts at x (moveViewToX). */
    public void a(float x) {
        viewX = Math.max(0, x);
        postInvalidate();
    }

    /** Removes the values but keeps the data object, so new points can be added. */
    public void t() {
        if (data != null) {
            data.clearValues();
        }
        viewX = 0;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float range = Float.isNaN(visibleXRange) ? Math.max(1, data.m()) : Math.max(1, visibleXRange);
        float min = axisLeft.getMinimum() != null ? axisLeft.getMinimum() : Float.MAX_VALUE;
        float max = axisLeft.getMaximum() != null ? axisLeft.getMaximum() : -Float.MAX_VALUE;
        if (axisLeft.getMinimum() == null || axisLeft.getMaximum() == null) {
            for (e set : data.getDataSets()) {
                for (k entry : set.getEntries()) {
                    if (axisLeft.getMinimum() == null) {
                        min = Math.min(min, entry.y);
                    }
                    if (axisLeft.getMaximum() == null) {
                        max = Math.max(max, entry.y);
                    }
                }
            }
        }
        if (!(max > min)) {
            return;
        }
        for (e set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            List<k> entries = set.getEntries();
            float lastX = 0, lastY = 0;
            boolean started = false;
            for (k entry : entries) {
                if (entry.x < viewX || entry.x > viewX + range) {
                    continue;
                }
                float px = (entry.x - viewX) / range * getWidth();
                float py = (max - entry.y) / (max - min) * getHeight();
                if (started) {
                    canvas.drawLine(lastX, lastY, px, py, paint);
                }
                lastX = px;
                lastY = py;
                started = true;
            }
        }
    }
}
