/*
 * Extends AgendaDetailActivity with AndroidAnnotations runtime wiring: it injects the
 * finish-scanning facade, listens for three app broadcasts, moves some parent methods onto the UI
 * thread or a background thread, and offers an intent builder. onCreate runs init_ before the
 * parent's onCreate, with its own OnViewChangedNotifier installed, so the facade and receivers
 * exist before parent code runs, and any setContentView in between reports the new views. The
 * receivers are registered as not exported in init_ and unregistered in onDestroy, each turning a
 * broadcast into a call on a parent handler.
 */
package com.brimevex.beaconscanner;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brimevex.beaconscanner.dto.Asset;
import com.brimevex.beaconscanner.facade.FinishScanningFacade_;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AgendaDetailActivity_
  extends AgendaDetailActivity
  implements BeanHolder, HasViews
{

  /**
   * Holds listeners that want to know when the content view is set; each setContentView override
   * fires it after the view is in place.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Backs getBean and putBean; getBean returns null for a class that was never put.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // replaceNotifier installs a shared notifier and returns the old one, which is put back after
    // super.onCreate so the shared state ends as it began.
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
    finishScanningFacade = FinishScanningFacade_.getInstance_(this, null);
    intentFilter1_.addAction("com.brimevex.beaconscanner.FINISH_EVENT");
    intentFilter2_.addAction("com.brimevex.beaconscanner.ASSET_FOUND_EVENT");
    intentFilter3_.addAction("com.brimevex.beaconscanner.ASSET_UPDATE_EVENT");
    // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach these receivers.
    ContextCompat.registerReceiver(this, onFinishEventReceiverReceiver_, intentFilter1_, ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(this, onAssetFoundReceiver_, intentFilter2_, ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(this, onAssetUpdateReceiver_, intentFilter3_, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Fired after super so listeners can already find the views of the new layout.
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

  public static AgendaDetailActivity_.IntentBuilder_ intent(Context context) {
    return new AgendaDetailActivity_.IntentBuilder_(context);
  }

  public static AgendaDetailActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new AgendaDetailActivity_.IntentBuilder_(fragment);
  }

  public static AgendaDetailActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
    return new AgendaDetailActivity_.IntentBuilder_(supportFragment);
  }

  @SuppressWarnings("unchecked")
  public <T> T getBean(Class<T> clazz) {
    return ((T) beans_.get(clazz));
  }

  public <T> void putBean(Class<T> clazz, T bean) {
    beans_.put(clazz, bean);
  }

  private final IntentFilter intentFilter1_ = new IntentFilter();
  private final BroadcastReceiver onFinishEventReceiverReceiver_ = new BroadcastReceiver() {


    @Override
    public void onReceive(Context context, Intent intent) {
      onFinishEventReceiver();
    }

  }
  ;
  private final IntentFilter intentFilter2_ = new IntentFilter();
  private final BroadcastReceiver onAssetFoundReceiver_ = new BroadcastReceiver() {


    public static final String ASSET_EXTRA = "asset";

    @Override
    public void onReceive(Context context, Intent intent) {
      // A broadcast without extras gets an empty Bundle, so getParcelable returns null and
      // onAssetFound receives null instead of the receiver failing.
      Bundle extras = ((intent.getExtras() == null)?new Bundle():intent.getExtras());
      Asset myAsset = extras.getParcelable(ASSET_EXTRA);
      onAssetFound(myAsset);
    }

  }
  ;
  private final IntentFilter intentFilter3_ = new IntentFilter();
  private final BroadcastReceiver onAssetUpdateReceiver_ = new BroadcastReceiver() {


    public static final String ASSET_EXTRA = "asset";

    @Override
    public void onReceive(Context context, Intent intent) {
      // Same null-extras handling as the found receiver; onAssetUpdate may receive a null asset.
      Bundle extras = ((intent.getExtras() == null)?new Bundle():intent.getExtras());
      Asset myAsset = extras.getParcelable(ASSET_EXTRA);
      onAssetUpdate(myAsset);
    }

  }
  ;

  @Override
  public void onDestroy() {
    // Matches the registrations in init_; the receivers stay active from onCreate until onDestroy,
    // not only while the screen is visible.
    unregisterReceiver(onFinishEventReceiverReceiver_);
    unregisterReceiver(onAssetFoundReceiver_);
    unregisterReceiver(onAssetUpdateReceiver_);
    super.onDestroy();
  }

  @Override
  public void changeMissingText() {
    // Runs the parent's method through UiThreadExecutor with no delay, so callers on any thread
    // can use it.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        AgendaDetailActivity_.super.changeMissingText();
      }

    }
    , 0);
  }

  @Override
  void showMessage(final String msg) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {

        AgendaDetailActivity_.super.showMessage(msg);

      }

    }
    , 0);
  }

  @Override
  public void saveAssets(final List<Asset> data) {
    // Runs the parent's saveAssets on a BackgroundExecutor thread and returns at once; any
    // Throwable is handed to the default uncaught handler, so a failure is reported as if uncaught
    // rather than lost.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {

        try {

          AgendaDetailActivity_.super.saveAssets(data);

        } catch (Throwable e) {

          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);

        }

      }

    }
    );
  }

  /**
   * Builds an intent for this class; startForResult tries a support fragment first, then a plain
   * fragment, then an Activity context.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<AgendaDetailActivity_.IntentBuilder_> {

    private Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, AgendaDetailActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), AgendaDetailActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      // A support fragment supplies its host activity through getActivity.
      super(fragment.getActivity(), AgendaDetailActivity_.class);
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
            // A context that is not an Activity cannot receive a result, so the request code is
            // dropped and a plain start is made.
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

  }

}
