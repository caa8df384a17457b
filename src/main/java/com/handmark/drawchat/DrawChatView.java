/*
 * Keeps the stroke list, the stroke in progress, the caption text and the background state, and
 * onDraw and getBitmap both render them through drawPicture. A touch either extends currentPath,
 * which moves into pathHistory with its own Paint when the finger lifts, or shifts the
 * background's pan offset when panning is on. The background is decoded from a uri or a file path
 * with a power-of-two sample size. A matrix then centres, rotates, scales and pans it. Caption
 * text arrives through the two TextWatcher fields, and meme mode stops touch handling while
 * captions are edited.
 */
package com.handmark.drawchat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Drawing surface of DrawChat: finger strokes (colour and width per stroke, transparent erases)
 * over an optional background picture that can be rotated and panned, plus meme captions at the
 * top and bottom.
 */
public class DrawChatView extends View {
	private static final String TAG = "DrawChatView";
	/**
	 * Each side of a decoded background should come out at or under this many pixels; the sampling
	 * loop in setRequestedBackground enforces it.
	 */
	private static final int MAX_BACKGROUND_SIZE = 1024;

	/**
	 * A finished stroke with the paint it was drawn with.
	 */
	static class Stroke {
		final Path path;
		final Paint paint;

		Stroke(Path path, Paint paint) {
			this.path = path;
			this.paint = paint;
		}
	}

	/**
	 * Holds the stroke in progress. On finger up it is handed to pathHistory and replaced by a new
	 * Path, so it is never shared with a stored stroke.
	 */
	public Path currentPath = new Path();
	public List<Stroke> pathHistory = new ArrayList<>();
	public String textTop = "";
	public String textBottom = "";

	private int color = Color.RED;
	private float strokeWidth = 16.0f;
	private boolean panMode;
	private boolean memeMode;
	private Bitmap background;
	private boolean fitToView;
	private int rotation;
	/**
	 * Offset in view pixels added to the background's centre; only drags in pan mode change it,
	 * and loading or clearing the background resets it.
	 */
	private float panX, panY;
	private float lastX, lastY;
	private final Paint memePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint memeStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

	public final TextWatcher topTextWatcher = new CaptionWatcher(true);
	public final TextWatcher bottomTextWatcher = new CaptionWatcher(false);

	public DrawChatView(Context context) {
		super(context);
		init();
	}

