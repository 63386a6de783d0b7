/*
 * Robolectric tests of the art source, fed the intent that the settings screen starts after saving
 * a 1 h 15 min interval through MuzeiActivityTest.save. Each test runs the service on that intent
 * synchronously and reads back what it published. A local HTTP server on port 8079 serves the
 * wallpaper list. Every case, including those that publish nothing, must leave an alarm for the
 * service one interval ahead.
 */
package com.zensatec.reborn.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.google.android.apps.muzei.api.Artwork;
import com.sun.net.httpserver.HttpServer;
import com.zensatec.reborn.activities.MuzeiActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MuzeiServiceTest {

    /**
     * Null when no list is served; stopServer frees the port after each test so the next one can
     * bind it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the given body as the wallpaper list at the address that wallpaper_json names. */
    private void serve(byte[] list) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8079), 0);
        server.createContext("/wallpapers.json", exchange -> {
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        server.start();
    }

    /** Sends the service the intent that the settings screen starts it with; returns what it published. */
    private static Artwork update(Intent intent) {
        // handleIntent runs onHandleIntent on the test thread, so the update has finished before
        // getCurrentArtwork reads it; null means nothing was published.
        return Robolectric.buildIntentService(MuzeiService.class, intent).create().handleIntent().get()
                .getCurrentArtwork();
    }

    private static Intent saveSettings(boolean wifiOnly, boolean downloadedOnly) {
        // 1 hour 15 minutes is stored as 75 minutes, the interval that the alarm check expects.
        return shadowOf(MuzeiActivityTest.save(1, 15, wifiOnly, downloadedOnly)).getNextStartedService();
    }

    /** Checks that the next update is scheduled one refresh duration (1 h 15 min) ahead. */
    private static void assertNextUpdateScheduled(long before) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        long delay = 75 * 60_000L;
        // The service reads the clock after before was taken and before this check, so the trigger
        // lies between before + 4,500,000 ms and now + 4,500,000 ms.
        assertTrue(alarm.getTriggerAtMs() >= before + delay && alarm.getTriggerAtMs() <= System.currentTimeMillis() + delay);
        assertEquals(MuzeiService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void updatePublishesAWallpaperOfTheListAndSchedulesTheNext() throws IOException {
        // Read from a path relative to the working directory; its entries carry the three titles
        // checked below.
        serve(Files.readAllBytes(Paths.get("stubs/wallpapers.json")));
        long before = System.currentTimeMillis();

        Artwork artwork = update(saveSettings(false, false));

        assertTrue(Arrays.asList("Red Dunes", "Blue Lake", "Green Hills").contains(artwork.getTitle()));
        assertEquals("Icon Pack", artwork.getByline());
        assertTrue(artwork.getImageUri().toString().startsWith("http://localhost:8079/"));
        assertNextUpdateScheduled(before);
    }

    @Test
    public void downloadedOnlyPublishesADownloadedFile() throws IOException {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Icon Pack");
        // Saved while the folder is still missing, so the first update finds no files and
        // publishes nothing; the same intent is reused once the folder holds two empty files.
        Intent intent = saveSettings(false, true);
        assertNull(update(intent));

        // mkdirs returning true also shows the folder did not exist before.
        assertTrue(folder.mkdirs());
        File first = new File(folder, "Aurora.png");
        File second = new File(folder, "Canyon.jpg");
        assertTrue(first.createNewFile() && second.createNewFile());
        long before = System.currentTimeMillis();

        Artwork artwork = update(intent);

        // The title is the file name without its extension, and the image URI must point at that
        // same file in the folder.
        assertTrue(artwork.getTitle().equals("Aurora") || artwork.getTitle().equals("Canyon"));
        assertEquals(Uri.fromFile(new File(folder, artwork.getImageUri().getLastPathSegment())), artwork.getImageUri());
        assertEquals("Icon Pack", artwork.getByline());
        assertNextUpdateScheduled(before);
    }

    @Test
    public void nothingToPublishStillSchedulesTheNextUpdate() throws IOException {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network is active, so the Wi-Fi-only update fetches nothing.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        serve(Files.readAllBytes(Paths.get("stubs/wallpapers.json")));
        long before = System.currentTimeMillis();
        assertNull("wifi only on a mobile network", update(saveSettings(true, false)));
        assertNextUpdateScheduled(before);

        Intent intent = saveSettings(false, false);
        // With the server gone, the fetch fails with an IOException.
        server.stop(0);
        server = null;
        assertNull("list unreachable", update(intent));
        assertNextUpdateScheduled(before);

        // A body that isn't a JSON array makes parsing throw JSONException; the next update must
        // still be scheduled.
        serve("<html>".getBytes());
        assertNull("list not JSON", update(intent));
        assertNextUpdateScheduled(before);
    }
}
