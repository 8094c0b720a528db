/*
 * Plays a radio stream in a foreground service that is driven by action intents sent to
 * onStartCommand, and keeps a custom notification in step with the playback state. The playback
 * flags, the current station, the now-playing text and the sleep timer are static fields that
 * other components set and read directly. startPlayback starts a background connectivity probe and
 * prepares the MediaPlayer asynchronously; the player callbacks then change isPlaying and
 * isBuffering, broadcast the new state locally and rebuild the notification. Once playing,
 * statusPoller keeps asking the station for its title and reschedules itself with a delay chosen
 * from the answer.
 */
package com.welvenex.muslimradio;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {

    /**
     * isPlaying and isBuffering give three states: playing, buffering, or stopped when both are
     * false. The getStatus action and the notification button test them in that order.
     */
    static boolean isPlaying;
    static boolean isBuffering;
    /**
     * Must be set before a play action; startPlayback does nothing while it is null, and
     * statusPoller reads it on every run.
     */
    static Radio currentRadio;
    static String nowPlayingText;

    /**
     * Created once, when the class loads, holding the time of that moment; setsleeptimer schedules
     * for whatever time it holds when the action arrives.
     */
    static Calendar calendar = Calendar.getInstance();
    /**
     * -1 in both fields means no sleep timer is set. sleepTimer is cancelled by abort and close
     * only when both fields hold a value, and by a new timer that replaces it. It is static, so a
     * service started again after stopping itself still reaches the timer that is set.
     */
    static int sleepHour = -1;
    static int sleepMinute = -1;
    static Timer sleepTimer;

    /**
     * Milliseconds until the next statusPoller run: 1000 while the title is empty, 10000 after a
     * failed fetch, 30000 once a title is known. stopPlayback sets it back to 1000.
     */
    private int pollDelay = 1000;
    /**
     * One player serves every station; stop and reset return it to the idle state, in which
     * setDataSource may be called again.
     */
    private MediaPlayer player = new MediaPlayer();
    Notification notification;
    /**
     * Created with the service, which the system creates on the main thread, so statusPoller runs
     * on the main thread.
     */
    Handler handler = new Handler();

    /**
     * On Android O and later a notification must name a channel, so the channel is created if
     * missing and the builder is tied to it and marked ongoing. Earlier versions use the
     * constructor without a channel.
     */
    public static NotificationCompat.Builder createNotificationBuilder(
            Context context,
            String channelId,
            int importance
    ) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, channelId, importance);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setOngoing(true);
            return builder;
        } else {
            return new NotificationCompat.Builder(context);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so clients reach the service only through intents and the static
        // fields.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The prepareAsync call in startPlayback ends here: the audio starts, the state becomes
        // playing, listeners and the notification are updated, and statusPoller runs once directly
        // and then schedules its own later runs.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                isPlaying = true;
                isBuffering = false;
                broadcastState("PLAYING");
                updateForegroundNotification();
                statusPoller.run();
            }
        });

        // At the end of the stream the player is stopped and reset, so a later play can set a data
        // source again.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                isPlaying = false;
                broadcastState("STOPPED");
                mp.stop();
                mp.reset();
                updateForegroundNotification();
            }
        });

        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(final MediaPlayer mp, int what, int extra) {
                // Only buffering start and end are handled, each switching between the buffering
                // and playing states. Returning false marks the info as not handled.
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        isPlaying = false;
                        isBuffering = true;
                        broadcastState("BUFFERING");
                        updateForegroundNotification();
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        isPlaying = true;
                        isBuffering = false;
                        broadcastState("PLAYING");
                        updateForegroundNotification();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Each run clears nowPlayingText and then reads the station title. getNowPlaying returns the
     * result of an earlier fetch while starting a new one, so a run may get null and then simply
     * reschedules after pollDelay. With a title and playback active, an empty title retries in 1
     * s, the "- - -" marker from a failed fetch retries in 10 s, and any other text is published
     * and checked again in 30 s. When a title exists but playback has stopped, the method returns
     * without rescheduling, which ends the loop.
     */
    Runnable statusPoller = new Runnable() {
        @Override
        public void run() {
            nowPlayingText = "";
            final String title = currentRadio.getNowPlaying();
            if (title != null) {
                if (isPlaying || isBuffering) {
                    switch (title) {
                        case "":
                            pollDelay = 1000;
                            break;
                        case "- - -":
                            pollDelay = 10000;
                            break;
                        default:
                            nowPlayingText = title;
                            broadcastState("NOWPLAYING");
                            pollDelay = 30000;
                            updateForegroundNotification();
                    }
                } else return;
            }
            handler.postDelayed(this, pollDelay);
        }
    };

    /**
     * A null intent, which the system delivers when it restarts a sticky service, maps to an
     * action that no case matches, so it falls to default. Actions that break out of the switch
     * (setsleeptimer, abortsleeptimer, update, initialize) end by rebuilding the notification;
     * play and stop rebuild it inside their helpers, and getStatus only broadcasts. Every path
     * returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : "sendByError";
        if (action != null) {
            switch (action) {
                case "comm.welvenex.muslimradio.action.play":
                    Log.e("[EM_Log] Notification: ", "onStartCommand: " + "ACTION.PLAY_ACTION");
                    startPlayback();
                    return START_STICKY;
                case "comm.welvenex.muslimradio.action.stop":
                    stopPlayback();
                    return START_STICKY;
                case "comm.welvenex.muslimradio.action.setsleeptimer":
                    // The target time comes from the static calendar, which the sender must set
                    // first. A time already past makes Timer run the close task at once. A timer
                    // set before is cancelled, so only the new time closes the app.
                    Date timeToSleep = calendar.getTime();
                    if (sleepTimer != null) sleepTimer.cancel();
                    sleepTimer = new Timer();
                    sleepTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Intent intentSleep = new Intent(getApplicationContext(), NotificationService.class);
                            intentSleep.setAction("comm.welvenex.muslimradio.action.close");
                            startService(intentSleep);
                        }
                    }, timeToSleep);
                    break;
                case "comm.welvenex.muslimradio.action.abortsleeptimer":
                    // The timer is cancelled only when both fields hold a sleep time; both are
                    // then reset to -1, so the notification drops its sleep line.
                    if (sleepHour != -1 && sleepMinute != -1) {
                        sleepTimer.cancel();
                    }
                    sleepHour = -1;
                    sleepMinute = -1;
                    break;
                case "comm.welvenex.muslimradio.action.update":
                case "comm.welvenex.muslimradio.action.initialize":
                    // just update the data and get the UI buttons functional without broadcasting
                    break;
                case "comm.welvenex.muslimradio.action.getStatus":
                    // Answers a status query with the current state, tested in the order playing,
                    // buffering, stopped, and leaves the notification as it is.
                    broadcastState((isPlaying) ? "PLAYING" : (isBuffering) ? "BUFFERING" : "STOPPED");
                    return START_STICKY;
                case "comm.welvenex.muslimradio.action.close":
                    // Closing stops playback if it is active, cancels any recorded sleep timer,
                    // sends CLOSE to listeners, removes the notification, stops the service and
                    // then ends the whole process.
                    if (isPlaying || isBuffering) stopPlayback();
                    if (sleepHour != -1 && sleepMinute != -1) {
                        sleepTimer.cancel();
                    }
                    sleepHour = -1;
                    sleepMinute = -1;
                    broadcastState("CLOSE");
                    stopForeground(true);
                    stopSelf();
                    System.exit(0);
                    return START_STICKY;
                default:
                    return START_STICKY;
            }
            updateForegroundNotification();
        }
        return START_STICKY;
    }

    /**
     * Creates the channel only when the system has none with this id, so repeated calls keep the
     * existing channel and its settings. The channel shows no badge and is visible on the lock
     * screen. A null NotificationManager skips creation.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(
            Context context,
            String channelId,
            int importance
    ) {
        final String appName = context.getString(R.string.app_name);
        final NotificationManager notificationManager =
                ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE));
        if (notificationManager == null) {
            return;
        }
        NotificationChannel notificationChannel =
                notificationManager.getNotificationChannel(channelId);
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(channelId, appName, importance);
            notificationChannel.setDescription("Description");
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Rebuilds the whole notification from the static state on every call and reposts it through
     * startForeground under id 101, which also keeps the service in the foreground. Tapping the
     * notification opens MainActivity in a new, cleared task, and the off button always sends the
     * close action.
     */
    private void updateForegroundNotification() {

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.status_bar);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("comm.welvenex.muslimradio.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent intentPlay = new Intent(this, NotificationService.class);
        intentPlay.setAction("comm.welvenex.muslimradio.action.play");
        PendingIntent pPlayIntent = PendingIntent.getService(this, 0, intentPlay, 0);

        Intent intentStop = new Intent(this, NotificationService.class);
        intentStop.setAction("comm.welvenex.muslimradio.action.stop");
        PendingIntent pStopIntent = PendingIntent.getService(this, 0, intentStop, 0);

        Intent intentClose = new Intent(this, NotificationService.class);
        intentClose.setAction("comm.welvenex.muslimradio.action.close");
        PendingIntent pCloseIntent = PendingIntent.getService(this, 0, intentClose, 0);
        views.setOnClickPendingIntent(R.id.status_bar_off, pCloseIntent);

        // The play button has three looks: a stop icon while playing, a play icon when idle, and a
        // loading image while buffering. Buffering is wired to stop, so a tap cancels a pending
        // connect.
        if (isPlaying) {
            views.setImageViewResource(R.id.status_bar_play, R.drawable.svg_stop);
            views.setOnClickPendingIntent(R.id.status_bar_play, pStopIntent);
        } else if (!isBuffering) {
            views.setImageViewResource(R.id.status_bar_play, R.drawable.svg_play);
            views.setOnClickPendingIntent(R.id.status_bar_play, pPlayIntent);
        } else {
            views.setImageViewResource(R.id.status_bar_play, R.drawable.bar_loading);
            views.setOnClickPendingIntent(R.id.status_bar_play, pStopIntent);
        }

        // Without a station, the notification shows the app name and a prompt to choose a station
        // and hides the play button, so it offers no play action.
        if (currentRadio != null) {
            views.setTextViewText(R.id.status_bar_radio_name, currentRadio.getRadioName());
            views.setViewVisibility(R.id.status_bar_play, View.VISIBLE);
            if (nowPlayingText != null) {
                views.setTextViewText(R.id.status_bar_now_playing, nowPlayingText);
            } else {
                views.setTextViewText(R.id.status_bar_now_playing, "");
            }
        } else {
            views.setTextViewText(R.id.status_bar_radio_name, getString(R.string.app_name));
            views.setTextViewText(R.id.status_bar_now_playing, getString(R.string.choseStation));
            views.setViewVisibility(R.id.status_bar_play, View.GONE);
        }

        if (sleepHour != -1 && sleepMinute != -1) {
            // Both values are zero-padded to two digits; for example, hour 7 and minute 5 give "
            // 07 :  05" after the turn-off label.
            views.setTextViewText(R.id.status_bar_sleep_time, getString(R.string.auto_turnoff) + String.format(" %02d", sleepHour) + " : " + String.format(" %02d", sleepMinute));
        } else {
            views.setTextViewText(R.id.status_bar_sleep_time, "");
        }

        // Low importance posts the notification without sound.
        final NotificationCompat.Builder notificationBuilder = createNotificationBuilder(
                this,
                "com.embrotherz.islamicradio.CHANNEL_ID_FOREGROUND",
                NotificationManager.IMPORTANCE_LOW
        );
        notification = notificationBuilder.build();
        // The builder supplies only the channel and the ongoing flag; the content view, icon and
        // tap action are set directly on the built Notification.
        notification.contentView = views;
        notification.icon = R.drawable.ic_notification;
        notification.contentIntent = pendingIntent;
        startForeground(101, notification);
    }

    /**
     * The connectivity probe runs in the background and does not block this method: the stream is
     * prepared at once, and if the probe later fails, NetworkCheckTask stops playback and the
     * service. setDataSource needs an idle player, which stopPlayback and the completion listener
     * leave behind by calling reset.
     */
    private void startPlayback() {
        //  Pre-normal practices, checking internet connection and assigning the radio data [url]
        try {
            NetworkCheckTask networkCheckTask = new NetworkCheckTask();
            networkCheckTask.execute();
        } catch (Exception e) {
            Log.e("[EM_Log] Notification: ", "NetCheck: " + e.toString());
        }
        if (currentRadio != null) {
            try {
                player.setDataSource(currentRadio.getRadioUrl());
                player.prepareAsync();
                // Buffering is announced at once; onPrepared switches the state to playing later.
                broadcastState("BUFFERING");
                isPlaying = false;
                isBuffering = true;
            } catch (IllegalArgumentException e) {
                Log.e("[EM_Log] Notification: ", "playStream:IllegalArgumentException=> " + e.getMessage());
            } catch (IllegalStateException e) {
                Log.e("[EM_Log] Notification: ", "playStream:IllegalStateException=> " + e.getMessage());
            } catch (IOException e) {
                Log.e("[EM_Log] Notification: ", "playStream:IOException=> " + e.getMessage());
            }
            updateForegroundNotification();
        }
    }

    /**
     * Removing the pending statusPoller runs ends the title loop. stop is called only while the
     * player is playing, and reset then returns it to idle for the next setDataSource. The
     * now-playing text and the poll delay return to their starting values before the notification
     * is rebuilt.
     */
    public void stopPlayback() {
        handler.removeCallbacks(statusPoller);
        isPlaying = false;
        isBuffering = false;
        if (player.isPlaying()) {
            player.stop();
        }
        player.reset();
        broadcastState("STOPPED");
        nowPlayingText = "";
        pollDelay = 1000;
        updateForegroundNotification();
    }

    /**
     * Every state change goes out as a local broadcast on RECEIVER_INTENT, with the state word in
     * RECEIVER_MESSAGE: PLAYING, BUFFERING, STOPPED, NOWPLAYING, CLOSE, NO_INTERNET or
     * SHOW_INTERSTITIAL. Only receivers registered in this app get it.
     */
    void broadcastState(String state) {
        Intent localIntent = new Intent("RECEIVER_INTENT");
        localIntent.putExtra("RECEIVER_MESSAGE", state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private class NetworkCheckTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... args) {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Returns true only with a connected network and an HTTP 200 from the probe within 3 s
            // connect and read timeouts. Any other code or an IOException gives false.
            if (ni != null && ni.isConnected()) {
                try {
                    URL url = new URL("https://www.google.com");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(3000);
                    urlConnection.connect();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        return true;
                    }
                } catch (IOException e) {
                    Log.e("[EM_Log] Notification: ", "NetCheck: " + e.toString());
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isConnected) {
            // Runs on the main thread after the probe. Without a connection it stops playback,
            // reports NO_INTERNET, removes the notification and stops the service; with one, it
            // only asks listeners to show an interstitial.
            if (!isConnected) {
                stopPlayback();
                broadcastState("NO_INTERNET");
                stopForeground(true);
                stopSelf();
            } else {
                broadcastState("SHOW_INTERSTITIAL");
            }
        }
    }
}
