/*
 * Drives the stations screen from MainActivity against the four stations that Host puts in the
 * database. It covers the catalogue passed in RADIOS_LIST, what each row shows, the unwanted and
 * favourite name lists kept in default shared preferences as JSON arrays, the service actions that
 * choosing queues, the favourite hearts on rows and on the main screen, and reports that update
 * counts in the database. A settle after each change to the database or the switch lets listeners
 * and filtering finish before rows are read.
 */
package com.welvenex.muslimradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.welvenex.muslimradio.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 2 to 5 and 12: the catalogue, the stations screen, choosing, favourites and reports. */
public class StationsTest extends AppTestCase {

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The catalogue MainActivity passes to the stations screen, in database key order.
     */
    private static ArrayList<Radio> catalogue(StationsListActivity stations) {
        return stations.getIntent().getParcelableArrayListExtra("RADIOS_LIST");
    }

    /**
     * Reads the names of the laid-out rows, so call it on a list returned by rows.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.radioNameTxt));
        }
        return names;
    }

    /**
     * Actions of the service starts still queued, in the order they were made.
     */
    private static List<String> pendingServiceActions() {
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void catalogueHoldsTheDatabaseStationsByKeyAndFollowsChanges() throws Exception {
        MainActivity main = startMain();
        ArrayList<Radio> radios = catalogue(openStations(main));
        assertEquals(4, radios.size());
        // Keys run station1 to station4, so index 1 holds station2.
        assertEquals("station2", radios.get(1).getRadioId());
        assertEquals("Sunnah Talk", radios.get(1).getRadioName());

        Radio added = new Radio("Radio Salam", "http://127.0.0.1:18650/stream/salam", "", "Jordan", "Arabic", "64 kbps", "Quran", 0, 0, 0);
        // Writing a fifth child must reach the next catalogue, after settle, as index 4.
        FirebaseDatabase.getInstance().getReference("Stations").child("station5").setValue(added);
        settle();
        radios = catalogue(openStations(main));
        assertEquals(5, radios.size());
        assertEquals("station5", radios.get(4).getRadioId());
        assertEquals("Radio Salam", radios.get(4).getRadioName());
    }

    @Test
    public void rowsShowEachStationWithItsImageAndTheSpeakerOnThePlayingOne() throws Exception {
        MainActivity main = startMain();
        // Picking row 1 means only row 1 shows the speaker.
        pick(main, 1);
        ListView list = rows(openStations(main));
        // Lets the row image load before it is checked.
        settle();
        View row = list.getChildAt(1);
        assertEquals("Sunnah Talk", text(row, R.id.radioNameTxt));
        assertEquals("Lectures", text(row, R.id.radioTypeVw));
        assertEquals("United Kingdom", text(row, R.id.radioCountryTxt));
        assertEquals("English", text(row, R.id.radioLangTxt));
        assertEquals("64 kbps", text(row, R.id.radioQualityTxt));
        assertNotNull(((ImageView) row.findViewById(R.id.radioImageVw)).getDrawable());
        assertEquals(View.VISIBLE, row.findViewById(R.id.speakerVw).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.speakerVw).getVisibility());
    }

