/*
 * Robolectric tests of the settings screen, driven through its views. save fills the pickers and
 * boxes found by position, builds the options menu and taps Save. The tests then check the stored
 * preferences, the started service intent, the toast and whether the screen closes. The first test
 * reopens the screen to see the stored values come back; the second checks that a zero interval
 * and Back store nothing. The service tests reuse save to get their update intent.
 */
package com.zensatec.reborn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import com.google.android.apps.muzei.api.MuzeiArtSource;
import com.zensatec.reborn.services.MuzeiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import velnovik.lib.R;

@RunWith(RobolectricTestRunner.class)
public class MuzeiActivityTest {

    /**
     * The tests rely on these preferences starting empty, as Robolectric gives each test a fresh
     * application.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The views of the given class on the screen, in the order they are laid out. */
    static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        // A matching view is collected and not searched further. Other groups are walked depth
        // first in child order, so the list follows the order the screen added its views: hours
        // before minutes, the Wi-Fi box before the downloaded box.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** Opens the screen, sets hours, minutes and the two boxes, and taps Save. */
    public static MuzeiActivity save(int hours, int minutes, boolean wifiOnly, boolean downloadedOnly) {
        // setup takes the activity through create, start and resume, so the views and fields exist
        // before they are set.
        MuzeiActivity activity = Robolectric.buildActivity(MuzeiActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        List<NumberPicker> pickers = views(content, NumberPicker.class, new ArrayList<>());
        pickers.get(0).setValue(hours);
        pickers.get(1).setValue(minutes);
        List<CheckBox> boxes = views(content, CheckBox.class, new ArrayList<>());
        boxes.get(0).setChecked(wifiOnly);
        boxes.get(1).setChecked(downloadedOnly);
        assertNotNull(activity.getActionBar());
        // The menu is inflated into a RoboMenu and its item handed straight to
        // onOptionsItemSelected, standing in for a tap.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_save);
        assertEquals("Save", item.getTitle().toString());
        activity.onOptionsItemSelected(item);
        return activity;
    }

    @Test
    public void saveStoresTheSettingsAndUpdatesTheArtSource() {
        MuzeiActivity activity = save(2, 30, true, false);

        // 2 h 30 min is stored as 2 * 60 + 30 = 150; the -1 default would reveal a missing key.
        assertEquals(150, prefs().getInt("muzei_refresh_duration", -1));
        assertTrue(prefs().getBoolean("muzei_wifi_only", false));
        assertFalse(prefs().getBoolean("muzei_downloaded_only", true));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(MuzeiService.class.getName(), started.getComponent().getClassName());
        assertEquals(MuzeiArtSource.ACTION_UPDATE, started.getAction());
        assertEquals("Muzei settings saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // A new screen reading the stored 150 must show 2 and 30 again.
        MuzeiActivity reopened = Robolectric.buildActivity(MuzeiActivity.class).setup().get();
        View content = reopened.findViewById(android.R.id.content);
        List<NumberPicker> pickers = views(content, NumberPicker.class, new ArrayList<>());
        assertEquals(2, pickers.get(0).getValue());
        assertEquals(30, pickers.get(1).getValue());
        List<CheckBox> boxes = views(content, CheckBox.class, new ArrayList<>());
        assertTrue(boxes.get(0).isChecked());
        assertFalse(boxes.get(1).isChecked());
    }

    @Test
    public void zeroDurationAndBackStoreNothing() {
        MuzeiActivity activity = save(0, 0, true, true);
        // Nothing at all is written, not even the check box values.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals("Muzei settings not saved", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ShadowToast.reset();
        activity.onBackPressed();
        assertTrue(prefs().getAll().isEmpty());
        assertEquals("Muzei settings not saved", ShadowToast.getTextOfLatestToast());
        // Back closes the screen, still without storing anything.
        assertTrue(activity.isFinishing());
    }
}
