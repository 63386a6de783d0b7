/*
 * Publishes one randomly chosen wallpaper per update, depending on the settings that
 * MuzeiSettingsActivity stores. It takes either a file from the folder under the public Pictures
 * directory named after the app, or an entry of a JSON list fetched from the wallpaper_json URL.
 * After every update, whether it published, found nothing or failed to load the list, it schedules
 * the next one a refresh interval ahead, so the source keeps waking itself.
 */
package com.zensatec.reborn.services;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dm.material.dashboard.velnovik.activities.MuzeiSettingsActivity;
import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.MuzeiArtSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import velnovik.lib.R;

/**
 * The pack's Muzei art source: publishes a random wallpaper, from the pack's wallpaper list
 * or from the wallpapers already downloaded, as the settings of {@link MuzeiSettingsActivity}
 * say.
 */
public class MuzeiService extends MuzeiArtSource {

    private static final String TAG = "MuzeiService";

    /**
     * Shared by both sources; nextInt(n) gives an index from 0 to n - 1.
     */
    private final Random random = new Random();

    public MuzeiService() {
        super(TAG);
    }

    @Override
    protected void onUpdate(int reason) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Downloaded-only takes precedence; the Wi-Fi-only setting matters only when the list
            // is fetched.
            Artwork artwork = prefs.getBoolean(MuzeiSettingsActivity.KEY_DOWNLOADED_ONLY,
                    MuzeiSettingsActivity.DEFAULT_DOWNLOADED_ONLY)
                    ? downloadedArtwork()
                    : onlineArtwork(prefs.getBoolean(MuzeiSettingsActivity.KEY_WIFI_ONLY,
                            MuzeiSettingsActivity.DEFAULT_WIFI_ONLY));
            if (artwork != null) {
                publishArtwork(artwork);
            }
        } catch (IOException | JSONException e) {
            // Only a failed fetch or an unparsable list lands here; it is logged and nothing new
            // is published.
            Log.w(TAG, "No wallpaper list", e);
        }
        int minutes = prefs.getInt(MuzeiSettingsActivity.KEY_REFRESH_DURATION,
                MuzeiSettingsActivity.DEFAULT_REFRESH_DURATION);
        // The long factor keeps the product from overflowing int: 75 minutes becomes 4,500,000 ms
        // after now.
        scheduleUpdate(System.currentTimeMillis() + minutes * 60_000L);
    }

    /** A random file of the folder that the pack downloads wallpapers to, or null. */
    private Artwork downloadedArtwork() {
        String appName = getString(R.string.app_name);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);
        // Only plain files count, not subfolders. listFiles gives null when the folder is missing
        // or unreadable, and that case, like an empty folder, yields no artwork.
        File[] files = folder.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }
        File file = files[random.nextInt(files.length)];
        String name = file.getName();
        // The title drops the last extension: "Canyon.jpg" gives "Canyon", "a.b.png" gives "a.b".
        // The dot > 0 test keeps a name that starts with its only dot, such as ".png", whole.
        int dot = name.lastIndexOf('.');
        return new Artwork.Builder()
                .title(dot > 0 ? name.substring(0, dot) : name)
                .byline(appName)
                .imageUri(Uri.fromFile(file))
                .build();
    }

    /** A random wallpaper of the pack's list, or null when Wi-Fi is asked for and not there. */
    private Artwork onlineArtwork(boolean wifiOnly) throws IOException, JSONException {
        if (wifiOnly) {
            // With no active network, or one that isn't Wi-Fi, nothing is fetched.
            NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network == null || network.getType() != ConnectivityManager.TYPE_WIFI) {
                return null;
            }
        }
        JSONArray wallpapers = new JSONArray(fetch(getString(R.string.wallpaper_json)));
        if (wallpapers.length() == 0) {
            return null;
        }
        // Each entry needs name, author and url strings; a missing one throws JSONException, which
        // onUpdate handles.
        JSONObject wallpaper = wallpapers.getJSONObject(random.nextInt(wallpapers.length()));
        return new Artwork.Builder()
                .title(wallpaper.getString("name"))
                .byline(wallpaper.getString("author"))
                .imageUri(Uri.parse(wallpaper.getString("url")))
                .build();
    }

    /**
     * Returns the body as UTF-8 text with lines rejoined by '\n'. An HTTP error status or a
     * refused connection surfaces as an IOException from getInputStream, and the connection is
     * closed after the reader either way.
     */
    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder body = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                body.append(line).append('\n');
            }
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }
}
