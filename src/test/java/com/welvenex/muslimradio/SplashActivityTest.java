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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the start checks the connection before it opens the main screen. */
public class SplashActivityTest extends AppTestCase {

    private static SplashActivity start() throws Exception {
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
        System.setProperty(Host.PROBE_URL, "http://127.0.0.1:1");
        SplashActivity splash = start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No internet connection", ((TextView) dialog.findViewById(R.id.titleTxtVw)).getText().toString());
        assertNull(Host.nextActivity());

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
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancelBtnVw).performClick();
        assertTrue(splash.isFinishing());
        assertNull(Host.nextActivity());
    }
}
