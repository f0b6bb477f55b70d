/*
 * Wires AssetMaintenanceActivity's views through the AndroidAnnotations view-changed mechanism.
 * onCreate installs this instance's notifier, registers the activity on it, runs the parent's
 * onCreate and then puts the previous notifier back. When the parent calls setContentView, the
 * override notifies, and onViewChanged looks up the five fields and the save button, so the fields
 * are set before the parent reads them.
 */
package com.brimevex.beaconscanner;

import android.os.Bundle;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of AssetMaintenanceActivity that binds the five fields and sends the save button to
 * save().
 */
public final class AssetMaintenanceActivity_
        extends AssetMaintenanceActivity
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing this notifier before init_ runs makes registerOnViewChangedListener attach
        // the activity to it and not to whichever notifier was current before.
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
        // The notification fires only after the layout is inflated, so the ids looked up in
        // onViewChanged can resolve.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tagNumber = hasViews.internalFindViewById(R.id.tagNumber);
        assetDescription = hasViews.internalFindViewById(R.id.assetDescription);
        manufacturer = hasViews.internalFindViewById(R.id.manufacturer);
        model = hasViews.internalFindViewById(R.id.model);
        serial = hasViews.internalFindViewById(R.id.serial);
        View view_save = hasViews.internalFindViewById(R.id.save);
        // A layout without a save button leaves the click unwired instead of throwing.
        if (view_save != null) {
            view_save.setOnClickListener(view -> save());
        }
    }
}
