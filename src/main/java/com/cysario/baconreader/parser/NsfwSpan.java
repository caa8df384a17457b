/*
 * Draws its text in the theme's NSFW colour inside a rounded 1dp outline, as a replacement span
 * whose width is the text width plus a margin on each side.
 */
package com.cysario.baconreader.parser;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import com.cysario.baconreader.R;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

public class NsfwSpan extends ReplacementSpan {
	
	private final int margin;
	private final float radius;
	private final Paint bgPaint = new Paint();
	/**
	 * Set by getSize and read by draw, so draw uses the width from the latest measurement.
	 */
	private int width;
	
	public NsfwSpan() {
		bgPaint.setStyle(Paint.Style.STROKE);
		bgPaint.setColor(ThemeHelper.getData(R.attr.nsfwColor));
		bgPaint.setStrokeWidth(Utils.dpToPx(1));
		bgPaint.setAntiAlias(true);
		
		radius = Utils.dpToPx(2);
		margin = Utils.spToPx(4);
	}
	
	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		width = (int) (paint.measureText(text, start, end) + margin * 2);
		return width;
	}
	
	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		// The outline starts 1dp in from x and a tenth of the line height plus 1dp down, and ends
		// 1dp above the line bottom.
		RectF box = new RectF(
				x + Utils.dpToPx(1),
				top + (bottom - top) * 0.1f + Utils.dpToPx(1),
				x + width,
				bottom - Utils.dpToPx(1));
		
		canvas.drawRoundRect(box, radius, radius, bgPaint);
		// Changes the colour of the caller's Paint before the text is drawn.
		paint.setColor(ThemeHelper.getData(R.attr.nsfwColor));
		canvas.drawText(text, start, end, x + margin, y, paint);
	}
}