    @Test
    public void unwantedStationsAreLeftOutTheToggleShowsFavouritesOnlyAndCloseFinishes() throws Exception {
        // Adhan FM is both unwanted and a favourite; it must be left out of both the full list and
        // the favourites-only list.
        preferences().edit().putString("unwantedRadioListNames", "[\"Adhan FM\"]")
                .putString("favoritedRadioListNames", "[\"Radio Nur\",\"Adhan FM\"]").commit();
        StationsListActivity stations = openStations(startMain());
        assertEquals(Arrays.asList("Quran Kareem Radio", "Sunnah Talk", "Radio Nur"), names(rows(stations)));

        stations.findViewById(R.id.favOnlySwitchVw).performClick();
        settle();
        assertEquals(Collections.singletonList("Radio Nur"), names(rows(stations)));
        stations.findViewById(R.id.favOnlySwitchVw).performClick();
        settle();
        assertEquals(3, rows(stations).getChildCount());

        stations.findViewById(R.id.s_btnCloseList).performClick();
        assertTrue(stations.isFinishing());

        // Launched without a catalogue, the switch leaves the loading view showing.
        StationsListActivity empty = Host.launch(new Intent(RuntimeEnvironment.getApplication(), StationsListActivity.class));
        empty.findViewById(R.id.favOnlySwitchVw).performClick();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.s_loadingVw).getVisibility());
    }

    @Test
    public void favouritesOnlyListsANameStoredTwiceTwiceAndNothingWhenNoneAreSaved() throws Exception {
        MainActivity main = startMain();
        StationsListActivity stations = openStations(main);
        stations.findViewById(R.id.favOnlySwitchVw).performClick();
        settle();
        // With no saved favourites the favourites-only list is empty.
        assertEquals(0, rows(stations).getChildCount());

        // A name stored twice must give two rows.
        preferences().edit().putString("favoritedRadioListNames", "[\"Sunnah Talk\",\"Sunnah Talk\"]").commit();
        stations = openStations(startMain());
        stations.findViewById(R.id.favOnlySwitchVw).performClick();
        settle();
        assertEquals(Arrays.asList("Sunnah Talk", "Sunnah Talk"), names(rows(stations)));
    }

    @Test
    public void choosingPlaysTheStationAnotherStopsTheOldAndTheSameOnlyRestartsWhenStopped() throws Exception {
        MainActivity main = startMain();
        Radio first = pick(main, 0);
        assertEquals("station1", first.getRadioId());
        assertEquals("Quran Kareem Radio", NotificationService.currentRadio.getRadioName());
        assertTrue(NotificationService.isPlaying);

        chooseRow(main, 1);
        // Choosing a different station while one plays queues STOP, then PLAY.
        assertEquals(Arrays.asList(STOP, PLAY), pendingServiceActions());
        Host.runServices();
        settle();
        assertEquals("Sunnah Talk", NotificationService.currentRadio.getRadioName());
        assertTrue(NotificationService.isPlaying);

        chooseRow(main, 1);
        // The same station while it plays queues nothing; once stopped it queues only PLAY.
        assertEquals(Collections.emptyList(), pendingServiceActions());
        main.findViewById(R.id.main_streamBtn).performClick();
        Host.runServices();
        assertFalse(NotificationService.isPlaying);
        chooseRow(main, 1);
        assertEquals(Collections.singletonList(PLAY), pendingServiceActions());
    }

    @Test
    public void mainStartedWithAStationPlaysIt() throws Exception {
        Radio radio = new Radio("Adhan FM", "http://127.0.0.1:18650/stream/adhan", "", "Morocco", "Arabic", "96 kbps", "Adhan", 0, 0, 2);
        MainActivity main = startMain(new Intent().putExtra("CURRENT_RADIO", radio));
        assertEquals("Adhan FM", NotificationService.currentRadio.getRadioName());
        assertTrue(NotificationService.isPlaying);
        assertEquals("Adhan FM", ((TextView) main.findViewById(R.id.main_radioNameVw)).getText().toString());
    }

    @Test
    public void heartsAddAndRemoveFavouritesWhichAreSavedAcrossARestart() throws Exception {
        MainActivity main = startMain();
        pick(main, 3);
        View row = rows(openStations(main)).getChildAt(0);
        // The row heart adds the first station; the main screen then plays Radio Nur, row 3.
        row.findViewById(R.id.favbtnVw).performClick();
        assertTrue(((CheckBox) row.findViewById(R.id.favoritedCheckBox)).isChecked());
        assertEquals("[\"Quran Kareem Radio\"]", preferences().getString("favoritedRadioListNames", null));

        View heart = main.findViewById(R.id.main_favBtnVw);
        CheckBox mainCheckBox = main.findViewById(R.id.main_favoritCheckBox);
        heart.performClick();
        assertTrue(mainCheckBox.isChecked());
        assertEquals("[\"Quran Kareem Radio\",\"Radio Nur\"]", preferences().getString("favoritedRadioListNames", null));
        // Tracing the list: the heart removes Radio Nur, leaving Quran Kareem Radio; the row heart
        // removes that, leaving nothing; the heart adds Radio Nur, which is then the only name.
        heart.performClick();
        assertFalse(mainCheckBox.isChecked());
        row.findViewById(R.id.favbtnVw).performClick();
        heart.performClick();
        assertEquals("[\"Radio Nur\"]", preferences().getString("favoritedRadioListNames", null));

        // Clearing the static cache makes the new start read the names from preferences, so the
        // list has to come from what was saved.
        MainActivity.favoriteRadioNames = null;
        StationsListActivity stations = openStations(startMain());
        stations.findViewById(R.id.favOnlySwitchVw).performClick();
        settle();
        assertEquals(Collections.singletonList("Radio Nur"), names(rows(stations)));
    }

    @Test
    public void eachReportReasonCountsWritesTheStationUnderItsIdStopsItAndHidesIt() throws Exception {
        MainActivity main = startMain();
        // One button per reason, indexed like the three counters read below.
        int[] reasons = {R.id.notWorkingBtn, R.id.stream_music, R.id.misinfoBtnVw};
        for (int reason = 0; reason < 3; reason++) {
            // Each round picks row 0 again; the last report hid that station, so row 0 is now the
            // next one and each reason goes to a different station.
            Radio reported = pick(main, 0);
            // Counts before the report, read from the chosen radio, in the same order as reasons.
            int[] counts = {reported.getReported_NotWorking(), reported.getReported_StreamsMusic(), reported.getReported_Misinformation()};
            main.findViewById(R.id.main_repportBtnVw).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            dialog.findViewById(reasons[reason]).performClick();
            // After a reason is chosen the dialog shows its thanks and hides the reason buttons.
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.thanksTxtVw).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.notWorkingBtn).getVisibility());
            Host.runServices();
            settle();
            assertFalse(NotificationService.isPlaying);
            assertNull(NotificationService.currentRadio);
            assertTrue(preferences().getString("unwantedRadioListNames", "").contains(reported.getRadioName()));

            StationsListActivity stations = openStations(main);
            Radio stored = null;
            // Finds the stored record by id in the new catalogue, whose order can differ from the
            // rows.
            for (Radio radio : catalogue(stations)) {
                if (radio.getRadioId().equals(reported.getRadioId())) stored = radio;
            }
            // Only the chosen reason's count grows by one; the other two must be unchanged.
            assertEquals(counts[0] + (reason == 0 ? 1 : 0), stored.getReported_NotWorking());
            assertEquals(counts[1] + (reason == 1 ? 1 : 0), stored.getReported_StreamsMusic());
            assertEquals(counts[2] + (reason == 2 ? 1 : 0), stored.getReported_Misinformation());
            assertFalse(names(rows(stations)).contains(reported.getRadioName()));
        }
    }
}
