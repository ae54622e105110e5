package com.dorroria.couplete.util.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText drawn like letter paper: a line under each text line, down to the bottom of the view.
 */
public class LinedEditText extends EditText {

	private final Rect mRect = new Rect();
	private final Paint mPaint = new Paint();

	public LinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xFF77DED4);
	}

	public void setLineColor(int argb) {
		mPaint.setColor(argb);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int lineHeight = getLineHeight();
		// Enough lines for the text, or to fill the view when the text is shorter.
		int count = Math.max(getLineCount(), lineHeight > 0 ? getHeight() / lineHeight : 0);
		int baseline = getLineBounds(0, mRect);
		for (int i = 0; i < count; i++) {
			canvas.drawLine(mRect.left, baseline + 1, mRect.right, baseline + 1, mPaint);
			baseline += lineHeight;
		}
		super.onDraw(canvas);
	}
}
