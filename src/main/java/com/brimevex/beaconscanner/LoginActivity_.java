/*
 * Binds LoginActivity's two EditText fields and its login button with the same notifier sequence
 * used by the other underscore subclasses. onCreate swaps in this instance's notifier and
 * registers the activity, setContentView triggers onViewChanged, and the old notifier is restored
 * after the parent's onCreate. When a stored user sends the parent straight to the agenda,
 * setContentView is never called and nothing gets bound.
 */
package com.brimevex.beaconscanner;

import android.os.Bundle;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of LoginActivity that binds the two fields and the log-in button.
 */
public final class LoginActivity_
        extends LoginActivity
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in before init_ registers the listener, so the registration
        // lands on this instance's notifier.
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
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        user = hasViews.internalFindViewById(R.id.user);
        password = hasViews.internalFindViewById(R.id.password);
        View view_login = hasViews.internalFindViewById(R.id.login);
        // A missing button id leaves login unreachable from the screen instead of throwing.
        if (view_login != null) {
            view_login.setOnClickListener(view -> login());
        }
    }
}
