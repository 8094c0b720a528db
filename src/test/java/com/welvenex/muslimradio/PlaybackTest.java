/*
 * Exercises NotificationService through MainActivity and the notification it posts: starting and
 * stopping, the now-playing title and its font, failing streams and their retry, the
 * notification's buttons, lost internet, the sleep timer and closing the app. A receiver
 * registered before each test records every RECEIVER_MESSAGE sent on RECEIVER_INTENT, so tests
 * check the order of states such as BUFFERING, PLAYING, STOPPED and NO_INTERNET. Station titles
 * are set through Host.stations, service intents take effect only when Host.runServices is called,
 * and idle moves looper time forward for the service's timed work.
 */
package com.welvenex.muslimradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvenex.muslimradio.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Jobs 6 to 11: playback, now playing, the notification, lost internet, the sleep timer and off. */
public class PlaybackTest extends AppTestCase {
    /**
     * Every status message in arrival order; cleared where a test wants only the messages that
     * come later.
     */
    private final List<String> states = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void listen() {
        // Registered again in each test, because AppTestCase drops the broadcast manager that the
        // previous test used.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("RECEIVER_MESSAGE"));
            }
        }, new IntentFilter("RECEIVER_INTENT"));
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Returns the resource id the image's drawable was made from, so tests compare icons by id.
     */
    private static int drawable(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Inflates the last foreground notification's content views so tests can read and click them
     * like ordinary views.
     */
    private View notificationView() {
        Notification notification = shadowOf(Host.service()).getLastForegroundNotification();
        return notification.contentView.apply(context, null);
    }

    private static String nextServiceAction() {
        // Takes the next queued service start and returns its action without running it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction();
    }

    /** Sends the service an action, as MainActivity does, and lets the service run it. */
    private void sendToService(String action) throws Exception {
        // Uses the same action prefix as the constants in AppTestCase.
        context.startService(new Intent(context, NotificationService.class).setAction("comm.welvenex.muslimradio.action." + action));
        Host.runServices();
    }

    @Test
    public void playBuffersThenPlaysThePlayButtonTogglesAndGetStatusAnswersOnResume() throws Exception {
        // Built through an ActivityController instead of startMain so the test can pause and
        // resume the same activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Host.runServices();
        pick(main, 0);
        // BUFFERING must be present and must come before the last PLAYING.
        assertTrue(states.indexOf("BUFFERING") >= 0 && states.indexOf("BUFFERING") < states.lastIndexOf("PLAYING"));
        View play = main.findViewById(R.id.main_streamBtn);
        assertEquals(R.drawable.ic_stop, drawable(play));

        play.performClick();
        Host.runServices();
        assertEquals("STOPPED", states.get(states.size() - 1));
        assertEquals(R.drawable.ic_play, drawable(play));
        play.performClick();
        Host.runServices();
        assertTrue(NotificationService.isPlaying);
        assertEquals(R.drawable.ic_stop, drawable(play));

        // Reports NotificationService as running, so resuming MainActivity asks the service for
        // its status; exactly one PLAYING answer is expected.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, NotificationService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        states.clear();
        controller.pause().resume();
        Host.runServices();
        assertEquals(Collections.singletonList("PLAYING"), states);
        // MainActivity's receiver is registered once, so each broadcast reaches it once.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        // LocalBroadcastManager's private mReceivers maps each receiver to its list of
        // registrations, so a list of size 1 means resuming did not add another one.
        assertEquals(1, ((Map<?, List<?>>) receivers.get(LocalBroadcastManager.getInstance(context))).get(main.playbackReceiver).size());
    }

    @Test
    public void theStationTitleReachesTheStatusTextInItsFontAndTheNotification() throws Exception {
        // Titles are set per stream; rows 0 and 1 play these two, giving a Latin title and an
        // Arabic one.
        Host.stations.setTitle("quran", "Surah Al-Fatiha");
        Host.stations.setTitle("sunnah", "سورة الفاتحة");
        MainActivity main = startMain();
        pick(main, 0);
        // Two seconds of looper time give the service time to read the title and update the views.
        idle(2);
        TextView status = main.findViewById(R.id.m_radioPgVw);
        assertEquals("Surah Al-Fatiha", status.getText().toString());
        // A Latin title is shown in bold; the Arabic one must use the very Typeface object that
        // loads for ar_elec_1.
        assertEquals(Typeface.BOLD, status.getTypeface().getStyle());
        assertEquals("Surah Al-Fatiha", text(notificationView(), R.id.status_bar_now_playing));

        pick(main, 1);
        idle(2);
        assertEquals("سورة الفاتحة", status.getText().toString());
        assertSame(ResourcesCompat.getFont(main, R.font.ar_elec_1), status.getTypeface());
    }

    @Test
    public void aStationDownOrWithoutMetadataGivesTheFailedMarkAndATenSecondRetry() throws Exception {
        // Two failing stations: nothing listens on port 1, and the silent stream gives no title.
        // Each must leave the "- - -" mark in nowPlaying and an empty status text.
        for (String url : Arrays.asList("http://127.0.0.1:1/down", "http://127.0.0.1:18650/stream/silent")) {
            // The address is used as both the name and the stream link.
            Radio radio = new Radio(url, url, "", "", "", "", "", 0, 0, 0);
            MainActivity main = startMain(new Intent().putExtra("CURRENT_RADIO", radio));
            idle(2);
            assertEquals("- - -", NotificationService.currentRadio.nowPlaying);
            assertEquals("", text(main.getWindow().getDecorView(), R.id.m_radioPgVw));
        }
        assertEquals(R.drawable.svg_stop, drawable(notificationView().findViewById(R.id.status_bar_play)));
        Host.stations.setTitle("silent", "Hadith of the day");
        // The title appears only after the retry: 2 s plus 7 s is 9 s, still the mark, and 2 s
        // more is 11 s, past the ten-second retry, when the new title shows.
        idle(7);
        assertEquals("- - -", NotificationService.currentRadio.nowPlaying);
        idle(2);
        assertEquals("Hadith of the day", NotificationService.currentRadio.nowPlaying);
    }

    @Test
    public void theNotificationShowsStationTitleAndSleepTimeAndItsButtonsSendTheServiceActions() throws Exception {
        Host.stations.setTitle("nur", "Nasheed of the day");
        MainActivity main = startMain();
        pick(main, 3);
        idle(2);
        // A sleep time of 07:05 one day ahead cannot go off during the test; setsleeptimer reads
        // these static fields.
        NotificationService.sleepHour = 7;
        NotificationService.sleepMinute = 5;
        NotificationService.calendar.add(Calendar.DAY_OF_MONTH, 1);
        sendToService("setsleeptimer");
        View view = notificationView();
        assertEquals("Radio Nur", text(view, R.id.status_bar_radio_name));
        assertEquals("Nasheed of the day", text(view, R.id.status_bar_now_playing));
        // The sleep time uses two spaces after the colon, as the timer button does.
        assertEquals("Turns off at 07 :  05", text(view, R.id.status_bar_sleep_time));

        // Notification buttons only queue service starts; nextServiceAction reads the action
        // without running it.
        view.findViewById(R.id.status_bar_play).performClick();
        assertEquals(STOP, nextServiceAction());
        view.findViewById(R.id.status_bar_off).performClick();
        assertEquals(CLOSE, nextServiceAction());
        // After stopping from the main screen, the notification's play button sends PLAY instead
        // of STOP.
        main.findViewById(R.id.main_streamBtn).performClick();
        Host.runServices();
        notificationView().findViewById(R.id.status_bar_play).performClick();
        assertEquals(PLAY, nextServiceAction());
    }

    @Test
    public void lostInternetStopsPlaybackAndReturnsToTheSplash() throws Exception {
        MainActivity main = startMain();
        NotificationService.sleepHour = 7;
        NotificationService.sleepMinute = 5;
        NotificationService.calendar.add(Calendar.DAY_OF_MONTH, 1);
        // The timer is set before the connection is lost, so the end of the test can check that it
        // is still cancelled.
        sendToService("setsleeptimer");
        // Points the connection probe at a refused port, so the next pick finds no internet.
        System.setProperty(Host.PROBE_URL, "http://127.0.0.1:1");
        pick(main, 0);
        assertFalse(NotificationService.isPlaying);
        // The service must broadcast STOPPED before NO_INTERNET.
        assertTrue(states.indexOf("STOPPED") < states.indexOf("NO_INTERNET"));
        assertEquals(SplashActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The service that starts next still cancels the timer that the stopped one set.
        sendToService("abortsleeptimer");
        assertEquals(-1, NotificationService.sleepHour);
    }

    private static TimePickerDialog openTimer(MainActivity main) {
        main.findViewById(R.id.main_setTimerVw).performClick();
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theSleepTimerShowsItsTimeMovesAPastTimeToTomorrowAndCancelClearsIt() throws Exception {
        MainActivity main = startMain();
        Calendar now = Calendar.getInstance();
        // Waits past 00:00, where one minute earlier would give minutes = -1.
        while (now.get(Calendar.HOUR_OF_DAY) == 0 && now.get(Calendar.MINUTE) == 0) {
            Thread.sleep(1000);
            now = Calendar.getInstance();
        }
        // One minute before now, so the time has already passed today and must move to tomorrow;
        // at 14:30 this gives 869, that is 14:29 tomorrow.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - 1;
        Button timer = main.findViewById(R.id.main_setTimerVw);
        // Moved a day ahead to compare against the day the service stores.
        now.add(Calendar.DAY_OF_MONTH, 1);
        // Runs twice to check that the timer can be set again after a cancel.
        for (int pick = 0; pick < 2; pick++) {
            TimePickerDialog dialog = openTimer(main);
            dialog.updateTime(minutes / 60, minutes % 60);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(String.format(" %02d :  %02d", minutes / 60, minutes % 60), timer.getText().toString());
            assertEquals(now.get(Calendar.DAY_OF_YEAR), NotificationService.calendar.get(Calendar.DAY_OF_YEAR));
            assertEquals(minutes / 60, NotificationService.calendar.get(Calendar.HOUR_OF_DAY));
            // Delivers the setsleeptimer start that OK queued.
            Host.runServices();

            openTimer(main).cancel();
            // Cancelling the dialog posts its listener; idling the looper runs it, which resets
            // the button text and queues the abort.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Sleep timer", timer.getText().toString());
            Host.runServices();
            assertEquals(-1, NotificationService.sleepHour);
        }
    }

    @Test
    public void theSleepTimerClosesTheServiceAndTheAppAtItsTime() throws Exception {
        MainActivity main = startMain();
        // A timer set again to a later time replaces the earlier one.
        NotificationService.calendar = Calendar.getInstance();
        // One second ahead, then a day later; after 1.5 s the first time has passed, and no
        // service start may be queued, so the second setting replaced the first.
        NotificationService.calendar.add(Calendar.SECOND, 1);
        sendToService("setsleeptimer");
        NotificationService.calendar.add(Calendar.DAY_OF_MONTH, 1);
        sendToService("setsleeptimer");
        Thread.sleep(1500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // Confirms the timer dialog as it opens; the loop then waits up to 100 × 20 ms = 2 s for
        // the timer to queue a service start, which the second runServices handles.
        openTimer(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertClosesTheApp(main, () -> {
            Host.runServices();
            for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null; i++) {
                Thread.sleep(20);
            }
            Host.runServices();
        });
    }

    /**
     * Expects two exits: one while the service handles the close, and one when the main looper
     * runs what it was posted. MainActivity must be finishing and the sleep time cleared.
     */
    private static void assertClosesTheApp(MainActivity main, Step close) throws Exception {
        expectExit(close);
        expectExit(() -> shadowOf(Looper.getMainLooper()).idle());
        assertTrue(main.isFinishing());
        assertEquals(-1, NotificationService.sleepHour);
    }

    @Test
    public void offBackWhileStoppedAndTheNotificationCloseEndTheServiceAndTheApp() throws Exception {
        MainActivity main = startMain();
        // The off button, back while stopped and the notification's off button each have to close
        // the app; each case starts MainActivity again.
        main.findViewById(R.id.main_OffBtnVw).performClick();
        assertClosesTheApp(main, Host::runServices);

        main = startMain();
        main.onBackPressed();
        assertClosesTheApp(main, Host::runServices);

        main = startMain();
        pick(main, 0);
        notificationView().findViewById(R.id.status_bar_off).performClick();
        assertClosesTheApp(main, Host::runServices);
        assertFalse(NotificationService.isPlaying);
    }
}
