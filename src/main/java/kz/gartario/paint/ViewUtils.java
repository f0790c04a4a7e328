/*
 * Sets the fullscreen window flag on the given activity, hiding the status bar.
 */
package kz.gartario.paint;

import android.app.Activity;
import android.view.WindowManager;

public class ViewUtils {
	public static void hideSystemUI(Activity activity) {
		activity.getWindow().setFlags(
		  WindowManager.LayoutParams.FLAG_FULLSCREEN,
		  WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
