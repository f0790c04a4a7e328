/*
 * Runs one looping raw sound as a started service. onCreate builds the player, each start command
 * seeks to the stored position and plays, and onDestroy pauses, records the position, stops and
 * releases the player.
 */
package kz.gartario.paint;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class BackgroundSoundService extends Service {

    private int currentPos = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        player = MediaPlayer.create(this, R.raw.click2);
        player.setLooping(true); // Set looping
        player.setVolume(100,100);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onLowMemory() {
    }

    public IBinder onUnBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        player.pause();
        currentPos = player.getCurrentPosition();
        player.stop();
        player.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        player.seekTo(currentPos);
        player.start();
        // The system recreates the service if its process is killed.
        return START_STICKY;
    }

    private MediaPlayer player;
}
