/*
 * Keeps settings in a Java properties file through one shared instance. init must be called with
 * the file before loadProperty or saveProperty. Each call reopens the file, so nothing is cached
 * in memory. Errors are swallowed: a failed load returns null and a failed save is ignored.
 */
package kz.gartario.paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

public class Settings {
	public static final String SOUND_ENABLE_PROP = "SOUND_ENABLE_PROP";
	public static final String SOUND_ON = "SOUND_ON";
	public static final String SOUND_OFF = "SOUND_OFF";

	public static final Settings INSTANCE = new Settings();
	private File settingsFile;

	public void init(File file) {
		settingsFile = file;
		// Only a new file gets the default of sound on; an existing file is left as it is.
		if (!settingsFile.exists()) {
			try {
				settingsFile.createNewFile();
				Properties p = new Properties();
				p.setProperty(SOUND_ENABLE_PROP, SOUND_ON);
				try (FileOutputStream out = new FileOutputStream(settingsFile)) {
					p.store(out, "no comments");
				}
			} catch (Exception ex) {
			}
		}
	}

	public String loadProperty(String key) {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(settingsFile)) {
			p.load(in);
			return p.getProperty(key);
		} catch (Exception ex) {
		}
		return null;
	}

	public void saveProperty(String key, String value) {
		// Loads the whole file first so that other keys survive the rewrite.
		Properties p = new Properties();
		try {
			try (FileInputStream in = new FileInputStream(settingsFile)) {
				p.load(in);
			}
			p.setProperty(key, value);
			try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(settingsFile))) {
				p.store(out, "no comments");
			}
		} catch (Exception ex2) {
		}
	}
}
