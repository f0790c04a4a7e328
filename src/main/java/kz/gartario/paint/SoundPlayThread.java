/*
 * Background thread that, while playSound is set, keeps up to five copies of the hit sound playing
 * at half volume, replacing each one as it finishes. The flags are volatile so other threads can
 * toggle playback and end the loop. After finish, the loop exits and the thread stops and releases
 * every player.
 */
package kz.gartario.paint;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundPlayThread extends Thread {
	private Context context;
	private volatile boolean playSound = false;
	private final int bubbleSoundCount = 5;
	private MediaPlayer[] players = new MediaPlayer[bubbleSoundCount];
	private volatile boolean isFinished = false;

	public SoundPlayThread(Context context) {
		this.context = context;
	}

	public void startPlaySound() {
		playSound = true;
	}

	public void stopPlaySound() {
		playSound = false;
	}

	public void finish() {
		isFinished = true;
	}

	@Override
	public void run() {
		try {
			for (int i = 0; i < bubbleSoundCount; i++) {
				players[i] = MediaPlayer.create(context, R.raw.hit);
				players[i].setVolume(0.5f, 0.5f);
			}
			while (!isFinished) {
				if (playSound) {
					playBubbleSound();

				}
				// Polls the flags every 10 ms.
				sleep(10);
			}

			for (int i = 0; i < bubbleSoundCount; i++) {
				players[i].stop();
				players[i].release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void playBubbleSound() {
		int i = 0;
		try {
			do {
				// The flag is rechecked for each player, so stopPlaySound cuts a round short.
				if (playSound) {
					// Restart every player that has finished its sound
					if (!players[i].isPlaying()) {
						// A finished player is replaced by a fresh one rather than restarted; the
						// 50 ms sleep staggers the copies.
						players[i].stop();
						players[i].release();
						players[i] = MediaPlayer.create(context, R.raw.hit);
						players[i].setVolume(0.5f, 0.5f);
						players[i].start();
						sleep(50);
					}
				} else {
					break;
				}
			}
			while (++i < bubbleSoundCount);
		} catch (Exception ex) {
		}
	}

	private void stopBubbleSound() {
		try {
			for (int i = 0; i < bubbleSoundCount; i++) {
				players[i].stop();
			}
		} catch (Exception ex) {
		}
	}

}
