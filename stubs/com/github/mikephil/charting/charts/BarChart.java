// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.BarChart (library not served by any reachable
// registry): draws one bar an x value in its data set's colours, the left axis labels, the limit lines and the x labels,
// over the window that zoom and centerViewTo choose. It draws no bar shadows, borders or values and has no pinch zoom,
// so the setters for those change nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends Chart<BarData> {
    private static final int Y_LABELS = 6;
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private boolean drawGridBackground = true;
    private int gridBackgroundColor = 0xFFF0F0F0;
    private float scaleX = 1f;
    private float centerX = -1f;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxVisibleValueCount(int count) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setBorderColor(int color) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** Zooms in by scaleX horizontally (the other arguments, the vertical scale and the centre, are not used). */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        this.scaleX = Math.max(1f, this.scaleX * scaleX);
        invalidate();
    }

    /** Centres the visible window on this x index. */
    public void centerViewTo(int xIndex, float yVal, YAxis.AxisDependency axis) {
        centerX = xIndex;
        invalidate();
    }

    @Override
    protected void drawData(Canvas canvas) {
        List<String> xVals = mData.getXVals();
        int count = Math.max(1, xVals.size());
        int visible = Math.max(1, Math.round(count / scaleX));
        int first = centerX < 0 ? 0 : Math.round(centerX - visible / 2f);
        first = Math.max(0, Math.min(first, count - visible));

        float dataMax = 0f;
        float dataMin = 0f;
        for (BarDataSet set : mData.getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                dataMax = Math.max(dataMax, entry.getVal());
                dataMin = Math.min(dataMin, entry.getVal());
            }
        }
        float min = axisLeft.getAxisMin(dataMin);
        float max = axisLeft.getAxisMax(dataMax);
        if (max <= min) {
            max = min + 1f;
        }

        float textSize = mPaint.getTextSize();
        float labelWidth = 0f;
        if (axisLeft.isEnabled()) {
            for (int i = 0; i < Y_LABELS; i++) {
                labelWidth = Math.max(labelWidth, mPaint.measureText(axisLeft.getFormattedLabel(min + (max - min) * i / (Y_LABELS - 1))));
            }
        }
        float left = getPaddingLeft() + labelWidth + dp(6f);
        float right = getWidth() - getPaddingRight() - dp(6f);
        float top = getPaddingTop() + textSize;
        float bottom = getHeight() - getPaddingBottom() - textSize * 2f;
        float height = bottom - top;
        float barWidth = (right - left) / visible;

        if (drawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(gridBackgroundColor);
            canvas.drawRect(left, top, right, bottom, mPaint);
        }

        if (axisLeft.isEnabled()) {
            mPaint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i < Y_LABELS; i++) {
                float value = min + (max - min) * i / (Y_LABELS - 1);
                float y = bottom - height * i / (Y_LABELS - 1);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(axisLeft.getTextColor());
                canvas.drawText(axisLeft.getFormattedLabel(value), left - dp(4f), y + textSize / 3f, mPaint);
                if (axisLeft.isDrawGridLinesEnabled()) {
                    mPaint.setColor(axisLeft.getGridColor());
                    mPaint.setPathEffect(axisLeft.getGridDashPathEffect());
                    canvas.drawLine(left, y, right, y, mPaint);
                    mPaint.setPathEffect(null);
                }
            }
        }

        mPaint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : mData.getDataSets()) {
            List<BarEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry entry = entries.get(i);
                int slot = entry.getXIndex() - first;
                if (slot < 0 || slot >= visible) {
                    continue;
                }
                float value = Math.max(min, Math.min(max, entry.getVal() * mPhaseY));
                float x = left + slot * barWidth;
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(x + barWidth * 0.1f, bottom - height * (value - min) / (max - min),
                        x + barWidth * 0.9f, bottom, mPaint);
            }
        }

        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = bottom - height * (line.getLimit() - min) / (max - min);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(line.getLineWidth()) / 2f);
            mPaint.setColor(line.getLineColor());
            canvas.drawLine(left, y, right, y, mPaint);
            if (line.getLabel() != null) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(line.getTextColor());
                mPaint.setTextSize(dp(line.getTextSize()));
                mPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(line.getLabel(), right, y - dp(4f), mPaint);
                mPaint.setTextSize(textSize);
            }
        }

        if (xAxis.isEnabled()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(xAxis.getTextColor());
            mPaint.setTextAlign(Paint.Align.CENTER);
            float widest = mPaint.measureText("00");
            for (String label : xVals) {
                widest = Math.max(widest, mPaint.measureText(label));
            }
            int step = xAxis.getSpaceBetweenLabels() + 1;
            while (step * barWidth < widest * 1.5f) {
                step++;
            }
            for (int slot = 0; slot < visible && first + slot < xVals.size(); slot++) {
                if ((first + slot) % step == 0) {
                    canvas.drawText(xVals.get(first + slot), left + (slot + 0.5f) * barWidth, bottom + textSize * 1.4f, mPaint);
                }
            }
        }
    }
}
