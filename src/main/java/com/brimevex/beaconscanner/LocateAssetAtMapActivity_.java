/*
 * Extends the map activity with AndroidAnnotations wiring. It supplies the ThingService_ client
 * and hooks the floating action button to onSaveClick once the layout is set. It moves the fetch
 * steps to a background executor and the drawing and toast steps to the UI thread. This threading
 * is what lets the base class chain findGeofences, renderGeofences and findLastLocation without
 * blocking the UI on network calls.
 */
package com.brimevex.beaconscanner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.brimevex.beaconscanner.dto.iot.Thing;
import com.brimevex.beaconscanner.service.rest.client.ThingService_;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.osmdroid.util.GeoPoint;

public final class LocateAssetAtMapActivity_ extends LocateAssetAtMapActivity
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Private notifier that holds this activity's view listeners; the setContentView overrides
     * fire it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-instance bean store keyed by class, used through the BeanHolder interface.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this notifier for the duration of onCreate and restores the earlier one
        // afterward, so listener registration in init_ goes to this activity only.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Must run before super.onCreate, because the base onCreate calls findGeofences, which
        // needs service set.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Assigns the field the base class reads in findGeofences and findLastLocation.
        service = new ThingService_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // After the layout is set, onViewChanged runs, so view lookups happen only once views
        // exist.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Static entry points for building an intent that opens this subclass, from a context or from
     * either fragment type.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        // Returns null when no bean of that class was stored.
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The lookup may return null in a layout without the button, in which case no click
        // handler is attached.
        View view_floating_action_button = hasViews.internalFindViewById(R.id.floating_action_button);
        if (view_floating_action_button != null) {
            view_floating_action_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    LocateAssetAtMapActivity_.this.onSaveClick();
                }
            });
        }
    }

    /**
     * addMarker, addPoint, showMessage and renderGeofences post to the UI thread with no delay and
     * return at once. This lets background steps call them.
     */
    @Override
    public void addMarker(final GeoPoint center, final String title, final Integer icon, final boolean draggable) {
        // The empty id and zero delay post the work to run as soon as the UI thread is free; the
        // caller does not wait.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LocateAssetAtMapActivity_.super.addMarker(center, title, icon, draggable);
            }
        }, 0L);
    }

    @Override
    void addPoint(final GeoPoint center, final String title, final int icon) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LocateAssetAtMapActivity_.super.addPoint(center, title, icon);
            }
        }, 0L);
    }

    @Override
    void showMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LocateAssetAtMapActivity_.super.showMessage(message);
            }
        }, 0L);
    }

    @Override
    void renderGeofences(final List<Thing> geofences) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LocateAssetAtMapActivity_.super.renderGeofences(geofences);
            }
        }, 0L);
    }

    /**
     * Runs the base fetch on a background thread, so its network call leaves the UI thread free;
     * its drawing calls come back through the UI-thread overrides.
     */
    @Override
    void findLastLocation() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    LocateAssetAtMapActivity_.super.findLastLocation();
                } catch (Throwable e) {
                    // Any throwable is handed to the default uncaught handler instead of being
                    // lost in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void findGeofences() {
        // Same background run for the geofence fetch; the base then posts renderGeofences back to
        // the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    LocateAssetAtMapActivity_.super.findGeofences();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Intent builder that remembers which fragment, if any, started it, so a result can be sent
     * back there.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, LocateAssetAtMapActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), LocateAssetAtMapActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), LocateAssetAtMapActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Starts through the support fragment first, then the platform fragment, then the context.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                // A context that is not an Activity cannot receive a result, so the request code
                // is dropped and a plain start is used.
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent, lastOptions);
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
