/*
 * Extends AssetActivity with runtime wiring: a receiver for beacon-found broadcasts, a click
 * handler on the image view, UI-thread dispatch of showMessage, a per-activity bean map and a
 * builder for starting the activity. onCreate installs this activity's view notifier around init_
 * and super.onCreate, so the listener registered in init_ is told whenever setContentView runs and
 * can then bind views. The receiver is registered during creation and unregistered in onDestroy,
 * so broadcasts reach onBeaconFound only while the activity exists.
 */
package com.brimevex.beaconscanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.Serializable;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AssetActivity_
    extends AssetActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();
    private final IntentFilter intentFilter1_ = new IntentFilter();
    /**
     * Unpacks each BEACON_FOUND broadcast into uid, distance and battery and hands them to
     * onBeaconFound; the constants below mirror the keys read in onReceive.
     */
    private final BroadcastReceiver onBeaconFoundReceiver_ = new BroadcastReceiver() {

        public static final String BATTERY_EXTRA = "battery";
        public static final String DISTANCE_EXTRA = "distance";
        public static final String UID_EXTRA = "uid";

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras;
            // Missing extras become an empty Bundle so the lookups below return null instead of
            // throwing.
            if (intent.getExtras()!= null) {
                extras = intent.getExtras();
            } else {
                extras = new Bundle();
            }
            String uid = extras.getString("uid");
            Serializable distanceExtra = extras.getSerializable("distance");
            // Distance is accepted only as a Double; an absent value or a different type, such as
            // a Float, is passed on as null.
            Double distance = (distanceExtra instanceof Double) ? ((Double) distanceExtra) : null;
            String battery = extras.getString("battery");
            onBeaconFound(uid, distance, battery);
        }

    }
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is saved and restored afterwards so view listeners registered
        // during this creation attach only to this activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Must run before super.onCreate so the listener and receiver exist before the subclass
        // sets its content view.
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
        intentFilter1_.addAction("com.brimevex.beaconscanner.BEACON_FOUND_EVENT");
        // Not exported, so only broadcasts from within this app reach the receiver.
        ContextCompat.registerReceiver(this, onBeaconFoundReceiver_, intentFilter1_, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content-view overload notifies listeners after the view exists, which triggers
        // onViewChanged to bind the image view.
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

    public static AssetActivity_.IntentBuilder_ intent(Context context) {
        return new AssetActivity_.IntentBuilder_(context);
    }

    public static AssetActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new AssetActivity_.IntentBuilder_(fragment);
    }

    public static AssetActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new AssetActivity_.IntentBuilder_(fragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast; returns null when no bean of that class was put.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The click listener is only attached when the layout contains an imageView; otherwise
        // clicks are simply not handled.
        View view_imageView = hasViews.internalFindViewById(R.id.imageView);
        if (view_imageView!= null) {
            view_imageView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    handleImageZoom();
                }

            }
            );
        }
    }

    @Override
    public void onDestroy() {
        // Balances the registration made in init_; it runs before super.onDestroy so no broadcast
        // arrives during teardown.
        unregisterReceiver(onBeaconFoundReceiver_);
        super.onDestroy();
    }

    @Override
    void showMessage(final String message) {
        // Posts the parent's showMessage to the UI thread with no delay, so it may be called from
        // background threads such as the receiver path.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AssetActivity_.super.showMessage(message);
            }

        }
        , 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<AssetActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AssetActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), AssetActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), AssetActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive results, so the activity is
                        // started plainly and requestCode is ignored.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
