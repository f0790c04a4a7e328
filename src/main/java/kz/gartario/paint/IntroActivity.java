/*
 * Shows the intro screen. It creates the settings file before any view reads it, then wires four
 * controls: a start image that opens MainActivity, a rate button that opens the store listing, a
 * music button that toggles BackgroundSoundService, and a sound button that flips the stored sound
 * flag. Views are sized as percentages of the window width once the first layout pass has run.
 * Every click plays a short sound, but only while the stored flag equals SOUND_ON.
 */
package kz.gartario.paint;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

public class IntroActivity extends Activity {
	public static final String googlePlayId = "kz.gartario.paint";

	private LinearLayout mainLayout;
	private ImageView logoImageView;
	private ImageView startImageView;

	private ImageView rateMeButton;
	private ImageView musicButton;
	private ImageView soundButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		File settingsFile = new File(getFilesDir(), "settings.dat");
		// Must run before any loadProperty call below; a missing file is created with sound on.
		Settings.INSTANCE.init(settingsFile);

		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.intro);

		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);

		startImageView = (ImageView) findViewById(R.id.startImageView);
		startImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playClickSound();
				gotoMainActivity();
			}
		});
		logoImageView = (ImageView)findViewById(R.id.logoImageView);


		final View activityRootView = getWindow().getDecorView();

		// Size the views once the first layout pass gives the window its width
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
		  new ViewTreeObserver.OnGlobalLayoutListener() {
			  @Override
			  public void onGlobalLayout() {
				  // Removing the listener first makes setSize run only once, on the first layout
				  // pass, when the decor view has its real width.
				  activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				  setSize();
			  }
		  });
		rateMeButton = (ImageView) findViewById(R.id.rateMeButton);
		musicButton = (ImageView) findViewById(R.id.musicButton);
		soundButton = (ImageView) findViewById(R.id.soundButton);
		rateMeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playClickSound();
				// The market: scheme opens the store app; if no app handles it, the catch falls
				// back to the web page.
				Uri uri = Uri.parse("market://details?id=" + googlePlayId);
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_DOCUMENT with MULTIPLE_TASK opens the store in its own task, and NO_HISTORY
				// keeps it off the back stack once the user leaves it.
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=" + googlePlayId)));
				}
			}
		});

		musicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playClickSound();
				Intent music = new Intent(IntroActivity.this, BackgroundSoundService.class);
				// stopService tells whether the music was playing; if it wasn't, it starts.
				if (!stopService(music)) {
					startService(music);
				}
			}
		});

		// A null value, from a missing file or key, leaves the icon the layout set.
		String soundEnable = Settings.INSTANCE.loadProperty(Settings.SOUND_ENABLE_PROP);
		if (soundEnable != null) {
			if (soundEnable.equals(Settings.SOUND_ON)) {
				soundButton.setImageResource(R.drawable.sound_on);
			} else {
				soundButton.setImageResource(R.drawable.sound_off);
			}
		}
		// Mutes the system click so the only sound is playClickSound, which respects the stored
		// flag.
		soundButton.setSoundEffectsEnabled(false);
		soundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the flag fresh so the icon and the stored value stay in step; a null value
				// changes nothing.
				String soundEnable = Settings.INSTANCE.loadProperty(Settings.SOUND_ENABLE_PROP);
				if (soundEnable != null) {
					if (soundEnable.equals(Settings.SOUND_ON)) {
						soundButton.setImageResource(R.drawable.sound_off);
						Settings.INSTANCE.saveProperty(Settings.SOUND_ENABLE_PROP, Settings.SOUND_OFF);
					} else {
						soundButton.setImageResource(R.drawable.sound_on);
						Settings.INSTANCE.saveProperty(Settings.SOUND_ENABLE_PROP, Settings.SOUND_ON);
					}
				}
				// Because this runs after the save, the click is heard only when sound was just
				// turned on.
				playClickSound();
			}
		});
	}

	private void gotoMainActivity() {
		startActivity(new Intent(IntroActivity.this, MainActivity.class));
		// Finishing removes the intro from the back stack, so Back from MainActivity does not
		// return here.
		finish();
	}

	private void setSize() {
		View decorView = getWindow().getDecorView();
		int w = decorView.getWidth();

		// With a width of 1080, the logo is 810x810, the start image is 648x324, and each of the
		// three buttons is 162x162.
		logoImageView.getLayoutParams().width = (int) (w * 75 / 100.0f);
		logoImageView.getLayoutParams().height = logoImageView.getLayoutParams().width;
		startImageView.getLayoutParams().width = (int) (w * 60 / 100.0f);
		startImageView.getLayoutParams().height = (int) (w * 30 / 100.0f);

		rateMeButton.getLayoutParams().width = (int) (w * 15 / 100.0f);
		rateMeButton.getLayoutParams().height = rateMeButton.getLayoutParams().width;
		musicButton.getLayoutParams().width = (int) (w * 15 / 100.0f);
		musicButton.getLayoutParams().height = musicButton.getLayoutParams().width;
		soundButton.getLayoutParams().width = (int) (w * 15 / 100.0f);
		soundButton.getLayoutParams().height = soundButton.getLayoutParams().width;
		// The params were changed in place, so the new sizes need one more layout pass.
		mainLayout.requestLayout();
	}

	/**
	 * Plays click2 once when the sound is on. The player is released when it completes.
	 */
	private void playClickSound() {
		if (Settings.SOUND_ON.equals(Settings.INSTANCE.loadProperty(Settings.SOUND_ENABLE_PROP))) {
			// A new player is created for each click, so clicks can overlap; each player frees
			// itself on completion.
			MediaPlayer player = MediaPlayer.create(this, R.raw.click2);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied on each resume so the screen is fullscreen whenever it comes back to the front.
		ViewUtils.hideSystemUI(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
