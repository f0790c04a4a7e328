/*
 * Holds one eagerly created instance with no state; the private constructor allows no other
 * instances.
 */
package kz.gartario.paint;

public class vc {
	private static vc ourInstance = new vc();
	public static vc getInstance() {
		return ourInstance;
	}
	private vc() {
	}
}
