/*
 * Builds a settings screen in code that shows the stored refresh interval as hour and minute
 * pickers and two check boxes. Save writes them to the default SharedPreferences under the public
 * keys below, which the art source reads on each update. It then starts the service from
 * getMuzeiServiceClass with the update action so the new values take effect at once. A zero
 * interval or Back leaves the stored values as they were.
 */
package com.dm.material.dashboard.velnovik.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.muzei.api.MuzeiArtSource;

import velnovik.lib.R;

/**
 * The settings screen of a Muzei art source: how often the wallpaper changes, and where it
 * comes from. Subclasses name the art source service in {@link #getMuzeiServiceClass()}.
 */
public abstract class MuzeiSettingsActivity extends Activity {

    /** Keys and defaults of the settings in the app's default SharedPreferences. */
    public static final String KEY_REFRESH_DURATION = "muzei_refresh_duration";
    public static final String KEY_WIFI_ONLY = "muzei_wifi_only";
    public static final String KEY_DOWNLOADED_ONLY = "muzei_downloaded_only";
    /**
     * Minutes between updates; 60 shows as 1 hour 0 minutes.
     */
    public static final int DEFAULT_REFRESH_DURATION = 60;
    public static final boolean DEFAULT_WIFI_ONLY = false;
    public static final boolean DEFAULT_DOWNLOADED_ONLY = false;

    /**
     * Set in onCreate and read back on Save, so onCreate must run before a menu tap. The hour
     * picker is added before the minute picker and the Wi-Fi box before the downloaded box, and
     * code that finds these views by position relies on that order.
     */
    private NumberPicker hour;
    private NumberPicker minute;
    private CheckBox wifiOnly;
    private CheckBox downloadedOnly;

    /** The art source service that these settings belong to. */
    @NonNull
    public abstract Class<?> getMuzeiServiceClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int duration = prefs.getInt(KEY_REFRESH_DURATION, DEFAULT_REFRESH_DURATION);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 density-independent pixels turned into pixels: at density 2.0 this is 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView label = new TextView(this);
        label.setText(R.string.muzei_refresh_duration);
        root.addView(label);

        LinearLayout pickers = new LinearLayout(this);
        // The stored minutes are split for display: 150 gives 150 / 60 = 2 hours and 150 % 60 = 30
        // minutes. The pickers run 0–23 and 0–59, so the largest interval that can be saved is
        // 1439 minutes.
        hour = addPicker(pickers, R.string.hour, 23, duration / 60);
        minute = addPicker(pickers, R.string.minute, 59, duration % 60);
        root.addView(pickers);

        wifiOnly = addCheckBox(root, R.string.muzei_wifi_only, prefs.getBoolean(KEY_WIFI_ONLY, DEFAULT_WIFI_ONLY));
        downloadedOnly = addCheckBox(root, R.string.muzei_downloaded_only,
                prefs.getBoolean(KEY_DOWNLOADED_ONLY, DEFAULT_DOWNLOADED_ONLY));
        setContentView(root);
    }

    private NumberPicker addPicker(ViewGroup parent, int label, int max, int value) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(label);
        column.addView(text);
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        column.addView(picker);
        parent.addView(column);
        return picker;
    }

    private CheckBox addCheckBox(ViewGroup parent, int label, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(checked);
        parent.addView(box);
        return box;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_muzei, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_save) {
            return super.onOptionsItemSelected(item);
        }
        // Recombines the pickers into minutes: 2 h 30 min gives 2 * 60 + 30 = 150.
        int duration = hour.getValue() * 60 + minute.getValue();
        // A zero interval is refused: the toast says the settings are ignored and the screen stays
        // open, with true marking the tap as handled.
        if (duration == 0) {
            Toast.makeText(this, R.string.muzei_settings_ignored, Toast.LENGTH_SHORT).show();
            return true;
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(KEY_REFRESH_DURATION, duration)
                .putBoolean(KEY_WIFI_ONLY, wifiOnly.isChecked())
                .putBoolean(KEY_DOWNLOADED_ONLY, downloadedOnly.isChecked())
                .apply();
        // Asks the art source to update now, so it publishes with the new settings and schedules
        // its next wake-up from the new interval.
        startService(new Intent(this, getMuzeiServiceClass()).setAction(MuzeiArtSource.ACTION_UPDATE));
        Toast.makeText(this, R.string.muzei_settings_saved, Toast.LENGTH_SHORT).show();
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back never saves: the toast reports the changes as ignored, then super closes the
        // screen.
        Toast.makeText(this, R.string.muzei_settings_ignored, Toast.LENGTH_SHORT).show();
        super.onBackPressed();
    }
}
