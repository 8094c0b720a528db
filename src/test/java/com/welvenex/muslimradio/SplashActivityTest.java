/*
 * Checks the start-up connection check of SplashActivity. When the probe is answered it opens
 * MainActivity and finishes. When the probe stays silent or there is no active network, it shows
 * the no-internet dialog, whose try-again button checks again and whose off button finishes
 * without opening anything. The probe address comes from the Host.PROBE_URL system property, and
 * settle lets the background check and its result on the main thread run before the asserts.
 */
package com.welvenex.muslimradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.welvenex.muslimradio.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Job 1: the start checks the connection before it opens the main screen. */
public class SplashActivityTest extends AppTestCase {

    private static SplashActivity start() throws Exception {
        // Launches the splash with the same action and category the launcher uses.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = Host.launch(launcher);
        settle();
        return splash;
    }

    private static void assertOpensMain(SplashActivity splash) {
        assertEquals(MainActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void onlineOpensTheMainScreen() throws Exception {
        assertOpensMain(start());
    }

    @Test
    public void offlineShowsTheDialogWhoseTryAgainChecksAgainAndOffFinishes() throws Exception {
        SplashActivity splash;
        // A probe that is accepted but never answered counts as offline after its read timeout.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Accepts each connection and holds it 6 s without replying; closing the server makes
            // accept throw, which ends the thread.
            new Thread(() -> {
                try {
                    while (true) try (Socket held = silent.accept()) {
                        Thread.sleep(6000);
                    }
                } catch (Exception closed) {
                    // the test has closed the server
                }
            }).start();
            System.setProperty(Host.PROBE_URL, "http://127.0.0.1:" + silent.getLocalPort());
            long started = System.nanoTime();
            splash = start();
            // The check must give up within 5 s, which is before the server lets go of the socket
            // at 6 s.
            assertTrue(System.nanoTime() - started < 5_000_000_000L);
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No internet connection", ((TextView) dialog.findViewById(R.id.titleTxtVw)).getText().toString());
        // Nothing may be started while the dialog shows.
        assertNull(Host.nextActivity());

        // With the probe set to ONLINE, try again succeeds and opens MainActivity.
        System.setProperty(Host.PROBE_URL, Host.ONLINE);
        dialog.findViewById(R.id.okBtnVw).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertOpensMain(splash);
    }

    @Test
    public void noNetworkShowsTheDialogAndOffFinishes() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the dialog shows.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancelBtnVw).performClick();
        assertTrue(splash.isFinishing());
        assertNull(Host.nextActivity());

        // A check still running when the splash is recreated, as on rotation, shows its dialog
        // only for the new splash.
        List<Runnable> checks = new ArrayList<>();
        // Queues the background checks instead of running them, so the first check is still
        // pending when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(SplashActivity.class).setup().recreate();
        checks.forEach(Runnable::run);
        settle();
        // Checks from both the first splash and the recreated one run, yet only one more dialog is
        // shown.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
