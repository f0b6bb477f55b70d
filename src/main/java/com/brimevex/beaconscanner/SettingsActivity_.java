/*
 * Binds SettingsActivity's views through the AndroidAnnotations notifier: onCreate installs and
 * registers this instance's notifier around the parent's onCreate, and the overridden
 * setContentView triggers onViewChanged. That callback assigns beaconDistance, gpsRadius,
 * beaconScanningService and coordinatorLayout, wires the save button to save() and only then calls
 * afterViews. As a result, afterViews always runs after those fields have been assigned.
 */
package com.brimevex.beaconscanner;

import android.os.Bundle;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of SettingsActivity that binds its views, runs afterViews once they are bound and
 * sends the save button to save().
 */
public final class SettingsActivity_
        extends SettingsActivity
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier that was current before is kept here so it can be put back once onCreate is
        // done.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each call to setContentView re-runs onViewChanged, so afterViews runs once for every
        // layout that is set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        beaconDistance = hasViews.internalFindViewById(R.id.beaconDistance);
        gpsRadius = hasViews.internalFindViewById(R.id.gpsRadius);
        beaconScanningService = hasViews.internalFindViewById(R.id.beaconScanningService);
        coordinatorLayout = hasViews.internalFindViewById(R.id.coordinatorLayout);
        View view_save = hasViews.internalFindViewById(R.id.save);
        if (view_save != null) {
            view_save.setOnClickListener(view -> save());
        }
        // afterViews is called last because it reads the fields assigned above.
        afterViews();
    }
}
