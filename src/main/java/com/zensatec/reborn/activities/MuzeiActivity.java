package com.zensatec.reborn.activities;

import android.support.annotation.NonNull;

import com.dm.material.dashboard.velnovik.activities.MuzeiSettingsActivity;
import com.zensatec.reborn.services.MuzeiService;

/**
 * Overrides only getMuzeiServiceClass(); all other behavior is inherited unchanged.
 */
public class MuzeiActivity extends MuzeiSettingsActivity {

    // Supplies the Muzei art source service this activity works with
    @NonNull
    @Override
    public Class<?> getMuzeiServiceClass() {
        // Returns the class object itself; no service instance is created here.
        return MuzeiService.class;
    }
}
