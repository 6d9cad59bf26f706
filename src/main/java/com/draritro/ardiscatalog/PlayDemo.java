/*
 * Plays one audio source in a foreground service. onCreate creates the MediaPlayer and the focus
 * listener; each start command stores the path extra and requests audio focus. Only when focus is
 * granted does playDemo reset the player, set the source and prepare it asynchronously while a
 * Buffering notification is posted. onPrepared starts playback and reposts the notification as
 * Playing, and buffering updates refresh its progress. Completion, focus loss or a bad source call
 * stopSelf, after which onDestroy releases the player, abandons focus and removes the
 * notification.
 */
package com.draritro.ardiscatalog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

public class PlayDemo extends Service {

	MediaPlayer mp;
	AudioManager am;
	AudioManager.OnAudioFocusChangeListener afChangeListener;
	String path, sStatus;
	NotificationManager nm;
	int progress;

	/**
	 * Every sendNotif passes this id to startForeground, so each status replaces the one
	 * notification instead of adding another.
	 */
	final int NOTIFICATION_ID = 30309560;

	@Override
		public void onCreate() {

			super.onCreate();	

			am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			mp = new MediaPlayer();
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

			progress=0;

			afStartChangeListener();

	}


	/**
	 * A later start command replaces path and restarts playback from the beginning, since playDemo
	 * resets the player; START_NOT_STICKY keeps the system from restarting the service without an
	 * intent after killing it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {


		path = intent.getStringExtra("path");

		startPlayDemo();


		return Service.START_NOT_STICKY;
	}

	private void startPlayDemo() {

		int android_system_result = am.requestAudioFocus(afChangeListener,
		AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		// Without granted focus the service stops at once and nothing is played.
		if (android_system_result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

			playDemo();

			sStatus = "Buffering";
			sendNotif(sStatus);
			
		} else {
			
			stopSelf();
			
		}
		
	}

	private void playDemo() {

		// reset returns the player to its idle state, which setDataSource requires on every start
		// after the first.
		if (mp!= null) {

			mp.reset();
		}

		try {

			mp.setDataSource(path);
		} catch (SecurityException | IllegalArgumentException | IOException | IllegalStateException e) {
			// Nothing can be prepared, so the service stops instead of staying at Buffering.
			stopSelf();
			return;
		}

		mp.setOnBufferingUpdateListener(mpBufferUpdate);
		mp.setOnPreparedListener(mpOnPrepared);

		try {

			// prepareAsync returns immediately; playback begins in mpOnPrepared once the source is
			// ready.
			mp.prepareAsync();

		} catch (IllegalStateException e) {

		}

		mp.setOnCompletionListener(mpOnComplete);
		
	}
	
public void sendNotif(String status) {
	
		Intent i = new Intent(this, titleactivity.class);
		PendingIntent pI = PendingIntent.getActivity(
				this, 1, i, 0);

	nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	NotificationCompat.Builder builder;

	// Android O and later need a channel for the notification; creating one with an existing id
	// keeps that channel, so calling this on every status update still leaves a single channel.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		String channelId = "ardiscatalog";
		NotificationChannel channel = new NotificationChannel(
				channelId,
				"catalog",
				NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription("ardiscatalog channel description");
		channel.enableLights(false);
		channel.enableVibration(false);
		nm.createNotificationChannel(channel);

		builder = new NotificationCompat.Builder(this, "ardiscatalog");

		// Only the exact string Buffering gets the download icon; progress titles such as
		// Buffering42% from mpBufferUpdate fail equals and get the play icon.
		if (status.equals("Buffering")) {

			builder.setSmallIcon(android.R.drawable.stat_sys_download);

		} else {

			builder.setSmallIcon(android.R.drawable.ic_media_play);

		}


		builder.setContentTitle(status);
		builder.setContentIntent(pI);
		// progress is the latest buffering percent, shown out of a maximum of 100.
		builder.setProgress(100, progress, false);
		builder.setOngoing(true);
		Notification notification = builder.build();
		this.startForeground(NOTIFICATION_ID, notification);

	} else {

		builder = new NotificationCompat.Builder(this);

		if (status.equals("Buffering")) {

			builder.setSmallIcon(android.R.drawable.stat_sys_download);

		} else {

			builder.setSmallIcon(android.R.drawable.ic_media_play);

		}
		builder.setContentTitle(status);
		builder.setContentIntent(pI);
		builder.setProgress(100, progress, false);
		builder.setOngoing(true);
		Notification notification = builder.build();
		this.startForeground(NOTIFICATION_ID, notification);
	}

}


	public void afStartChangeListener() {

		afChangeListener = new AudioManager.OnAudioFocusChangeListener() { 

			public void onAudioFocusChange(int focusChange) {

				// Transient loss, ducking and permanent loss all stop the service, while regaining
				// focus does nothing.
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) { 

					stopSelf();

				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

					stopSelf();

				} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) { 


				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) { 

					stopSelf();

				}
			}
		};
	}

	public MediaPlayer.OnPreparedListener mpOnPrepared = new MediaPlayer.OnPreparedListener() {

		@Override
			public void onPrepared(MediaPlayer mp) {

				mp.start();

				sStatus = "Playing";
				sendNotif(sStatus);
		}
	};

	public MediaPlayer.OnBufferingUpdateListener mpBufferUpdate = new MediaPlayer.OnBufferingUpdateListener() {

     public void onBufferingUpdate(MediaPlayer mp,int percent) {

			progress=percent;

			// Percent values 0 and 100 only update progress; a value of 42, for example, reposts
			// the notification titled Buffering42%.
			if (percent>0&&percent<100) {

				sStatus = "Buffering"+percent+"%";
				sendNotif(sStatus);

			}


		}
	};



	public MediaPlayer.OnCompletionListener mpOnComplete = new MediaPlayer.OnCompletionListener() {

		@Override
			public void onCompletion(MediaPlayer mp) {
				stopSelf();

		}
	};

	@Override
		public IBinder onBind(Intent intent) {

			return null;
		}

	@Override
		public void onDestroy() {

			super.onDestroy();
			// Teardown releases the player, then gives up audio focus and removes the foreground
			// notification through stopForeground(true).
			mp.stop();
			mp.release();
			mp = null;

			if (afChangeListener != null) {
				am.abandonAudioFocus(afChangeListener);
			}




			stopForeground(true);



		}

}
