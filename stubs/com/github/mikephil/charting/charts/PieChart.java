// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.PieChart (library not served by any reachable
// registry): draws the slices of its one data set as a ring (or a disc without the hole), in the set's colours, from the
// rotation angle. It draws no values, slice texts, centre text or transparent circle and does not turn under the finger,
// so the setters for those change nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

public class PieChart extends Chart<PieData> {
    private boolean drawHole = true;
    private boolean holeTransparent = false;
    private float holeRadiusPercent = 50f;
    private float rotationAngle = 270f;
    private boolean drawSliceText = true;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
    }

    public void setCenterTextTypeface(Typeface typeface) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColorTransparent(boolean enabled) {
        holeTransparent = enabled;
    }

    public void setTransparentCircleColor(int color) {
    }

    /** @param percent of the radius */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
    }

    public boolean isDrawSliceTextEnabled() {
        return drawSliceText;
    }

    @Override
    protected void drawData(Canvas canvas) {
        PieDataSet dataSet = mData.getDataSets().get(0);
        List<Entry> entries = dataSet.getEntries();
        float total = 0f;
        for (Entry entry : entries) {
            total += Math.abs(entry.getVal());
        }
        if (total == 0f) {
            return;
        }
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float ringWidth = drawHole ? radius * (1f - holeRadiusPercent / 100f) : radius;
        float r = drawHole ? radius - ringWidth / 2f : radius;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        mPaint.setStyle(drawHole ? Paint.Style.STROKE : Paint.Style.FILL);
        mPaint.setStrokeWidth(ringWidth);
        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = Math.abs(entries.get(i).getVal()) / total * 360f * mPhaseY;
            mPaint.setColor(dataSet.getColor(i));
            canvas.drawArc(oval, angle, sweep, !drawHole, mPaint);
            angle += sweep;
        }
        if (drawHole && !holeTransparent) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius - ringWidth, mPaint);
        }
    }
}
