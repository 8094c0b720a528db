/*
 * Checks StreamMetadataReader against the local station server: a title set on the server comes
 * back as it was set, a blank title comes back empty, and a station without a title makes both
 * fetching and reading throw. It also checks that a background fetch which finishes late still
 * stores its title on the Radio, and that a Radio keeps its fields across a Parcel round trip.
 */
package com.welvenex.muslimradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import com.welvenex.muslimradio.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The rules that jobs 4 and 7 rest on: reading ICY titles, and a station crossing a parcel. */
public class StreamMetadataReaderTest extends AppTestCase {

    /**
     * Reads from the local StationServer on port 18650, where the station name picks the title
     * given to Host.stations.setTitle.
     */
    private static StreamMetadataReader fetch(String station) throws Exception {
        StreamMetadataReader reader = new StreamMetadataReader();
        reader.setStreamUrl(new URL("http://127.0.0.1:18650/stream/" + station));
        reader.fetchMetadata();
        return reader;
    }

    @Test
    public void readsTheTitleOfTheFirstBlockEmptyWhenBlankAndNothingWithoutMetadata() throws Exception {
        Host.stations.setTitle("reader", "Tafsir; part 2 – الفاتحة");
        assertEquals("Tafsir; part 2 – الفاتحة", fetch("reader").getStreamTitle());
        Host.stations.setTitle("blank", "");
        assertEquals("", fetch("blank").getStreamTitle());

        StreamMetadataReader plain = new StreamMetadataReader();
        plain.setStreamUrl(new URL("http://127.0.0.1:18650/stream/plain"));
        // Without a title the server sends no icy-metaint header, and the reader throws instead of
        // returning an empty title.
        assertThrows(NumberFormatException.class, plain::fetchMetadata);
        assertThrows(NullPointerException.class, plain::getStreamTitle);

        // A fetch that ends after the next poll made a new reader still stores its own title.
        List<Runnable> fetches = new ArrayList<>();
        // Queues each AsyncTask's work in the list instead of running it, so the test decides when
        // each fetch runs.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        Radio radio = new Radio("Reader", "http://127.0.0.1:18650/stream/reader", "", "", "", "", "", 0, 0, 0);
        radio.getNowPlaying();
        fetches.get(0).run();
        // This second poll's fetch stays queued and never runs, so the title asserted below can
        // only come from the first fetch, whose result the looper delivers on idle().
        radio.getNowPlaying();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tafsir; part 2 – الفاتحة", radio.nowPlaying);
    }

    @Test
    public void aStationKeepsEveryFieldAcrossAParcel() {
        Radio radio = new Radio("Adhan FM", "http://127.0.0.1:18650/stream/adhan", "image", "Morocco", "Arabic", "96 kbps", "Adhan", 1, 2, 3);
        radio.setRadioId("station3");
        Parcel parcel = Parcel.obtain();
        radio.writeToParcel(parcel, 0);
        // Rewinds so that createFromParcel reads from the first byte written.
        parcel.setDataPosition(0);
        // Compares toString output, so the check covers exactly the fields that Radio.toString
        // prints, including the id set above.
        assertEquals(radio.toString(), Radio.CREATOR.createFromParcel(parcel).toString());
    }
}
