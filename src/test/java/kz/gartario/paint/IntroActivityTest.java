/*
 * Robolectric tests of the intro screen: widget sizes from window width, the stored sound switch,
 * click sounds, the music service, the rate-me link and Start. Every MediaPlayer created is
 * recorded in players by a create listener. clicks counts the ones made for the click2 sound, one
 * per click played. Settings.INSTANCE is read back directly to check what each tap stored.
 */
package kz.gartario.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void recordPlayers() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@Test
	public void launcherOpensIntroSizedFromWindowWidthWithSoundOn() throws Exception {
		// Device.launch resolves the package's launcher intent and also gives every raw sound a
		// duration, which lets completions happen later in tests.
		Activity intro = Device.launch();

		assertTrue(intro instanceof IntroActivity);
		int w = intro.getWindow().getDecorView().getWidth();
		// On a 320-pixel window the logo is 240 wide, Start is 192 by 96, and the three small
		// buttons are 48 wide.
		assertEquals((int) (w * 75 / 100.0f), intro.findViewById(R.id.logoImageView).getWidth());
		View start = intro.findViewById(R.id.startImageView);
		assertEquals((int) (w * 60 / 100.0f), start.getWidth());
		assertEquals((int) (w * 30 / 100.0f), start.getHeight());
		for (int id : new int[] {R.id.rateMeButton, R.id.musicButton, R.id.soundButton}) {
			assertEquals((int) (w * 15 / 100.0f), intro.findViewById(id).getWidth());
		}
		// A first launch stores SOUND_ON.
		assertEquals(Settings.SOUND_ON, Settings.INSTANCE.loadProperty(Settings.SOUND_ENABLE_PROP));
	}

	@Test
	public void soundSwitchStoresValueAndNextStartShowsIt() throws Exception {
		// The value set here must survive into a second launch, which shows the off icon and turns
		// sound back on when tapped.
		Device.launch().findViewById(R.id.soundButton).performClick();

		assertEquals(Settings.SOUND_OFF, Settings.INSTANCE.loadProperty(Settings.SOUND_ENABLE_PROP));
		ImageView sound = Device.launch().findViewById(R.id.soundButton);
		assertEquals(R.drawable.sound_off, icon(sound));
		sound.performClick();
		assertEquals(R.drawable.sound_on, icon(sound));
		assertEquals(Settings.SOUND_ON, Settings.INSTANCE.loadProperty(Settings.SOUND_ENABLE_PROP));
	}

	@Test
	public void soundSwitchChangesNothingWhenNoValueIsStored() throws Exception {
		// An empty settings.dat exists before launch, so no sound value is stored. A tap then
		// keeps the on icon, stores nothing and leaves the file at zero bytes.
		File settings = new File(app.getFilesDir(), "settings.dat");
		settings.getParentFile().mkdirs();
		settings.createNewFile();

		ImageView sound = Device.launch().findViewById(R.id.soundButton);
		sound.performClick();

		assertEquals(R.drawable.sound_on, icon(sound));
		assertNull(Settings.INSTANCE.loadProperty(Settings.SOUND_ENABLE_PROP));
		assertEquals(0, settings.length());
	}

	@Test
	public void clickSoundPlaysOnlyWhileSoundIsOn() throws Exception {
		View sound = Device.launch().findViewById(R.id.soundButton);

		// The first tap turns sound off and plays no click. The second turns it on and plays
		// exactly one.
		sound.performClick(); // turned off: no click
		assertEquals(0, clicks());
		sound.performClick(); // turned on: one click
		assertEquals(1, clicks());
		ShadowMediaPlayer click = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, click.getState());
		// A second of looper time runs past the click's length, so the player ends by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, click.getState());
	}

	@Test
	public void musicButtonStartsThenStopsTheService() throws Exception {
		View music = Device.launch().findViewById(R.id.musicButton);
		Intent service = new Intent(app, BackgroundSoundService.class);

		music.performClick();
		// One tap starts the service and the next stops it. The service is started only once, and
		// each tap plays a click.
		assertEquals(service.getComponent(), shadowOf(app).peekNextStartedService().getComponent());
		music.performClick();
		assertEquals(service.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
		assertEquals(1, shadowOf(app).getAllStartedServices().size());
		assertEquals(2, clicks());
	}

	@Test
	public void serviceLoopsClickUntilDestroyed() throws Exception {
		// Without a launch, the raw sounds' durations must be set here before the service plays.
		Device.knowMedia();
		ServiceController<BackgroundSoundService> service =
				Robolectric.buildService(BackgroundSoundService.class).create().startCommand(0, 1);
		ShadowMediaPlayer player = players.get(0);

		assertEquals(R.raw.click2, player.getSourceResId());
		assertTrue(player.isReallyPlaying());
		service.destroy();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void rateMeOpensTheMarketOrElseTheWebStore() throws Exception {
		Activity intro = Device.launch();
		View rate = intro.findViewById(R.id.rateMeButton);

		// By default Robolectric lets any intent start, so the first tap opens the market URI.
		rate.performClick();
		assertEquals(Uri.parse("market://details?id=kz.gartario.paint"), shadowOf(intro).getNextStartedActivity().getData());

		Uri web = Uri.parse("http://play.google.com/store/apps/details?id=kz.gartario.paint");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// With checkActivities on, an intent that nothing resolves throws
		// ActivityNotFoundException. So the market URI fails, and the tap falls back to the web
		// store address, which a registered browser entry resolves.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		shadowOf(app).checkActivities(true);
		rate.performClick();
		assertEquals(web, shadowOf(intro).getNextStartedActivity().getData());
	}

	@Test
	public void startOpensDrawingScreenAndFinishesIntro() throws Exception {
		Activity intro = Device.launch();

		intro.findViewById(R.id.startImageView).performClick();

		assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		// Start also finishes the intro, so Back does not return to it.
		assertTrue(intro.isFinishing());
	}

	private int clicks() {
		return (int) players.stream().filter(p -> p.getSourceResId() == R.raw.click2).count();
	}

	private static int icon(ImageView view) {
		// The resource id the shown drawable was created from tells which icon is on screen.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
