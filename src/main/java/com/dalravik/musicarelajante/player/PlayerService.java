/*
 * Plays songs in a started service that owns one static MediaPlayer and a static current index
 * shared with Player. Songs are maps with "songTitle" and "songPath" taken from Player.songList.
 * Each onStartCommand rewraps Player's static views in weak references and makes this service
 * their click and seek-bar listener. All playback controls are handled here: play/pause, 5 second
 * seeks, next and previous with wrap-around, and mutually exclusive repeat and shuffle, which
 * decide what onCompletion plays. playSong resets and prepares the player, then updates title,
 * image search, play icon and the 100 ms progress loop. A notification that opens Player is posted
 * when a new song starts and when Player goes away during playback.
 */
package com.dalravik.musicarelajante.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalravik.musicarelajante.R;
import com.dalravik.musicarelajante.c.ProgressListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class PlayerService extends Service implements
        MediaPlayer.OnCompletionListener,
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        ProgressListener {
    /**
     * Static so Player.onDestroy can check isPlaying; created in onCreate and released in
     * onDestroy.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * -1 means no song loaded. Play/pause ignores clicks then, and onDestroy sets it back to -1.
     */
    public static int currentIndex = -1;
    /**
     * Set to this in onCreate so Player can reach onProgress without a binding.
     */
    public static ProgressListener activeService;	
    /**
     * Weak so the service does not keep a destroyed Player's views alive; get() can return null
     * once they are collected.
     */
    private WeakReference<ImageButton> repeatButtonRef;
    private WeakReference<ImageButton> shuffleButtonRef;
    private WeakReference<ImageView> playButtonRef;
    private WeakReference<ImageView> forwardButtonRef;
    private WeakReference<ImageView> backwardButtonRef;
    private WeakReference<ImageView> nextButtonRef;
    private WeakReference<ImageView> previousButtonRef;
    private WeakReference<SeekBar> progressRef;
    private WeakReference<TextView> titleRef, currentTimeRef, totalTimeRef;
    private WeakReference<WebView> webViewRef;

    private TimeHelper timeHelper;

    private NotificationManager notificationManager;

    /**
     * Created with the service on the main thread, so progressUpdater runs there and may touch the
     * views.
     */
    private Handler handler = new Handler();

    // 5 seconds
    private int seekForwardMs = 5000;
    // 5 seconds
    private int seekBackMs = 5000;

    // Shuffle button
    private boolean shuffleOn = false;

    // Repeat button
    private boolean repeatOn = false;

    // Songs list
    private ArrayList<HashMap<String, String>> songs = new ArrayList<HashMap<String, String>>();


    /**
     * Makes references to all the views required to control playback.
     */
    private void bindViews() {

        // Rewrapped on every start so the references follow the views of the most recently created
        // Player.
        titleRef = new WeakReference<TextView>(Player.songTitleText);
        currentTimeRef = new WeakReference<TextView>(Player.currentTimeText);
        totalTimeRef = new WeakReference<TextView>(Player.totalTimeText);
        webViewRef = new WeakReference<WebView>(Player.webView);

        playButtonRef = new WeakReference<ImageView>(Player.playImageView);
        forwardButtonRef = new WeakReference<ImageView>(Player.forwardImageView);
        backwardButtonRef = new WeakReference<ImageView>(Player.backwardImageView);
        nextButtonRef = new WeakReference<ImageView>(Player.nextImageView);
        previousButtonRef = new WeakReference<ImageView>(Player.previousImageView);
        repeatButtonRef = new WeakReference<ImageButton>(Player.repeatButton);
        shuffleButtonRef = new WeakReference<ImageButton>(Player.shuffleButton);
        // The null checks cover a start before Player has filled its static fields.
        if (playButtonRef.get() != null) {
            playButtonRef.get().setOnClickListener(this);
        }
        if (forwardButtonRef.get() != null) {
            forwardButtonRef.get().setOnClickListener(this);
        }
        if (backwardButtonRef.get() != null) {
            backwardButtonRef.get().setOnClickListener(this);
        }
        if (nextButtonRef.get() != null) {
            nextButtonRef.get().setOnClickListener(this);
        }
        if (previousButtonRef.get() != null) {
            previousButtonRef.get().setOnClickListener(this);
        }
        if (repeatButtonRef.get() != null) {
            repeatButtonRef.get().setOnClickListener(this);
        }
        if (shuffleButtonRef.get() != null) {
            shuffleButtonRef.get().setOnClickListener(this);
        }
        progressRef = new WeakReference<SeekBar>(Player.progressBar);
        if (progressRef.get() != null) {
            progressRef.get().setOnSeekBarChangeListener(this);
        }


    }

    /**
     * Begin progress updates in the UI.
     */
    public void startProgressUpdates() {
        // The runnable reposts itself each run, so one call keeps the loop going until
        // removeCallbacks stops it.
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Muestra la notificación de la canción indicada.
     */
    @Override
    public void onProgress(int songIndex) {
        // ProgressListener hook used by Player.onDestroy while music keeps playing.
        showNotification(songIndex);
    }

    /**
     * Reproduce la canción indicada.
     *
     * @param index
     */
    public void playSong(int index) {

        try {
            // reset puts the player back to idle so setDataSource accepts a new source; prepare
            // blocks until the source is ready, and only then can start run.
            mediaPlayer.reset();
            Log.e("reproduciendo", songs.get(index).get("songPath"));
            mediaPlayer.setDataSource(songs.get(index).get("songPath"));
            mediaPlayer.prepare();
            mediaPlayer.start();

            String currentTitle = songs.get(index).get("songTitle");
            if (titleRef.get() != null)
                titleRef.get().setText(currentTitle);

            if (webViewRef.get() != null)
                webViewRef.get().loadUrl("https://www.google.com/search?q=" + Uri.encode(currentTitle) + "&source=lnms&tbm=isch");

            // Changing Button Image to pause image
            if (playButtonRef.get() != null)
                playButtonRef.get().setImageResource(R.drawable.ic_media_pause);

            // set Progress bar values
            if (progressRef.get() != null) {
                // The bar runs 0 to 100 because progress is written as a percentage by
                // TimeHelper.positionToPercent.
                progressRef.get().setProgress(0);
                progressRef.get().setMax(100);
            }

            // Updating progress bar
            startProgressUpdates();


        } catch (IllegalArgumentException e) {
            // A failed source only logs; the title, icon and progress loop keep the previous
            // song's state.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Muestra una notificación al usuario avisando de que la música sigue sonando.
     * @param songIndex Indicador de cancion en reproduccion.
     */
    public void showNotification(int songIndex){

	        // The content intent reopens Player. setOngoing and the FLAG_ONGOING_EVENT flag keep
	        // the notification from being swiped away; Player cancels it by the same id.
	        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            long when = System.currentTimeMillis();
            Context context = getApplicationContext();
            CharSequence contentTitle = songs.get(songIndex).get("songTitle");
            CharSequence contentText = contentTitle;
            Intent notificationIntent = new Intent(this, Player.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);


            Notification.Builder n = new Notification.Builder(this);
            n.setAutoCancel(false);
            n.setTicker("Audio");
            n.setContentTitle(contentTitle);
            n.setContentText(contentText);
            n.setSmallIcon(R.drawable.ic_media_play);
            n.setContentIntent(contentIntent);
            n.setOngoing(true);
            n.setNumber(100);
            
            Notification notification = n.getNotification();
            // Assigning replaces the flags the builder set with this one flag.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(14566, notification);

    }


    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; Player talks to the service only through startService and the
        // static fields.
        return null;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Play toggles between pause and resume and swaps the icon to match the new state.
            case R.id.btn_play_imageview:
                // Check a song is loaded
                if (currentIndex != -1) {


                    if (mediaPlayer.isPlaying()) {
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                            // Changing button image to play button
                            playButtonRef.get().setImageResource(R.drawable.ic_media_play);
                            Log.d("Player Service", "Pause");
                        }
                    } else {
                        // Resume song
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                            // Changing button image to pause button
                            playButtonRef.get().setImageResource(R.drawable.ic_media_pause);
                            Log.d("Player Service", "Play");
                        }
                    }


                }
                break;

            // Clamped to the end: at 58000 ms of a 60000 ms song, 63000 would pass the end, so it
            // seeks to 60000.
            case R.id.btn_forward_imageview:
                // get current song position
                int currentPosition = mediaPlayer.getCurrentPosition();
                // check if seekForward time is lesser than song duration
                if (currentPosition + seekForwardMs <= mediaPlayer.getDuration()) {
                    // forward song
                    mediaPlayer.seekTo(currentPosition + seekForwardMs);
                } else {
                    // forward to end position
                    mediaPlayer.seekTo(mediaPlayer.getDuration());
                }
                break;
            // Clamped to the start: at 3000 ms, 3000 - 5000 is negative, so it seeks to 0.
            case R.id.btn_backward_imagview:
                // get current song position
                int rewdPosition = mediaPlayer.getCurrentPosition();
                // check if seekBackward time is greater than 0 sec
                if (rewdPosition - seekBackMs >= 0) {
                    // rewind song
                    mediaPlayer.seekTo(rewdPosition - seekBackMs);
                } else {
                    // backward to starting position
                    mediaPlayer.seekTo(0);
                }
                break;
            // Turning repeat on also turns shuffle off and resets its icon; turning shuffle on
            // does the reverse, so at most one is on.
            case R.id.btnRepeat:
                if (repeatOn) {
                    repeatOn = false;
                    Toast.makeText(getApplicationContext(), "Repeat is OFF", Toast.LENGTH_SHORT).show();
                    repeatButtonRef.get().setImageResource(R.drawable.btn_repeat);
                } else {
                    // make repeat to true
                    repeatOn = true;
                    Toast.makeText(getApplicationContext(), "Repeat is ON", Toast.LENGTH_SHORT).show();
                    // make shuffle to false
                    shuffleOn = false;
                    repeatButtonRef.get().setImageResource(R.drawable.btn_repeat_focused);
                    shuffleButtonRef.get().setImageResource(R.drawable.btn_shuffle);
                }
                break;
            case R.id.btnShuffle:
                if (shuffleOn) {
                    shuffleOn = false;
                    Toast.makeText(getApplicationContext(), "Shuffle is OFF", Toast.LENGTH_SHORT).show();
                    shuffleButtonRef.get().setImageResource(R.drawable.btn_shuffle);
                } else {
                    // make shuffle to true
                    shuffleOn = true;
                    Toast.makeText(getApplicationContext(), "Shuffle is ON", Toast.LENGTH_SHORT).show();
                    // make repeat to false
                    repeatOn = false;
                    shuffleButtonRef.get().setImageResource(R.drawable.btn_shuffle_focused);
                    repeatButtonRef.get().setImageResource(R.drawable.btn_repeat);
                }
                break;
            case R.id.btn_next_imageview:
                Log.d("Player Service", "Next");
                // Wraps around: with 10 songs, next from index 9 plays 0. The index is updated
                // only after playSong returns.
                if (currentIndex < (songs.size() - 1)) {
                    playSong(currentIndex + 1);
                    currentIndex = currentIndex + 1;
                } else {
                    // play first song
                    playSong(0);
                    currentIndex = 0;
                }

                break;

            case R.id.btn_previous_imageview:
                // Previous from index 0 wraps to the last song, size - 1.
                if (currentIndex > 0) {
                    playSong(currentIndex - 1);
                    currentIndex = currentIndex - 1;
                } else {
                    // play last song
                    playSong(songs.size() - 1);
                    currentIndex = songs.size() - 1;
                }

                break;

        }
    }




    /**
     * Repeat takes precedence and replays the same index; then shuffle; otherwise the next song,
     * wrapping to 0 after the last one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Check for repeat is ON or OFF
        if (repeatOn) {
            // Repeadting songs
            playSong(currentIndex);
        } else {

            if (shuffleOn) {
                // shuffle is on - play a random song
                Random rand = new Random();
                // This gives 0 to size-1, and it may pick the song that just ended. An empty list
                // makes nextInt throw IllegalArgumentException.
                currentIndex = rand.nextInt(songs.size());
                playSong(currentIndex);
            } else {
                // no repeat or shuffle ON - track simply to the nex song
                if (currentIndex < (songs.size() - 1)) {
                    playSong(currentIndex + 1);
                    currentIndex = currentIndex + 1;
                } else {
                    // play first song
                    playSong(0);
                    currentIndex = 0;
                }
            }

        }
    }


    @Override
    public void onCreate() {

        // The song list is taken from Player.songList as it stands when the service is created.
        activeService = this;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        // The player is reset before the stream type is set, so it is in the idle state for the
        // music stream.
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        timeHelper = new TimeHelper();
        songs = Player.songList;
        currentTimeRef = new WeakReference<TextView>(Player.currentTimeText);

        super.onCreate();
    }
    @Override
    public void onDestroy() {
        // The progress loop is removed before release so it stops querying this player; resetting
        // the index makes the next Player start, which sends -1, play nothing until a row is
        // tapped.
        super.onDestroy();
        currentIndex = -1;
        handler.removeCallbacks(progressUpdater);
        Log.d("Player Service", "Player Service Stopped");
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }

    }

    /**
     * Dragging does nothing while in progress; the seek is applied once, in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done on every start so the listeners and references move to a recreated Player screen.
        bindViews();
        // Defaults to 0 when the extra is missing. A restart by the system brings no intent and
        // keeps the current index.
        int songIndex = intent == null ? currentIndex : intent.getIntExtra("songIndex", 0);

        // Only a different index restarts playback, from the list the Player screen shows now.
        // The same index just refreshes the title and play button for a recreated screen.
        if (songIndex != currentIndex){
            songs = Player.songList;
            playSong(songIndex);
            showNotification(songIndex);
            currentIndex = songIndex;
        }

        else if(currentIndex != -1){
            String currentTitle = songs.get(currentIndex).get("songTitle");
            titleRef.get().setText(currentTitle);
            if (mediaPlayer.isPlaying()) {
                playButtonRef.get().setImageResource(R.drawable.ic_media_pause);
            } else {
                playButtonRef.get().setImageResource(R.drawable.ic_media_play);
            }
        }

        // START_STICKY asks the system to recreate the service if it is killed; that restart is
        // the null intent handled above.
        super.onStart(intent, startId);
        return START_STICKY;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Remove messages during interaction with the progress bar
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);

        // When user stops moving the progress hanlder
        int totalDuration = mediaPlayer.getDuration();
        // Percent back to milliseconds, truncated to whole seconds: progress 50 of 185000 ms gives
        // 185 s, 92.5 truncated to 92, so 92000 ms.
        int currentPosition = timeHelper.percentToPosition(seekBar.getProgress(), totalDuration);

        // forward or backward to a certain position
        mediaPlayer.seekTo(currentPosition);

        // Begin update progress again
        startProgressUpdates();
    }

    /**
     * Each read is guarded separately, so a player in an invalid state shows 0 for that value
     * instead of ending the loop. Example: 30000 ms of 120000 ms shows 0:30 and 2:00 and sets the
     * bar to 25.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            long totalDuration = 0;
            long currentDuration = 0;

            // Displaying Total Duration time
            try {
                totalDuration = mediaPlayer.getDuration();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            try {
                currentDuration = mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            if (totalTimeRef.get() != null)
                totalTimeRef.get().setText(timeHelper.formatTime(totalDuration));
            // Displaying time completed playing
            if (currentTimeRef.get() != null)
                currentTimeRef.get().setText(timeHelper.formatTime(currentDuration));

            // Updating progress bar
            int progress = (int) (timeHelper.positionToPercent(currentDuration, totalDuration));

            // The null checks let the loop keep running after Player's views are gone.
            if (progressRef.get() != null)
                progressRef.get().setProgress(progress);

            // Run again in 100 milliseconds
            handler.postDelayed(this, 100);

        }
    };

}
