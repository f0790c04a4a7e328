/*
 * Parses a line-based text format into Path objects, and rescales paths from a 0 to 100 coordinate
 * space into pixels.
 */
package kz.gartario.paint;

import android.graphics.Color;
import android.graphics.PointF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ModelImageLoader {
	/**
	 * Uses the same parser as for files; where the stream comes from makes no difference.
	 */
	public static List<Path> loadDataFromInternet(InputStream inputStream) {
		return loadDataFromFile(inputStream);
	}

	public static List<Path> loadDataFromFile(InputStream inputStream) {
		List<Path> result = new ArrayList<Path>();

		String line;
		List<String> strData = new ArrayList<String>();
		// Reads the whole stream first; an IOException stops reading and keeps the lines read so
		// far.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
			while ((line = br.readLine()) != null) {
				strData.add(line.trim());
			}
		} catch (IOException e) {
		}

		int currentPosition = 0;
		// The format is the path count, then for each path its point count, a colour string for
		// Color.parseColor and a stroke size, then x and y on separate lines for each point. For
		// example 1, 2, #FF0000, 3, 10, 20, 30, 40 gives one red path from (10,20) to (30,40).
		// Short or non-numeric input throws.
		int pathsCount = Integer.parseInt(strData.get(currentPosition++));
		for (int i = 0; i < pathsCount; i++) {
			int pointsCount = Integer.parseInt(strData.get(currentPosition++));
			int color = Color.parseColor(strData.get(currentPosition++));
			int size = Integer.parseInt(strData.get(currentPosition++));
			Path path = new Path(new Path.Paint(color, size));
			for (int k = 0; k < pointsCount; k++) {
				path.addPoint(new PointF(Float.parseFloat(strData.get(currentPosition++)), Float.parseFloat(strData.get(currentPosition++))));
			}
			result.add(path);
		}

		return result;
	}

	public static List<Path> scale(List<Path> srcPaths, float width, float height) {
		List<Path> result = new ArrayList<Path>();

		// Both axes use width/100, and y is flipped to count from the bottom: with width 400 and
		// height 300, the point (50,10) maps to (200,260).
		float scale = width / 100.0f;
		for (Path path : srcPaths) {
			Path forScalePath = new Path();
			forScalePath.setPaint(new Path.Paint(path.getPaint().getColor(), path.getPaint().getWidth()));
			for (PointF point : path.getPoints()) {
				forScalePath.addPoint(new PointF(point.x * scale, height - point.y * scale));
			}
			result.add(forScalePath);
		}
		return result;
	}
}
