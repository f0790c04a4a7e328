/*
 * Stores one stroke as an ordered list of points with its own Paint of colour and width. length
 * adds the straight-line distances between neighbouring points; fewer than two points give 0.
 */
package kz.gartario.paint;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class Path {
	private Paint paint;
	/**
	 * getPoints returns this list itself, so callers can change it.
	 */
	private List<PointF> points = new ArrayList<PointF>();

	public Path() {
	}

	public Path(Paint paint) {
		this.paint = paint;
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public List<PointF> getPoints() {
		return points;
	}

	public void addPoint(PointF point) {
		points.add(point);
	}

	public void clear() {
		points.clear();
	}

	public double length() {
		if (points.size() < 2) {
			return 0;
		}
		PointF pf0 = points.get(0);
		PointF pf1;
		double result = 0;
		for (int i = 1; i < points.size(); i++) {
			pf1 = points.get(i);
			// For example, the points (0,0), (3,4), (3,10) give 5 + 6 = 11.
			result += Math.sqrt((pf0.x - pf1.x) * (pf0.x - pf1.x) + (pf0.y - pf1.y) * (pf0.y - pf1.y));
			pf0 = pf1;
		}
		return result;
	}

	/**
	 * A plain colour and width holder, separate from android.graphics.Paint; the defaults are
	 * colour 0 and width 1.
	 */
	public static class Paint {
		private int color = 0;
		private int width = 1;

		public Paint() {
		}

		public Paint(int color, int width) {
			this.color = color;
			this.width = width;
		}

		public int getColor() {
			return color;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}
	}
}
