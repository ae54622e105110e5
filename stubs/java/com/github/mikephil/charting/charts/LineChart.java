// Replacement for the MPAndroidChart library, which no registry serves: only the members this
// app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * A line chart: each data set is drawn as a line across the x-axis labels, scaled from 0 to the
 * largest value of the data sets on the same axis, above a row of x labels.
 */
public class LineChart extends View {

    private static final int LABEL_COLOR = Color.GRAY;
    private static final float LABEL_TEXT_SP = 10f;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;

    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        labelPaint.setColor(LABEL_COLOR);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_TEXT_SP, getResources().getDisplayMetrics()));
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this view draws nothing, whereas MPAndroidChart draws a message saying
        // there is no chart data.
        if (data == null) return;

        int xCount = data.getXVals().size();
        for (LineDataSet set : data.getDataSets()) {
            for (Entry entry : set.getEntries()) {
                xCount = Math.max(xCount, entry.getXIndex() + 1);
            }
        }
        if (xCount == 0) return;

        float margin = 8 * density;
        float left = getPaddingLeft() + margin;
        float right = getWidth() - getPaddingRight() - margin;
        float labelHeight = labelPaint.getTextSize() + margin;
        float top = getPaddingTop() + margin;
        float bottom = getHeight() - getPaddingBottom() - labelHeight;
        float step = xCount > 1 ? (right - left) / (xCount - 1) : 0f;

        // Labels are spaced out so that neighbours do not overlap.
        float widest = 0f;
        for (String label : data.getXVals()) {
            widest = Math.max(widest, labelPaint.measureText(label));
        }
        int every = step > 0 ? Math.max((int) Math.ceil((widest + margin) / step), 1) : 1;
        for (int i = 0; i < data.getXVals().size(); i += every) {
            canvas.drawText(data.getXVals().get(i), left + i * step, getHeight() - getPaddingBottom() - margin / 2, labelPaint);
        }

        // Each axis is scaled from 0 to the largest value among the data sets that depend on it,
        // and nothing is drawn besides the lines and the x labels: no grid lines, y-axis labels,
        // legend or circles at the entries, all of which MPAndroidChart draws by default.
        float maxLeft = maxValue(YAxis.AxisDependency.LEFT);
        float maxRight = maxValue(YAxis.AxisDependency.RIGHT);
        for (LineDataSet set : data.getDataSets()) {
            float max = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? maxLeft : maxRight;
            float scale = max > 0f ? (bottom - top) / max : 0f;

            path.reset();
            boolean first = true;
            for (Entry entry : set.getEntries()) {
                float x = left + entry.getXIndex() * step;
                float y = bottom - entry.getVal() * scale;
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, linePaint);
        }
    }

    private float maxValue(YAxis.AxisDependency axis) {
        float max = 0f;
        for (LineDataSet set : data.getDataSets()) {
            if (set.getAxisDependency() != axis) continue;
            for (Entry entry : set.getEntries()) {
                max = Math.max(max, entry.getVal());
            }
        }
        return max;
    }
}
