package kz.gartario.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
	@Test
	public void launcherOpensIntroSizedFromWindowWidthWithSoundOn() throws Exception {
		Activity intro = Device.launch();

		assertTrue(intro instanceof IntroActivity);
		int w = intro.getWindow().getDecorView().getWidth();
		assertEquals((int) (w * 75 / 100.0f), intro.findViewById(R.id.logoImageView).getWidth());
		View start = intro.findViewById(R.id.startImageView);
		assertEquals((int) (w * 60 / 100.0f), start.getWidth());
		assertEquals((int) (w * 30 / 100.0f), start.getHeight());
		for (int id : new int[] {R.id.rateMeButton, R.id.musicButton, R.id.soundButton}) {
			assertEquals((int) (w * 15 / 100.0f), intro.findViewById(id).getWidth());
		}
		assertEquals(Settings.SOUND_ON, Settings.INSTANCE.loadProperty(Settings.SOUND_ENABLE_PROP));
	}
}
