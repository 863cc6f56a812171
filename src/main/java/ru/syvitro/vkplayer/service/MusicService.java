/*
 * Runs music playback as a started and bound Android service around one static MediaPlayer,
 * sharing state with the PlaylistHolder singleton, which tracks the playlist, the playing item and
 * the last played item. Commands arrive as intents to onStartCommand (from the static helpers and
 * the notification buttons) or as direct calls through the binder, and they lead to playMusic,
 * pauseMusic, resumeMusic, stopMusic or a seek. playMusic resets the player and sets its source,
 * prepareAsync runs about a second later, and onPrepared starts playback and applies any pause
 * requested in the meantime. State changes go out as ACTION_MUSIC broadcasts, and while a client
 * is bound a timer broadcasts the position every 10 ms. Playing or pausing a track rebuilds the
 * foreground notification.
 */
package ru.syvitro.vkplayer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.activity.PlayerActivity;
import ru.syvitro.vkplayer.cons.Constant;
import ru.syvitro.vkplayer.helper.Event;
import ru.syvitro.vkplayer.helper.Helper;
import ru.syvitro.vkplayer.helper.PlaylistHolder;
import ru.syvitro.vkplayer.model.MusicItem;

public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = MusicService.class.getSimpleName();
    /**
     * Seek steps in milliseconds, 2000 forward and 3000 back; the back step also decides in
     * playPrevious whether to restart the track or go to the prior item.
     */
    private final int SEEK_TIME_FORWARD = 2 * 1000;
    private final int SEEK_TIME_BACKWARD = 3 * 1000;
    /**
     * isPaused is set by pauseMusic and cleared by playMusic and resumeMusic; resumeMusic and
     * getCurrentPosition act on the paused player only when it is true and isLoading is false.
     * isLooping comes from preferences or setRepeatMode and is read in onCompletion.
     */
    private boolean isPaused = false, isLooping;
    /**
     * Static, so isPlaying() can be asked without a service instance; releaseMP sets it back to
     * null, which resumeMusic treats as needing a fresh playMusic.
     */
    private static MediaPlayer mediaPlayer = null;
    private PlaylistHolder playlistHolder;
    private MusicItem next, prev, audio;
    private int currentPlaying;
    /**
     * isLoading is true from playMusic until onPrepared; lastIsPause holds a pause asked for
     * during that window so onPrepared can apply it.
     */
    private boolean isLoading = false, lastIsPause = false;
    //notification
    private TaskStackBuilder tStackBuilder;
    private Notification notif;
    private NotificationCompat.Builder builder;
    private PendingIntent result;
    private PendingIntent pPrevIntent, pCloseIntent, pPlayIntent, pNextIntent;
    private Intent notifIntent, prevIntent, playIntent, nextIntent, closeIntent, response;
    private Event event;
    /**
     * Position ticker, created by setDuration while a client is bound and cancelled by
     * finishTimer.
     */
    private Timer timer;
    private TimerTask tTask;
    private Intent durIntent;

    private Binder mBinder = new MusicServiceBinder();

    /**
     * Delay before prepareAsync, cancelled and replaced on each playMusic call.
     */
    private CountDownTimer cdt = null;

    /**
     * Bound clients call getService to reach this instance and call its public methods directly.
     */
    public class MusicServiceBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    public MusicService getInstance() {
        return this;
    }

    public MusicService() {

    }

    /**
     * Asks the service to play item through onStartCommand; if the item is the paused last one, it
     * resumes instead of restarting.
     */
    public static void startMusicService(Context context, MusicItem item) {
        Log.e(TAG, "Start Media Service");
        Intent intent = new Intent(context, MusicService.class);
        intent.putExtra(Constant.COMMAND, Event.MP_PLAY);
        intent.putExtra(Constant.ITEM, item);
        intent.setAction(Constant.STARTFOREGROUND_ACTION);
        context.startService(intent);
    }

    /**
     * Sends MP_PAUSE; if the track is still loading, onStartCommand defers the pause until the
     * track is prepared.
     */
    public static void pauseMusicService(Context context) {
        Log.e(TAG, "Pause Media Service");
        Intent intent = new Intent(context, MusicService.class);
        intent.putExtra(Constant.COMMAND, Event.MP_PAUSE);
        intent.setAction(Constant.STOPFOREGROUND_ACTION);
        context.startService(intent);
    }

    /**
     * Sends MP_RESUME, which onStartCommand hands to resumeMusic.
     */
    public static void resumeMusicService(Context context) {
        Log.e(TAG, "Resume Media Service");
        Intent intent = new Intent(context, MusicService.class);
        intent.putExtra(Constant.COMMAND, Event.MP_RESUME);
        intent.setAction(Constant.STARTFOREGROUND_ACTION);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Tells the new client which item to show (the playing one first, otherwise the last
        // played) along with the paused flag, then starts the position ticks. Any failure is only
        // logged, and the binder is still returned.
        response = new Intent(Constant.ACTION_MUSIC)
                .putExtra(Constant.SERVICE_COMMAND, Event.MP_PREPARING)
                .putExtra(Constant.EX_IS_PAUSED, isPaused);
        try {
            if (PlaylistHolder.getInstance().getItemPlaying() != null) {
                Log.d(TAG, "onBind: getItemPlaying");
                response.putExtra(Constant.ITEM, PlaylistHolder.getInstance().getItemPlaying());
            } else if (PlaylistHolder.getInstance().getLastPlaying() != null) {
                Log.d(TAG, "onBind: getLastPlaying");
                response.putExtra(Constant.ITEM, PlaylistHolder.getInstance().getLastPlaying());
            }
            sendBroadcast(response);
            setDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        // Same state broadcast and ticker restart as onBind; this method is reached because
        // onUnbind returns true.
        response = new Intent(Constant.ACTION_MUSIC)
                .putExtra(Constant.SERVICE_COMMAND, Event.MP_PREPARING)
                .putExtra(Constant.EX_IS_PAUSED, isPaused);
        if (PlaylistHolder.getInstance().getItemPlaying() != null){
            Log.d(TAG, "onReBind: getItemPlaying");
            response.putExtra(Constant.ITEM, PlaylistHolder.getInstance().getItemPlaying());
        } else if (PlaylistHolder.getInstance().getLastPlaying() != null) {
            Log.d(TAG, "onReBind: getLastPlaying");
            response.putExtra(Constant.ITEM, PlaylistHolder.getInstance().getLastPlaying());
        }
        sendBroadcast(response);
        setDuration();
        super.onRebind(intent);

    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: ");
        // No client remains to receive ticks, so the ticker stops; returning true asks the system
        // to call onRebind instead of onBind on the next bind.
        finishTimer();
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        // Restores the repeat and shuffle choices saved in the default preferences; both are off
        // when unset.
        isLooping = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(Constant.tag_repeat, false);
        setShuffleMode(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(Constant.tag_shuffle, false));
    }

    private void setDuration() {
        // Cancels any earlier ticker first, so repeated binds never leave two tickers running.
        finishTimer();
        timer = new Timer();
        tTask = new TimerTask() {
            @Override
            public void run() {
                durIntent = new Intent(Constant.ACTION_MUSIC);
                durIntent
                        .putExtra(Constant.SERVICE_COMMAND, Event.MP_TICK)
                        .putExtra(Constant.PROG_MILLIS, getCurrentPosition());
                sendBroadcast(durIntent);
            }
        };
        // Fires at once and then every 10 ms on the Timer's own thread, each time broadcasting
        // MP_TICK with getCurrentPosition, which is 0 while loading or without a player.
        timer.schedule(tTask, 0, 10);
    }

    private void finishTimer() {
        Log.d(TAG, "finishTimer");
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, which is why setDuration always creates
            // a new one.
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: " + intent);

        if (intent != null) {
            // Extras carry a command and an item from the static helpers, or only MP_STOP from the
            // close button. The notification's prev, play and next buttons send only an action,
            // handled further down, and both parts run when both are present.
            if (intent.getExtras() != null) {
                try {
                    // A missing command leaves event null, so the equals call throws and the catch
                    // only logs it.
                    event = (Event) intent.getSerializableExtra(Constant.COMMAND);
                    audio = intent.getParcelableExtra(Constant.ITEM);

                    if (event.equals(Event.MP_PLAY)) {
                        // A play request for the item that is paused and was last played resumes
                        // it where it stopped; any other case restarts from the item's beginning.
                        if (isPaused && audio.get_id() == PlaylistHolder.getInstance().getLastPlaying().get_id()) {
                            resumeMusic();
                        } else {
                            playMusic(audio);
                        }
                    } else if (event.equals(Event.MP_STOP)) {
                        killMusicService();
                    } else if (event.equals(Event.MP_PAUSE)) {
                        // While still loading nothing is playing, so the request is only recorded
                        // in lastIsPause and onPrepared pauses the track once it starts.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            lastIsPause = false;
                            pauseMusic();
                        } else if (isLoading) {
                            lastIsPause = true;
                        }
                    } else if (event.equals(Event.MP_RESUME)) {
                        resumeMusic();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Notification button actions; play toggles between pause and resume depending on
            // whether the player is running.
            if (intent.getAction() != null) {
                if (intent.getAction().equals(Constant.PREV_ACTION)) {
                    playPrevious();
                } else if (intent.getAction().equals(Constant.PLAY_ACTION)) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        pauseMusic();
                    } else {
                        resumeMusic();
                    }
                } else if (intent.getAction().equals(Constant.NEXT_ACTION)) {
                    playNext();
                }
            }
        }

        // Every command, handled or not, ends by broadcasting whether the player is now running.
        response = new Intent(Constant.ACTION_MUSIC)
                .putExtra(Constant.SERVICE_COMMAND, Event.MP_PREPARING);
        if (mediaPlayer != null) {
            response.putExtra(Constant.EX_IS_PLAYING, mediaPlayer.isPlaying());
        } else {
            response.putExtra(Constant.EX_IS_PLAYING, false);
        }
        sendBroadcast(response);
        // After killing the service, the system does not recreate it with a null intent; it stays
        // stopped until a new command arrives.
        return START_NOT_STICKY;
    }

    private void killMusicService() {
        // Removes the notification and leaves the foreground, stops playback and broadcasts
        // MP_STOP, then ends the service, whose onDestroy releases the player.
        stopForeground(true);
        stopMusic();
        stopSelf();
    }


    @Override
    public void onDestroy() {
        // Releases the static player and stops the ticks, so a later start builds a fresh player.
        releaseMP();
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task from the recent apps list also stops playback and the service.
        killMusicService();
    }

    public void playMusic(MusicItem _audio) {
        audio = _audio;
        try {
            // Clears the app's cache directory before each new track; a failure here is logged and
            // does not block playback.
            File cacheDir = getCacheDir();
            Helper.deleteDir(cacheDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isLoading = true;
        isPaused = false;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // reset returns the shared player to idle, so a new data source can be set whatever state
        // the last track left it in.
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (_audio != null) {
            try {
                PlaylistHolder.getInstance().setItemPlaying(_audio);
                // An empty uri means the item is not stored locally, so it streams from its url,
                // and only when the network is ready; otherwise a toast is shown and no source is
                // set.
                if (_audio.getUri().equals("")) {
                    Log.e(TAG, "Play from url");
                    if (Helper.getInstance(getApplicationContext()).isNetworkReady()) {
                        if (_audio.getUrl() != null) {
                            mediaPlayer.setDataSource(_audio.getUrl());
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.message_network, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.e(TAG, "Play from uri: " + _audio.getUri());
                    mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(_audio.getUri()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Listeners are set again after reset so this service gets the prepared, completion and
        // error callbacks; the partial wake lock keeps the CPU running during playback with the
        // screen off.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // Cancelling the pending delay means quick successive calls, such as three taps on next
        // within a second, reach prepareAsync only for the last track.
        if (cdt != null) {
            cdt.cancel();
            cdt = null;
        }
        // prepare the player after a short delay
        cdt = new CountDownTimer(999, 999) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // The player may have been released during the delay, in which case nothing is
                // prepared.
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

        // Shows the notification with the pause icon at once, then broadcasts MP_PREPARING with
        // the item; isPaused is always false at this point.
        if (_audio != null) {
            setNotification(_audio.getArtist(), _audio.getTitle(), true);
        }
        response = new Intent(Constant.ACTION_MUSIC)
                .putExtra(Constant.SERVICE_COMMAND, Event.MP_PREPARING)
                .putExtra(Constant.ITEM, _audio)
                .putExtra(Constant.EX_IS_PAUSED, isPaused);
        sendBroadcast(response);
    }

    /**
     * Reads the static player, so it works without a bound instance; returns false when no player
     * exists.
     */
    public static boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void pauseMusic() {
        // Prefers the last played item for the notification text, falling back to the playing
        // item.
        if (PlaylistHolder.getInstance() != null) {
            MusicItem lastPlayingItem = PlaylistHolder.getInstance().getLastPlaying();
            MusicItem currentPlayingItem = PlaylistHolder.getInstance().getItemPlaying();

            if (lastPlayingItem != null) {
                audio = lastPlayingItem;
            } else if (currentPlayingItem != null) {
                audio = currentPlayingItem;
            }
            // Does nothing while the track loads or when it is already paused; onStartCommand
            // defers a pause during loading through lastIsPause.
            if (mediaPlayer != null && mediaPlayer.isPlaying() && !isLoading) {
                mediaPlayer.pause();
                isPaused = true;
                // Marks the holder stopped, swaps the notification button to the play icon and
                // tells clients through MP_STOP.
                PlaylistHolder.getInstance().setStopped();
                setNotification(audio.getArtist(), audio.getTitle(), false);
                sendBroadcast(new Intent(Constant.ACTION_MUSIC)
                        .putExtra(Constant.SERVICE_COMMAND, Event.MP_STOP));
            }
        }
    }

    public void resumeMusic() {
        try {
            MusicItem lastPlayingItem = PlaylistHolder.getInstance().getLastPlaying();
            // Without a player, as after releaseMP, the last played item is loaded again from its
            // start. If a pause is pending instead, that pending pause is just dropped.
            if (mediaPlayer == null) {
                if (lastPlayingItem != null) {
                    if (!lastIsPause) {
                        playMusic(lastPlayingItem);
                        sendBroadcast(new Intent(Constant.ACTION_MUSIC)
                                .putExtra(Constant.SERVICE_COMMAND, Event.MP_PREPARED));
                    } else {
                        lastIsPause = false;
                    }
                }
            } else {
                // Restarts the player only if pauseMusic paused it and it is fully prepared;
                // playback carries on from the paused position.
                if (isPaused && !isLoading) {
                    if (!lastIsPause) {
                        PlaylistHolder.getInstance().setItemPlaying(lastPlayingItem);
                        mediaPlayer.start();
                        isPaused = false;
                        setNotification(lastPlayingItem.getArtist(), lastPlayingItem.getTitle(), true);
                        sendBroadcast(new Intent(Constant.ACTION_MUSIC)
                                .putExtra(Constant.SERVICE_COMMAND, Event.MP_PREPARED));
                    } else {
                        lastIsPause = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopMusic() {
        if (mediaPlayer != null) {
            // stop is called only while playing, but the MP_STOP broadcast and setStopped happen
            // whenever a player exists.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            response = new Intent(Constant.ACTION_MUSIC)
                    .putExtra(Constant.SERVICE_COMMAND, Event.MP_STOP);
            sendBroadcast(response);
            PlaylistHolder playlistHolder = PlaylistHolder.getInstance();
            if (playlistHolder != null) {
                playlistHolder.setStopped();
            }
        }
    }

    /**
     * Synchronized on the same monitor as the seek and position methods, so the ticker thread's
     * getCurrentPosition call cannot run while the player is being released.
     */
    public synchronized void releaseMP() {
        if (mediaPlayer != null) {
            try {
                finishTimer();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void seekForward() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {

            // Adds 2000 ms and clamps to the duration, acting only while playing: at 59000 of
            // 60000 ms, the target 61000 becomes 60000.
            int duration = mediaPlayer.getDuration();
            int currentPosition = mediaPlayer.getCurrentPosition();
            currentPosition = currentPosition + SEEK_TIME_FORWARD;
            if (currentPosition < duration) {
                mediaPlayer.seekTo(currentPosition);
            } else {
                mediaPlayer.seekTo(duration);
            }
        }
    }

    public synchronized void seekBack() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            // Subtracts 3000 ms and clamps at zero: from 2000 ms, the target -1000 becomes 0.
            currentPosition = currentPosition - SEEK_TIME_BACKWARD;
            if (currentPosition > 0) {
                mediaPlayer.seekTo(currentPosition);
            } else {
                mediaPlayer.seekTo(0);
            }
        }
    }

    /**
     * Shuffle state is kept in PlaylistHolder, not in this service, whereas repeat is kept here in
     * isLooping.
     */
    public void setShuffleMode(boolean shuffle) {
        if (PlaylistHolder.getInstance() != null) {
            PlaylistHolder.getInstance().setShuffleMode(shuffle);
        }
    }

    public void setRepeatMode(boolean repeat) {
        isLooping = repeat;
    }

    /**
     * Advances from the holder's current index and wraps at the end: with 5 items and index 4, 4 +
     * 1 is not below 5, so item 0 plays. Returns false only when there is no holder or the
     * playlist is empty.
     */
    public boolean playNext() {
        playlistHolder = PlaylistHolder.getInstance();
        if (playlistHolder != null) {
            List<MusicItem> playlist = playlistHolder.getPlaylist();
            if (playlist.size() == 0) {
                return false;
            } else {
                currentPlaying = playlistHolder.getCurrentPlaying();
                if (currentPlaying + 1 < playlist.size()) {
                    next = playlistHolder.getPlaylist().get(currentPlaying + 1);
                } else {
                    next = playlistHolder.getPlaylist().get(0);
                }
                playMusic(next);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Seeks the loaded player to position, given in milliseconds.
     */
    public void playHere(int position) {
        Log.e(TAG, "playHere: " + position);
        if (mediaPlayer != null)
            mediaPlayer.seekTo(position);
    }

    public boolean playPrevious() {
        Log.d(TAG, "playPrevious: ");
        // More than 3000 ms into the track, this restarts the track and returns false; otherwise
        // it moves to the prior item. With no player, getCurrentPosition is 0, so the restart
        // branch is not taken.
        if (getCurrentPosition() > SEEK_TIME_BACKWARD) {
            mediaPlayer.seekTo(0);
        } else {
            playlistHolder = PlaylistHolder.getInstance();
            if (playlistHolder != null) {
                List<MusicItem> playlist = playlistHolder.getPlaylist();
                if (playlist.size() == 0) {
                    return false;
                } else {
                    currentPlaying = playlistHolder.getCurrentPlaying();
                    // Index 0, or an index beyond the list size, wraps to the last item: with 5
                    // items and index 0, item 4 plays.
                    if (currentPlaying - 1 < 0 || currentPlaying > playlist.size()) {
                        prev = playlistHolder.getPlaylist().get(playlistHolder.getPlaylist().size() - 1);
                    } else {
                        prev = playlistHolder.getPlaylist().get(currentPlaying - 1);
                    }
                    playMusic(prev);
                    return true;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the position in milliseconds while playing, or while paused after preparation, and 0
     * otherwise, so the player is not queried during loading.
     */
    public synchronized int getCurrentPosition() {
        if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
            return mediaPlayer.getCurrentPosition();
        } else if (mediaPlayer != null && isPaused && !isLoading) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    private void setNotification(String artist, String title, boolean isPlaying) {
        // Builds the notification's custom layout from scratch on each call, with dark gray text
        // and a transparent background.
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.status_bar);
        remoteViews.setTextColor(R.id.title_status, Color.DKGRAY);
        remoteViews.setTextColor(R.id.artist_status, Color.DKGRAY);
        remoteViews.setInt(R.id.status_bar, Constant.SET_COLOR, Color.TRANSPARENT);

        // The prev, play and next intents differ only by action, which keeps their PendingIntents
        // with request code 0 separate. The close intent has no action and carries MP_STOP as its
        // command.
        prevIntent = new Intent(this, MusicService.class);
        prevIntent.setAction(Constant.PREV_ACTION);
        pPrevIntent = PendingIntent.getService(this, 0, prevIntent, 0);
        playIntent = new Intent(this, MusicService.class);
        playIntent.setAction(Constant.PLAY_ACTION);
        pPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);
        nextIntent = new Intent(this, MusicService.class);
        nextIntent.setAction(Constant.NEXT_ACTION);
        pNextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

        closeIntent = new Intent(this, MusicService.class);
        closeIntent.putExtra(Constant.COMMAND, Event.MP_STOP);
        pCloseIntent = PendingIntent.getService(this, 0, closeIntent, 0);

        remoteViews.setOnClickPendingIntent(R.id.sb_play, pPlayIntent);
        remoteViews.setOnClickPendingIntent(R.id.sb_next, pNextIntent);
        remoteViews.setOnClickPendingIntent(R.id.sb_previous, pPrevIntent);
        remoteViews.setOnClickPendingIntent(R.id.sb_close, pCloseIntent);
        // The button shows pause while playing and play while paused; a tap on either sends
        // PLAY_ACTION, which toggles playback.
        if (isPlaying) {
            remoteViews.setImageViewResource(R.id.sb_play, R.drawable.notif_pause);
        } else {
            remoteViews.setImageViewResource(R.id.sb_play, R.drawable.notif_play);
        }

        // A null artist or title leaves that view with the layout's own text and the dark gray
        // color set above.
        if (artist != null) {
            remoteViews.setTextViewText(R.id.artist_status, artist);
            remoteViews.setTextColor(R.id.artist_status, ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        }
        if (title != null) {
            remoteViews.setTextViewText(R.id.title_status, title);
            remoteViews.setTextColor(R.id.title_status, ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
        }

        // Tapping the notification opens PlayerActivity with its parent activities on the back
        // stack.
        notifIntent = new Intent(this, PlayerActivity.class);
        notifIntent.setAction(Constant.MAIN_ACTION);

        builder = new NotificationCompat.Builder(this, Constant.NOTIFICATION_CHANNEL_PLAYER_ID);

        tStackBuilder = TaskStackBuilder.create(this);
        tStackBuilder.addParentStack(PlayerActivity.class);
        tStackBuilder.addNextIntent(notifIntent);

        result = tStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(result);
        builder.setSmallIcon(R.drawable.note);
        builder.setContent(remoteViews);

        notif = builder.build();
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8 and later, the low-importance channel must exist before the notification is
        // posted; creating it again with the same id keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(
                    Constant.NOTIFICATION_CHANNEL_PLAYER_ID, Constant.NOTIFICATION_CHANNEL_PLAYER_NAME, importance);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        // Posting under the same id each time replaces the previous notification and keeps the
        // service in the foreground.
        startForeground(Constant.NOTIFICATION_PLAYER_ID, notif);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared: ");
        // Starts the track, ends the loading state and announces MP_PREPARED with the item, then
        // applies a pause requested while loading. This order matters because pauseMusic acts only
        // once isLoading is false and the player is running.
        mp.start();
        isLoading = false;
        response = new Intent(Constant.ACTION_MUSIC);
        response.putExtra(Constant.SERVICE_COMMAND, Event.MP_PREPARED)
                .putExtra(Constant.ITEM, audio);
        sendBroadcast(response);
        if (lastIsPause) {
            lastIsPause = false;
            pauseMusic();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion: ");
        // Without repeat, the end of a track moves to the next item, wrapping to the first at the
        // end of the list.
        if (!isLooping) {
            playNext();
        } else {
            // In repeat mode a downloaded item, one with a uri, is replayed without a network
            // check; any other item needs the network.
            if (PlaylistHolder.getInstance().getItemPlaying() != null && !PlaylistHolder.getInstance().getItemPlaying().getUri().equals("")) {
                playMusic(PlaylistHolder.getInstance().getItemPlaying());
            } else if (Helper.getInstance(getApplicationContext()).isNetworkReady()) {
                playMusic(PlaylistHolder.getInstance().getItemPlaying());
            } else {
                Toast.makeText(getApplicationContext(), R.string.message_network, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion next, so a failed track goes through
        // the same next or repeat path as a finished one.
        return false;
    }
}
