/*
 * Base class for the app's Robolectric tests. Before each test it resets the host, the static
 * fields of NotificationService and MainActivity, and the FirebaseDatabase and
 * LocalBroadcastManager singletons, and it installs a SecurityManager that turns System.exit into
 * ExitException; after each test it puts back the previous manager. Its static helpers drive the
 * app as a user and the system would: startMain launches MainActivity, openStations and chooseRow
 * go through the stations screen and hand its result back, and pick also lets the service play.
 * settle has to follow steps that post work, because the asserts read state that the main looper
 * and background threads write.
 */
package com.welvenex.muslimradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.database.FirebaseDatabase;
import com.welvenex.muslimradio.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Starts every test from a fresh app: the host's part set up, the app's static state and the
 * database stand-in's tree as a new process has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Actions of the service intents that the app starts; tests compare queued service starts
     * against these.
     */
    static final String STOP = "comm.welvenex.muslimradio.action.stop";
    static final String PLAY = "comm.welvenex.muslimradio.action.play";
    static final String CLOSE = "comm.welvenex.muslimradio.action.close";
    /**
     * The manager in place before the test, restored in endProcess so no exit trap is left behind
     * after the test.
     */
    private SecurityManager securityManager;

    /** Thrown where the app calls System.exit. */
    static class ExitException extends SecurityException {
    }

    @Before
    public void startProcess() throws Exception {
        Host.setUp();
        NotificationService.currentRadio = null;
        NotificationService.isPlaying = false;
        NotificationService.isBuffering = false;
        NotificationService.nowPlayingText = null;
        // -1 in sleepHour and sleepMinute means no timer is set, which PlaybackTest checks after
        // cancelling.
        NotificationService.sleepHour = -1;
        NotificationService.sleepMinute = -1;
        NotificationService.sleepTimer = null;
        // Tests add days or seconds to this calendar before sending setsleeptimer, so it has to
        // start at the current time.
        NotificationService.calendar = Calendar.getInstance();
        MainActivity.favoriteRadios = null;
        MainActivity.favoriteRadioNames = null;
        MainActivity.unwantedRadioNames = null;
        // Clears the private static instance fields by reflection, so the next getInstance builds
        // a new database and a new broadcast manager with no data or receivers left over from an
        // earlier test.
        for (Field singleton : Arrays.asList(FirebaseDatabase.class.getDeclaredField("instance"),
                LocalBroadcastManager.class.getDeclaredField("mInstance"))) {
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        securityManager = System.getSecurityManager();
        // checkPermission allows everything, so the setAccessible calls and the setSecurityManager
        // call in endProcess still pass; only exits are blocked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops the exit and unwinds to expectExit, so the test process
                // keeps running.
                throw new ExitException();
            }
        });
    }

    @After
    public void endProcess() {
        System.setSecurityManager(securityManager);
    }

    interface Step {
        void run() throws Exception;
    }

    /**
     * Passes only when the step calls System.exit; a normal return fails the test, and any other
     * exception reaches the caller.
     */
    static void expectExit(Step step) throws Exception {
        try {
            step.run();
            fail("the app did not exit");
        } catch (ExitException expected) {
            // System.exit(0) was called
        }
    }

    /** Lets the main thread, the filter thread and Picasso's batches run. */
    static void settle() throws InterruptedException {
        // Ten rounds of 100 ms looper time and 20 ms real sleep give posted tasks one second of
        // clock and other threads about 200 ms of wall time.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static MainActivity startMain(Intent intent) throws Exception {
        // setClass keeps the caller's extras, such as CURRENT_RADIO, on the launch intent.
        MainActivity main = Host.launch(intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Runs the services MainActivity started, then settles, so their state is in place before
        // the test reads it.
        Host.runServices();
        settle();
        return main;
    }

    static MainActivity startMain() throws Exception {
        return startMain(new Intent());
    }

    /** Opens the stations screen from the main screen's stations button. */
    static StationsListActivity openStations(MainActivity main) throws Exception {
        main.findViewById(R.id.main_StationsBtnVw).performClick();
        Intent intent = Host.nextActivity();
        // The stations button has to start StationsListActivity before it is launched here.
        assertEquals(StationsListActivity.class.getName(), intent.getComponent().getClassName());
        StationsListActivity stations = Host.launch(intent);
        settle();
        return stations;
    }

    static ListView rows(StationsListActivity stations) {
        ListView list = stations.findViewById(R.id.s_radioListView);
        // populateItems lays out the adapter's rows, so getChildAt returns real row views.
        shadowOf(list).populateItems();
        return list;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps row `row` of the stations screen and hands its result back as the system would. */
    static Radio chooseRow(MainActivity main, int row) throws Exception {
        StationsListActivity stations = openStations(main);
        rows(stations).getChildAt(row).performClick();
        Activity activity = stations;
        Intent result = shadowOf(activity).getResultIntent();
        // Passes the result code and intent that the tapped row set to MainActivity's result
        // handling, with the stations screen's intent as the request.
        shadowOf(main).receiveResult(stations.getIntent(), shadowOf(activity).getResultCode(), result);
        return result.getParcelableExtra("CURRENT_RADIO");
    }

    /** Chooses row `row` and lets the service play it. */
    static Radio pick(MainActivity main, int row) throws Exception {
        // chooseRow only queues service intents; runServices and settle let the service act on
        // them.
        Radio radio = chooseRow(main, row);
        Host.runServices();
        settle();
        return radio;
    }
}
