package com.welvenex.muslimradio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The host's part, which Robolectric does not play by itself: the station server, the
 * connectivity probe routed to this machine, Picasso's provider, the stations' URLs known to
 * ShadowMediaPlayer, and the delivery of the intents that the app starts to its activities and
 * to its one service instance. Only the start runner and the tests use it, never the app.
 */
public final class Host {
    /** Where https requests (the app's probe of https://www.google.com) go instead. */
    public static final String PROBE_URL = "probe.url";
    public static final String ONLINE = "http://127.0.0.1:" + StationServer.PORT;
    public static StationServer stations;
    private static ServiceController<? extends Service> service;
    private static int startId;

    private Host() {
    }

    /** Run before the app starts: in every test, and once by the start runner. */
    public static void setUp() throws Exception {
        if (stations == null) {
            stations = new StationServer();
            try {
                URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        return new URL(System.getProperty(PROBE_URL) + url.getFile()).openConnection();
                    }
                });
            } catch (Error alreadySet) {
                // set by an earlier sandbox of this JVM
            }
        }
        System.setProperty(PROBE_URL, ONLINE);
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = null;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> componentClass(Intent intent) throws ClassNotFoundException {
        return (Class<T>) Class.forName(intent.getComponent().getClassName());
    }

    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Host.<T>componentClass(intent), intent).setup().get();
    }

    /** The one service instance, or null before the app started it or after it stopped itself. */
    public static Service service() {
        return service == null ? null : service.get();
    }

    /** Lets the main thread run, then hands every service intent that the app sent to the service. */
    public static void runServices() throws ClassNotFoundException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(componentClass(intent), intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    /** The next activity of the app that was started and not launched yet, or null. */
    public static Intent nextActivity() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null) return intent;
        }
        return null;
    }
}
