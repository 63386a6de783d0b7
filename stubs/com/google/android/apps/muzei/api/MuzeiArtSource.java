// Stand-in for the Muzei API library (muzei-api), which no registry here serves:
// only the members that this app calls. It does Muzei's part plainly: it keeps the
// published artwork and wakes the source up again; it makes no artwork of its own.
package com.google.android.apps.muzei.api;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/** An art source: a service that Muzei asks for updates and that publishes artwork. */
public abstract class MuzeiArtSource extends IntentService {

    /** The intent that asks the source to update its artwork. */
    public static final String ACTION_UPDATE = "com.google.android.apps.muzei.api.action.UPDATE";
    public static final String EXTRA_UPDATE_REASON = "com.google.android.apps.muzei.api.extra.UPDATE_REASON";
    public static final int UPDATE_REASON_OTHER = 0;
    public static final int UPDATE_REASON_SCHEDULED = 1;

    private static final String KEY_TITLE = "title";
    private static final String KEY_BYLINE = "byline";
    private static final String KEY_IMAGE_URI = "image_uri";

    public MuzeiArtSource(String name) {
        super(name);
    }

    protected abstract void onUpdate(int reason);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_UPDATE.equals(intent.getAction())) {
            onUpdate(intent.getIntExtra(EXTRA_UPDATE_REASON, UPDATE_REASON_OTHER));
        }
    }

    /** Keeps the artwork as the one that Muzei shows. */
    protected final void publishArtwork(Artwork artwork) {
        getState().edit()
                .putString(KEY_TITLE, artwork.getTitle())
                .putString(KEY_BYLINE, artwork.getByline())
                .putString(KEY_IMAGE_URI, artwork.getImageUri().toString())
                .apply();
    }

    /** The artwork last published, or null when there is none. */
    public final Artwork getCurrentArtwork() {
        SharedPreferences state = getState();
        String imageUri = state.getString(KEY_IMAGE_URI, null);
        if (imageUri == null) {
            return null;
        }
        return new Artwork.Builder()
                .title(state.getString(KEY_TITLE, null))
                .byline(state.getString(KEY_BYLINE, null))
                .imageUri(Uri.parse(imageUri))
                .build();
    }

    /** Sends this source an update intent at the given wall-clock time. */
    protected final void scheduleUpdate(long timeMillis) {
        Intent intent = new Intent(ACTION_UPDATE)
                .setClass(this, getClass())
                .putExtra(EXTRA_UPDATE_REASON, UPDATE_REASON_SCHEDULED);
        PendingIntent pending = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, timeMillis, pending);
    }

    private SharedPreferences getState() {
        return getSharedPreferences("muzei_" + getClass().getName(), MODE_PRIVATE);
    }
}
