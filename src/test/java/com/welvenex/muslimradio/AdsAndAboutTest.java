/*
 * Checks in the running app that the rewarded video hides the ad button and stores the time it was
 * watched, that ads come back after a week, that network country "ma" builds no ads but still
 * plays, that the interstitial shows on every third pick only while ads are on, and that the About
 * screen's buttons start the right intents. Each test starts MainActivity through
 * AppTestCase.startMain and reads views, dialogs, preferences and started intents through
 * Robolectric shadows.
 */
package com.welvenex.muslimradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.welvenex.muslimradio.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 13 and the interstitial of job 4: ads and hiding them; job 14: the About screen. */
public class AdsAndAboutTest extends AppTestCase {
    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The hide-ads button's visibility is how these tests tell whether ads are on: VISIBLE while
     * they are, INVISIBLE once they are hidden.
     */
    private static int hideAdsVisibility(MainActivity main) {
        return main.findViewById(R.id.hideAdsBtnVw).getVisibility();
    }

    /**
     * Opens the hide-ads dialog and confirms it; the dialog must close on OK for the hidden state
     * to be stored.
     */
    private static void watchTheRewardedVideo(MainActivity main) {
        main.findViewById(R.id.hideAdsBtnVw).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.okBtnVw).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theRewardedVideoHidesAdsForAWeekAcrossRestarts() throws Exception {
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, hideAdsVisibility(main));
        watchTheRewardedVideo(main);
        assertEquals(View.INVISIBLE, hideAdsVisibility(main));
        long stored = preferences().getLong("lastAdmobAdsInteractDate", 0);
        // The stored interaction time must be within one minute of now, so it is the time of the
        // click.
        assertTrue(System.currentTimeMillis() - stored < 60000);

        assertEquals(View.INVISIBLE, hideAdsVisibility(startMain()));
        // Moves the stored time back by 604800016 ms, 16 ms past seven days of 604800000 ms, so
        // the next start shows the button again.
        preferences().edit().putLong("lastAdmobAdsInteractDate", stored - 604800016L).commit();
        assertEquals(View.VISIBLE, hideAdsVisibility(startMain()));
    }

    @Test
    public void noAdsAreBuiltWhenTheNetworkCountryIsMa() throws Exception {
        // Every later station pick in this test runs with the network country set to "ma".
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("ma");
        MainActivity main = startMain();
        assertEquals(View.INVISIBLE, hideAdsVisibility(main));
        // Playback must still start when no ads were built.
        pick(main, 0);
        assertTrue(NotificationService.isPlaying);
    }

    @Test
    public void everyThirdPickShowsTheInterstitialWhileAdsAreOn() throws Exception {
        MainActivity main = startMain();
        List<Integer> shown = new ArrayList<>();
        // A one-element array lets the anonymous InterstitialAd read the loop counter, because a
        // captured local must be effectively final.
        int[] picks = {0};
        // Puts an ad that always reports loaded into MainActivity's private interstitialAd field,
        // so each call to show records the pick number it came on.
        Field interstitial = MainActivity.class.getDeclaredField("interstitialAd");
        interstitial.setAccessible(true);
        interstitial.set(main, new InterstitialAd(main) {
            @Override
            public boolean isLoaded() {
                return true;
            }

            @Override
            public void show() {
                shown.add(picks[0]);
            }
        });
        // Picks 1 to 7 alternate rows 0 and 1 through picks % 2, so no two picks in a row choose
        // the same station; 3 and 6 are the only multiples of three among them.
        for (picks[0] = 1; picks[0] <= 7; picks[0]++) {
            chooseRow(main, picks[0] % 2);
        }
        assertEquals(Arrays.asList(3, 6), shown);
        watchTheRewardedVideo(main);
        // Picks 8 to 10 include 9, a multiple of three, yet the list must stay at 3 and 6 because
        // ads are now hidden.
        for (; picks[0] <= 10; picks[0]++) {
            chooseRow(main, picks[0] % 2);
        }
        assertEquals(Arrays.asList(3, 6), shown);
    }

    /**
     * Taps the page button and returns the data of the ACTION_VIEW intent it starts.
     */
    private static String pageButtonUrl(AboutActivity about) {
        about.findViewById(R.id.fbBtnVw).performClick();
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void aboutShowsNameAndVersionAndItsButtonsOpenThePageShareRateAndGoBack() throws Exception {
        startMain().findViewById(R.id.aboutBtnVw).performClick();
        AboutActivity about = Host.launch(Host.nextActivity());
        assertEquals("Muslim Radio\n1.0", ((TextView) about.findViewById(R.id.versionNameVw)).getText().toString());

        // With no package named com.facebook.katana installed, the button opens the web address.
        // Installing that package again with another version code replaces the entry, so 3002850
        // gives the facewebmodal link and 3002849 gives the page link.
        assertEquals("https://www.facebook.com/SampleRadioPage", pageButtonUrl(about));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        shadowOf(context.getPackageManager()).installPackage(facebook);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/SampleRadioPage", pageButtonUrl(about));
        facebook.versionCode = 3002849;
        shadowOf(context.getPackageManager()).installPackage(facebook);
        assertEquals("fb://page/SampleRadioPage", pageButtonUrl(about));

        about.findViewById(R.id.shareBtnVw).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in EXTRA_INTENT, and its text ends with the store
        // link after a blank line.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nhttps://play.google.com/store/apps/details?id=com.welvenex.muslimradio"));

        about.findViewById(R.id.rateBtnVw).performClick();
        assertEquals("Review Completed, Thank You!", ShadowToast.getTextOfLatestToast());

        about.findViewById(R.id.backBtnVw).performClick();
        assertTrue(about.isFinishing());
    }
}