	public DrawChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		// clearing strokes (eraser) needs an offscreen layer
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		memePaint.setColor(Color.WHITE);
		memePaint.setTypeface(Typeface.DEFAULT_BOLD);
		memePaint.setTextAlign(Paint.Align.CENTER);
		memeStroke.set(memePaint);
		memeStroke.setColor(Color.BLACK);
		memeStroke.setStyle(Paint.Style.STROKE);
	}

	public void color(int color) {
		this.color = color;
	}

	public void stroke(float width) {
		strokeWidth = width;
	}

	public void canPan(boolean pan) {
		panMode = pan;
	}

	public void setMemeMode(boolean meme) {
		memeMode = meme;
		invalidate();
	}

	/**
	 * Scrolls so that the caption being edited (top or bottom) is in the middle of the view.
	 */
	public void center(boolean top) {
		// Example: a 1200 px tall view scrolls by 600 for the bottom caption and by 0 for the top
		// one. onTouchEvent adds the scroll back, so strokes still land under the finger.
		scrollTo(0, top ? 0 : getHeight() / 2);
	}

	/**
	 * Undoes center().
	 */
	public void reset() {
		scrollTo(0, 0);
	}

	public void rotate() {
		// Steps through 0, 90, 180 and 270, then wraps to 0; drawPicture swaps the bitmap's width
		// and height at 90 and 270.
		rotation = (rotation + 90) % 360;
		invalidate();
	}

	/**
	 * Removes the last stroke.
	 */
	public void back() {
		// An unfinished stroke is dropped first. The newest finished stroke is removed only when
		// none is in progress, and an empty history is left as it is.
		if (!currentPath.isEmpty()) {
			currentPath.reset();
		} else if (pathHistory.size() > 0) {
			pathHistory.remove(pathHistory.size() - 1);
		}
		invalidate();
	}

	/**
	 * Clears strokes, captions and the background.
	 */
	public void startOver() {
		currentPath.reset();
		pathHistory.clear();
		textTop = "";
		textBottom = "";
		background = null;
		rotation = 0;
		panX = panY = 0;
		invalidate();
	}

	/**
	 * Loads a picture (a content/file uri or a plain path) as the background. fitToView scales it
	 * to fill the view; otherwise it is only shrunk when larger than the view.
	 */
	public void setRequestedBackground(String source, boolean fitToView) {
		this.fitToView = fitToView;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// The first pass reads only the size into outWidth and outHeight; no pixels are
			// decoded.
			decode(source, opts);
			opts.inSampleSize = 1;
			// Doubles the sample size until both sides fit. A 3000x2000 picture goes 1, 2, 4 and
			// decodes at about 750x500.
			while (opts.outWidth / opts.inSampleSize > MAX_BACKGROUND_SIZE || opts.outHeight / opts.inSampleSize > MAX_BACKGROUND_SIZE) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			// If either pass throws, the old background stays. A second pass that returns null
			// clears it.
			background = decode(source, opts);
		} catch (Exception e) {
			Log.e(TAG, "Error reading background " + source, e);
		}
		// Rotation and pan are reset even when loading failed.
		rotation = 0;
		panX = panY = 0;
		invalidate();
	}

	private Bitmap decode(String source, BitmapFactory.Options opts) throws Exception {
		// Anything with a scheme goes through the content resolver, and any other string is read
		// as a file path. Each call opens its own stream, so the bounds pass and the pixel pass
		// each read the source.
		if (source.contains("://")) {
			InputStream in = getContext().getContentResolver().openInputStream(Uri.parse(source));
			try {
				return BitmapFactory.decodeStream(in, null, opts);
			} finally {
				if (in != null) in.close();
			}
		}
		return BitmapFactory.decodeFile(source, opts);
	}

	/**
	 * Renders the picture at the view's size; with opaque true the empty parts become white (for
	 * JPEG). Null when the view has no size yet.
	 */
	public Bitmap getBitmap(boolean opaque) {
		if (getWidth() == 0 || getHeight() == 0) return null;
		// Without opaque, every area that no background or stroke covers stays transparent in this
		// ARGB_8888 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (opaque) canvas.drawColor(Color.WHITE);
		drawPicture(canvas);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawPicture(canvas);
	}

	private void drawPicture(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		if (background != null) {
			// After a quarter turn the bitmap's sides swap on screen, so the fit is computed on
			// the turned size.
			boolean sideways = rotation % 180 != 0;
			float bw = sideways ? background.getHeight() : background.getWidth();
			float bh = sideways ? background.getWidth() : background.getHeight();
			float scale = Math.min(w / bw, h / bh);
			// Example: an 800x600 picture at 90 degrees in a 1080x1920 view gives min(1080/600,
			// 1920/800) = 1.8. Without fitToView that is capped at 1, so the picture is only ever
			// shrunk.
			if (!fitToView) scale = Math.min(scale, 1f);
			Matrix matrix = new Matrix();
			// The order matters. Moving the bitmap's centre to the origin makes rotating and
			// scaling happen about the centre, and the last step places it at the view centre plus
			// the pan offset.
			matrix.postTranslate(-background.getWidth() / 2f, -background.getHeight() / 2f);
			matrix.postRotate(rotation);
			matrix.postScale(scale, scale);
			matrix.postTranslate(w / 2f + panX, h / 2f + panY);
			canvas.drawBitmap(background, matrix, null);
		}
		// strokes go on their own layer so the eraser only clears strokes
		int layer = canvas.saveLayer(new RectF(0, 0, w, h), null);
		for (Stroke stroke : pathHistory) {
			canvas.drawPath(stroke.path, stroke.paint);
		}
		// The stroke in progress gets a fresh paint from the current colour and width on every
		// draw. Finished strokes keep the paint made when they ended.
		if (!currentPath.isEmpty()) canvas.drawPath(currentPath, newPaint());
		canvas.restoreToCount(layer);
		drawCaption(canvas, textTop, true);
		drawCaption(canvas, textBottom, false);
	}

	private void drawCaption(Canvas canvas, String text, boolean top) {
		if (text == null || text.isEmpty()) return;
		// Text size is a tenth of the view height. At 1000 px the size is 100, the outline is
		// about 8.3 px wide, the top baseline is at 110 and the bottom baseline at 960.
		float size = getHeight() / 10f;
		memePaint.setTextSize(size);
		memeStroke.setTextSize(size);
		memeStroke.setStrokeWidth(size / 12f);
		String caption = text.toUpperCase();
		float y = top ? size * 1.1f : getHeight() - size * 0.4f;
		// The black outline is drawn first and the white fill over it, so only an edge of black
		// shows around the letters.
		canvas.drawText(caption, getWidth() / 2f, y, memeStroke);
		canvas.drawText(caption, getWidth() / 2f, y, memePaint);
	}

	private Paint newPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(color);
		// A fully transparent colour turns the stroke into an eraser. It clears pixels on the
		// stroke layer only, so the background underneath shows through.
		if (Color.alpha(color) == 0) paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		return paint;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves touches unhandled while captions are being edited.
		if (memeMode) return false;
		// The scroll offset is added so that a stroke drawn while center() has scrolled the view
		// is stored in content coordinates.
		float x = event.getX(), y = event.getY() + getScrollY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = x;
				lastY = y;
				if (!panMode) {
					currentPath.reset();
					currentPath.moveTo(x, y);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (panMode) {
					// Pan follows the finger's movement since the last event; the path is
					// untouched in this mode.
					panX += x - lastX;
					panY += y - lastY;
				} else {
					// The previous point serves as the control point and the midpoint to the new
					// point as the end, which smooths the line between touch samples.
					currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				}
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_UP:
				if (!panMode) {
					currentPath.lineTo(x, y);
					// The Paint is built at this moment, fixing the stroke's colour and width. The
					// new Path stops the next ACTION_DOWN reset from wiping this stroke.
					pathHistory.add(new Stroke(currentPath, newPaint()));
					currentPath = new Path();
				}
				break;
			default:
				// Other actions, such as cancel, are not consumed and cause no redraw. A cancelled
				// stroke stays in currentPath until back() or the next touch resets it.
				return false;
		}
		invalidate();
		return true;
	}

	private class CaptionWatcher implements TextWatcher {
		private final boolean top;

		CaptionWatcher(boolean top) {
			this.top = top;
		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void afterTextChanged(Editable s) {
			// Each edit copies the whole text into the public field and redraws.
			if (top) textTop = s.toString();
			else textBottom = s.toString();
			invalidate();
		}
	}
}
