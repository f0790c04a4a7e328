/*
 * Renders a ModelImageData into an offscreen bitmap and copies that bitmap to the screen on each
 * draw. prepareToDraw builds the bitmap at the layout params' size; until it has run, onDraw draws
 * nothing. Coordinates are percentages of the width, with y measured up from the bottom.
 */
package kz.gartario.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

public class ModelImageView extends View {
	private Bitmap bitmap;
	private Canvas canvas;

	private ModelImageData modelImageData;

	/**
	 * Set only after redraw finishes, so onDraw never reaches a bitmap that is null or half built.
	 */
	private boolean bgCanvasPrepared = false;
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint defaultPaint;

	public ModelImageData getModelImageData() {
		return modelImageData;
	}

	public void setModelImageData(ModelImageData modelImageData) {
		this.modelImageData = modelImageData;
	}

	public ModelImageView(Context context) {
		super(context);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		defaultPaint = new Paint();
		defaultPaint.setColor(Color.WHITE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}


	public void prepareToDraw() {
		if (modelImageData != null) {
		  // Uses layout params rather than the measured size, so it works before layout. The
		  // params' width and height must be positive pixel sizes for createBitmap.
		  redraw(getLayoutParams().width, getLayoutParams().height);
		}
	}
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		if (bgCanvasPrepared) {
			c.drawBitmap(bitmap, 0, 0, defaultPaint);
		}
	}

	private void redraw(int w, int h) {
		bgCanvasPrepared=false;
		// RGB_565 has no alpha, so the white fill below is the visible background.
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		canvas = new Canvas(bitmap);
		Paint backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.WHITE);
		backgroundPaint.setStyle(Paint.Style.FILL);
		canvas.drawPaint(backgroundPaint);

		// The stroke is 2.5% of the width, whatever Path.Paint's width says: a width of 400 gives
		// 10 px, or 30 px for white lines.
		int bigStrokeWidth = (int) (w * 2.5 / 100.0);
		// White lines act as an eraser and are drawn thicker
		int bigStrokeWidthForWhite = bigStrokeWidth * 3;

		float percentWidth = w / 100.0f;
		int color;
		int strokeWidth = 1;

		for (Path path : modelImageData.getData()) {
			int pointsCount = path.getPoints().size();
			// Paths with two or fewer points are skipped.
			if (pointsCount > 2) {
				PointF previousPoint = path.getPoints().get(0);
				float x1 = previousPoint.x * percentWidth;
				float y1 = h - previousPoint.y * percentWidth;
				for (int i = 1; i < pointsCount; i++) {
					PointF currentPoint = path.getPoints().get(i);

					float x2 = currentPoint.x * percentWidth;
					float y2 = h - currentPoint.y * percentWidth;

					color = path.getPaint().getColor();
					linePaint.setColor(color);
					// Compares the exact ARGB value, so only opaque white gets the wider stroke.
					if (color == Color.WHITE) {
						strokeWidth = bigStrokeWidthForWhite;
					} else {
						strokeWidth = bigStrokeWidth;
					}
					linePaint.setStrokeWidth(strokeWidth);
					canvas.drawLine(x1, y1, x2, y2, linePaint);
					x1 = x2;
					y1 = y2;
				}
			}
		}
		bgCanvasPrepared=true;
	}
}
