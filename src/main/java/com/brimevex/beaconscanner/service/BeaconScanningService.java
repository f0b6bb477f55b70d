/*
 * Runs a foreground service that scans for Eddystone beacons, matches their instance ids against
 * stored assets of the selected event, and records each match locally and on a remote server.
 * onCreate sets up the shared BeaconManager, posts a notification with a Stop action, binds, and
 * connects a Google API client for fused location. onBeaconServiceConnect starts ranging, and
 * every ranging callback flows through processBeacons into validateBeacons, which broadcasts what
 * was seen and checks Bluetooth, GPS, the selected event and the fix accuracy. Each matched asset
 * is saved, announced, then sent through findGeofences and updateAssetFound when online, or
 * flagged as pending when offline. The static mLastLocation is written by the location callbacks
 * and read during validation and when the payload is built.
 */
package com.brimevex.beaconscanner.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.brimevex.beaconscanner.ApplicationPreferences;
import com.brimevex.beaconscanner.R;
import com.brimevex.beaconscanner.constant.Constants;
import com.brimevex.beaconscanner.dao.AssetDao;
import com.brimevex.beaconscanner.dto.Asset;
import com.brimevex.beaconscanner.dto.iot.ObserverExecution;
import com.brimevex.beaconscanner.dto.iot.QueryResult;
import com.brimevex.beaconscanner.dto.iot.Thing;
import com.brimevex.beaconscanner.dto.iot.ThingLocation;
import com.brimevex.beaconscanner.service.rest.client.ObserversExecService;
import com.brimevex.beaconscanner.util.RequestQueueSingleton;
import com.brimevex.beaconscanner.util.Utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class BeaconScanningService extends Service implements BeaconConsumer, MonitorNotifier, RangeNotifier, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener  {
    /**
     * With every identifier null, this region matches any beacon. The same instance is passed to
     * every start and stop call, so those calls refer to one ranging session.
     */
    final Region region = new Region("00", null, null, null);
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Static and taken from the application-wide instance, so every instance of this service
     * shares it; onCreate reassigns it each time the service is created.
     */
    private static BeaconManager beaconManager;
    private ApplicationPreferences ap;
    private NotificationManager mNotificationManager;
    private NotificationChannel mNotificationChannel;
    /**
     * Produces ten digits that are parsed into a notification id. The largest possible value, 31
     * Dec 23:59:59, gives 1231235959, which is below Integer.MAX_VALUE (2147483647), so the parse
     * cannot overflow.
     */
    private static final DateFormat df = new SimpleDateFormat("MMddHHmmss");
    private static final DateFormat dfNotification = new SimpleDateFormat("HH:mm:ss");

    private GoogleApiClient mGoogleApiClient;
    /**
     * Null until the first fix arrives in onConnected or the location listener. It is also read at
     * 574, where the coordinates saved in preferences are used instead when it is null.
     */
    public static Location mLastLocation;

    public static Location getMLastLocation() {
        return mLastLocation;
    }

    private SoundPool soundPool;
    private int soundID;
    /**
     * Set by the SoundPool load callback; until then playSound stays silent.
     */
    private boolean loaded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ASSET_SCANNER", this.getClass().getName()+":onCreate");
        ap = ApplicationPreferences.getInstance(this);
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        loadSound();
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // The manager is shared by the whole application, so this clears notifiers left by an
        // earlier instance of this service. After the addRangeNotifier call at 123, this instance
        // is then the only listener.
        beaconManager.removeAllRangeNotifiers();
        // Detect the Eddystone main identifier (UID) frame:
        beaconManager.getBeaconParsers().add(new BeaconParser()
                .setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));

        // Adds telemetry frames. Their values reach a beacon as extra data fields, which
        // validateBeacons and broadCastBeaconLogging read by index: 0 version, 1 battery, 2
        // temperature, 3 advertisement count, 4 uptime.
        beaconManager.getBeaconParsers().add(new BeaconParser()
                .setBeaconLayout(BeaconParser.EDDYSTONE_TLM_LAYOUT));

        // The foreground and background periods are set to the same values, and background mode is
        // forced off, so the scan cadence stays the same whichever mode the library is in.
        // applySettings pushes the new values to a scan that is already running.
        beaconManager.setForegroundScanPeriod(Constants.SCAN_PERIOD);
        beaconManager.setForegroundBetweenScanPeriod(Constants.BETWEEN_SCAN_PERIOD);
        beaconManager.setBackgroundScanPeriod(Constants.SCAN_PERIOD);
        beaconManager.setBackgroundBetweenScanPeriod(Constants.BETWEEN_SCAN_PERIOD);
        beaconManager.setBackgroundMode(false);
        beaconManager.addRangeNotifier(this);
        beaconManager.applySettings();
        // The library expects foreground service scanning to be enabled while no consumer is
        // bound, so any earlier binding is dropped here. The bind at 156 then comes after the
        // enable call at 155.
        if (beaconManager.isBound(this)) {
            beaconManager.unbind(this);
        }

        Notification.Builder notificationBuilder = null;
        // From API 26, a notification must name a channel, so the channel is created first. The
        // same channel id is reused for the asset notifications at 388 and is deleted in
        // onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationChannel =  new NotificationChannel("BRIMEVEX_SCANNER_CHANNEL",
                    "ASSET SCANNER", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mNotificationChannel);
            notificationBuilder = new Notification.Builder(getApplicationContext(), "BRIMEVEX_SCANNER_CHANNEL");
        } else {
            notificationBuilder = new Notification.Builder( getApplicationContext());
        }

        Intent intent = new Intent();
        intent.setAction("com.brimevex.beaconscanner.STOP_SCANNING_EVENT");
        // Tapping Stop sends a broadcast with this action rather than calling the service
        // directly. FLAG_UPDATE_CURRENT with the fixed request code 12345 makes repeated onCreate
        // calls reuse one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 12345, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Action action =
                new Notification.Action.Builder(Icon.createWithResource(
                        getApplication(), android.R.drawable.ic_delete), "Stop",pendingIntent)
                        .build();

        Notification notification = notificationBuilder.setContentText("The Service is currently running")
                .setContentTitle("RTA Scanning Service")
                .setLargeIcon( BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .addAction(action)
                .build();

        // The same notification and id are handed to the library at 155, so the library's scanning
        // runs under this service's single foreground notification.
        startForeground(Constants.APP_SERVICE_NOTIFICATION_ID, notification);
        beaconManager.enableForegroundServiceScanning(notification, Constants.APP_SERVICE_NOTIFICATION_ID);
        beaconManager.bind(this);

        // The client is built at most once per service instance. connect() is asynchronous; the
        // result arrives in onConnected or onConnectionFailed.
        if(mGoogleApiClient == null){
            mGoogleApiClient =    new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        mGoogleApiClient.connect();

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("ASSET_SCANNER", this.getClass().getName()+":onBind");
        // Returns null, so clients cannot bind; the service is only ever started.
        return null;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ASSET_SCANNER", this.getClass().getName()+":onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // runs again and redoes all setup, so no per-start work is done here.
        return START_STICKY;
    }

    @Override
    public void onBeaconServiceConnect() {
        Log.d("ASSET_SCANNER", this.getClass().getName() + ":onBeaconServiceConnect");
        try {
            // Ranging starts here and not in onCreate because it needs the connection that bind()
            // at 156 sets up.
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.e("ASSET_SCANNER", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Entering the region turns on ranging for the region the library passes in.
     */
    @Override
    public void didEnterRegion(Region region) {
        Log.d("ASSET_SCANNER", this.getClass().getName()+":didEnterRegion");
        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.e("ASSET_SCANNER", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Leaving the region stops ranging for that region until it is entered again.
     */
    @Override
    public void didExitRegion(Region region) {
        Log.d("ASSET_SCANNER", this.getClass().getName()+":didExitRegion");
        try {
            beaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.e("ASSET_SCANNER", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        Log.d("ASSET_SCANNER", this.getClass().getName()+":didDetermineStateForRegion");
        try {
            beaconManager.stopMonitoringBeaconsInRegion(region);
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.e("ASSET_SCANNER", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        Log.d("ASSET_SCANNER", this.getClass().getName()+":didRangeBeaconsInRegion: total BLE beacons: "+beacons.size());
        processBeacons(beacons);
    }

    void processBeacons(Collection<Beacon> beacons){
        // FLUSH LOCATION CACHE
        LocationServices.FusedLocationApi.flushLocations(mGoogleApiClient);
        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Bluetooth is checked first, then the GPS provider, and only then the beacon list. Only
        // GPS_PROVIDER is checked, so a device that has only network location enabled gets the
        // enable-location message.
        if(!mBluetoothAdapter.isEnabled()){
            showMessage(getString(R.string.enable_bluetooth));
        }
        else{
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER )){
                showMessage(getString(R.string.enable_location));
                Log.d("ASSET_SCANNER", this.getClass().getName()+":"+getString(R.string.enable_location));
            }
            else{
                if(!beacons.isEmpty()){
                    // Passes the class field region rather than the callback's region, so the stop
                    // and restart inside validateBeacons always act on that one region.
                    validateBeacons(beacons, region);
                }
                else{
                    Log.d("ASSET_SCANNER", this.getClass().getName()+":didRangeBeaconsInRegion: Beacons were not found by BLE");
                    // Ranging was not stopped on this path, so the next scan cycle follows without
                    // delay.
                    Intent intent = new Intent();
                    intent.setAction("com.brimevex.beaconscanner.NONE_BEACON_FOUND_EVENT");
                    sendBroadcast(intent);
                }
            }
        }
    }


    void validateBeacons(Collection<Beacon> beacons, Region region){
        // Instance ids print as hex with a two-character prefix, which is cut off; for example
        // "0x0000000000aa" becomes "0000000000aa". This prefix-free form is what is compared with
        // Asset.getBeaconId at 359, so stored ids must be written the same way, including letter
        // case.
        List<String> uids = beacons.parallelStream().map( p-> p.getId2().toString()
                .substring(2, p.getId2().toString().length() ) )
                .collect(Collectors.toList());
        Intent intent = new Intent();
        intent.setAction("com.brimevex.beaconscanner.BEACONS_FOUND_EVENT");
        // Sent before any of the checks below, so listeners see every ranged beacon even when
        // nothing is matched or saved.
        intent.putStringArrayListExtra("uids", new ArrayList<>(uids));
        sendBroadcast(intent);

        broadCastBeaconLogging(beacons);

        // Null means no event is selected; onFinishEvent sets it to null.
        String selectedEventId = ap.getSelectedEvent();

        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER )){
            showMessage(getString(R.string.enable_location));
            Log.d("ASSET_SCANNER", this.getClass().getName()+":"+getString(R.string.enable_location) );
        }
        else{
            if(!mBluetoothAdapter.isEnabled()){
                showMessage(getString(R.string.enable_bluetooth));
            }
            else{
                if(selectedEventId == null ){
                    Log.d("ASSET_SCANNER",  this.getClass().getName()+":"+getString(R.string.event_is_not_selected) );
                    showMessage( getString(R.string.event_is_not_selected));
                }
                else{
                    try {
                        // Ranging is stopped before the five-second sleep and the matching work,
                        // so no new scan results arrive during them. Whichever branch runs,
                        // ranging is restarted at 448; only an exception thrown outside the try at
                        // 313 would skip that restart.
                        beaconManager.stopRangingBeaconsInRegion(region);
                    } catch (RemoteException e) {
                        Log.e("ASSET_SCANNER", e.getMessage());
                        e.printStackTrace();
                    }
                    try {
                        // Blocks the calling thread for five seconds before mLastLocation is read
                        // below.
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // With no fix at all, no asset is matched in this cycle.
                    if(mLastLocation == null){
                        showMessage(getString(R.string.no_last_location) );
                        Log.d("ASSET_SCANNER",  this.getClass().getName()+":"+getString(R.string.no_last_location));
                    }
                    else{
                        // getAccuracy is a radius in meters. For example, an accuracy of 25
                        // against a configured radius of 20 rejects the cycle, while 20 against 20
                        // passes.
                        if(mLastLocation.getAccuracy() > ap.getGPSRadius())   {
                            Log.d("ASSET_SCANNER",  this.getClass().getName()+":"+getString(R.string.low_accuracy)+" " +mLastLocation.getAccuracy()+" mts" );
                            showMessage(getString(R.string.low_accuracy)+" " +mLastLocation.getAccuracy()+" mts");
                        }
                        else{
                            Log.d("ASSET_SCANNER",  this.getClass().getName()+":"+getString(R.string.gps_accuracy)+" " +mLastLocation.getAccuracy()+" mts" );
                            try {
                                // Loads only the assets of the selected event. A null result is
                                // treated like an empty list at 352.
                                List<Asset> assets = AssetDao.findAll(selectedEventId);
                                Log.i("ASSET_SCANNER", "Total Assets in DB: "+(assets == null? 0: assets.size()));
                                Log.i("ASSET_SCANNER", "Total Found Beacons: "+beacons.size());
                                Log.i("ASSET_SCANNER", "BLE Beacon distance: "+ap.getBeaconDistance());
                                Log.i("ASSET_SCANNER", "GPS Radius accuracy: "+ap.getGPSRadius());
                                Log.i("ASSET_SCANNER", "Geofences proximity radius: "+Constants.PROXIMITY_RADIUS);

                                Iterator<Beacon> itr  = beacons.iterator();
                                while (itr.hasNext()){
                                    Beacon beacon = itr.next();
                                    Identifier instanceId = beacon.getId2();

                                    // Same prefix stripping as at 263, so bid has the form that
                                    // getBeaconId is compared against.
                                    String bid =  instanceId.toString().substring(2, instanceId.toString().length());
                                    Long battery = null;
                                    Double temperature = null;

                                    // Only beacons that carry telemetry get battery and
                                    // temperature values; for the others both stay null.
                                    if(beacon.getExtraDataFields().size() > 0){
                                        long telemetryVersion = beacon.getExtraDataFields().get(0);
                                        battery = beacon.getExtraDataFields().get(1);
                                        // The TLM temperature is a signed 8.8 fixed-point value.
                                        // The high byte holds whole degrees and the low byte holds
                                        // 1/256ths. For example, raw 0x1780 gives 23 + 128/256 =
                                        // 23.5. A high byte of 128 or more is read as negative by
                                        // subtracting 256 and the fraction is added, so 0xFF00
                                        // gives -1.0 and 0xFF80 gives -0.5.
                                        long temperatureIntegerPart = (beacon.getExtraDataFields().get(2) >> 8);
                                        if(temperatureIntegerPart >= 128) {
                                            temperature = (temperatureIntegerPart - 256) +
                                                    (beacon.getExtraDataFields().get(2) & 0xff) / 256.0;
                                        }
                                        else{
                                            temperature = temperatureIntegerPart +
                                                    (beacon.getExtraDataFields().get(2) & 0xff) / 256.0;
                                        }
                                        long pduCount = beacon.getExtraDataFields().get(3);
                                        long uptime = beacon.getExtraDataFields().get(4);
                                    }

                                    // Skips beacons farther away than the configured distance; for
                                    // example, an estimated 3.2 m against a limit of 2.0 is
                                    // skipped. If there are no assets, every beacon is skipped.
                                    if(assets == null || assets.isEmpty() || beacon.getDistance() > ap.getBeaconDistance() )
                                        continue;

                                    Iterator<Asset> it = assets.iterator();
                                    while (it.hasNext()){
                                        Asset asset = it.next();

                                        // Matches assets not yet found, or marked found by hand.
                                        // Because 374 clears the manual flag, a beacon overrides a
                                        // manual mark once and then never processes that asset
                                        // again. Each asset that shares the beacon id is handled.
                                        // A null beacon id throws here and ends the whole loop at
                                        // 439.
                                        if(asset.getBeaconId().equals(bid) && (!asset.isAssetFound() || asset.getManuallyFound() ) ){

                                            Date now = new Date();
                                            String title = new StringBuilder(getString(R.string.asset_found_title))
                                                    .append(" at ")
                                                    .append(dfNotification.format(now))
                                                    .toString();
                                            String message = new StringBuilder(asset.getAssetNumber())
                                                    .append(" - ")
                                                    .append(asset.getBeaconId())
                                                    .toString();

                                            Log.d("ASSET_SCANNER", "" + title + ": "+message);

                                            asset.setAssetFound(true);
                                            asset.setManuallyFound(false);
                                            // Without telemetry, both values are set to null, so
                                            // values stored earlier on the asset are cleared.
                                            asset.setBattery( battery != null? Double.valueOf(battery):null);
                                            asset.setTemperature(temperature);

                                            try {
                                                // The match is saved locally before any network
                                                // work. A failed save only shows a toast, and
                                                // processing continues.
                                                AssetDao.save(asset);
                                            } catch (Exception e) {
                                                showMessage(e.getMessage());
                                            }

                                            playSound();

                                            Notification.Builder notificationBuilder = null;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                notificationBuilder = new Notification.Builder(getApplicationContext(), "BRIMEVEX_SCANNER_CHANNEL");
                                            } else {
                                                notificationBuilder = new Notification.Builder( getApplicationContext());
                                            }
                                            Notification notification = notificationBuilder.setContentText(message)
                                                    .setContentTitle(title)
                                                    .setDefaults(Notification.DEFAULT_SOUND)
                                                    .setAutoCancel(true)
                                                    .setLargeIcon( BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                                    .setSmallIcon(R.mipmap.ic_launcher)
                                                    .build();

                                            // For example, 5 Mar 14:07:09 formats as "0305140709",
                                            // which parses to 305140709. Two assets found within
                                            // the same second get the same id, so the later
                                            // notification replaces the earlier one.
                                            int notificationId = Integer.parseInt(df.format(now));
                                            mNotificationManager.notify(notificationId,
                                                    notification);
                                            Intent assetFoundIntent = new Intent();
                                            assetFoundIntent.setAction("com.brimevex.beaconscanner.ASSET_FOUND_EVENT");
                                            assetFoundIntent.putExtra("asset", asset);
                                            sendBroadcast(assetFoundIntent);
                                            // When online, the geofences within PROXIMITY_RADIUS
                                            // of the last fix are queried. proximityGeofences
                                            // stays null if no WKT circle can be built or the
                                            // query throws, and findGeofences still runs with
                                            // that null. When offline, the asset is only marked
                                            // as having pending changes.
                                            if(Utility.isNetworkAvailable(this)){
                                                ObserverExecution<Thing> proximityGeofences = null;
                                                try {
                                                    String wkt = ThingLocation.buildCircleWkt(mLastLocation, Constants.PROXIMITY_RADIUS);
                                                    if(wkt != null){
                                                        proximityGeofences = this.service.find( "Get_Proximity_Geofences"
                                                                ,"locationParameter"
                                                                ,wkt);
                                                    }
                                                }catch (Exception e){
                                                    Log.d("ASSET_SCANNER", this.getClass().getName()+":findGeofences: "+e.getMessage());
                                                }
                                                findGeofences(proximityGeofences, asset);
                                            }
                                            else{
                                                // The asset keeps its found state locally, and the
                                                // flag marks it for later sending.
                                                asset.setPendingChanges(true);
                                                try {
                                                    AssetDao.save(asset);
                                                } catch (Exception e) {
                                                    showMessage(e.getMessage());
                                                }
                                            }
                                        }
                                    }

                                }
                            } catch (Exception ef) {
                                showMessage(ef.getMessage());
                            }
                        }
                    }
                }
            }
        }
        try {
            // Resumes the ranging stopped at 291, and also runs on the paths that never stopped
            // it.
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.e("ASSET_SCANNER", e.getMessage());
            e.printStackTrace();
        }
    }

    ObserversExecService service;

    /**
     * Chooses the location to send. If the asset has no proximity area, GPS is used. If it has one
     * and the query succeeded with entities in its first result, the asset keeps its area or takes
     * the first entity's area and location, and findById is set. If the first result is empty, GPS
     * is used. If the response is null or failed, neither flag is set and no location is sent. By
     * these branches, at most one of the two flags is true.
     */
    void findGeofences(ObserverExecution<Thing> response, Asset asset){
        boolean putLocation  = false;
        boolean findById = false;
        if(StringUtils.isEmpty(asset.getProximityArea())){
            Log.d("ASSET_SCANNER", asset.getAssetNumber()  +" Use GPS");
            putLocation = true;
        }
        else{
            if(response != null && response.getSuccess()){
              List<QueryResult<Thing>> eliotResponses= response.getQueriesresults().getMembers();
              if (CollectionUtils.isEmpty(eliotResponses)
                      || CollectionUtils.isEmpty( eliotResponses.get(0).getEntities())
              ){
                  Log.d("ASSET_SCANNER",asset.getAssetNumber()  +" Use GPS");
                  putLocation = true;
              }
              else {
                  List<Thing> things = eliotResponses.get(0).getEntities();
                  // Checks all returned entities. Only when none matches does the asset take the
                  // first entity, so the order of the query's results decides the new area.
                  boolean sameGeofence = things.parallelStream().anyMatch(p -> p.getId().equals( asset.getProximityArea()));
                  if(!sameGeofence){
                      Log.d("ASSET_SCANNER",  asset.getAssetNumber() +
                              " New proximty area "+ things.get(0).getId()
                              +" Antiguo: " + asset.getProximityArea());
                      asset.setProximityArea(things.get(0).getId());
                      asset.buildLocation(things.get(0));
                  }
                  else{
                      Log.d("ASSET_SCANNER", asset.getAssetNumber()  +" Same Proximty Area ");
                  }
                  findById = true;
              }
            }
        }
        // Only failures raised synchronously, such as building the JSON or saving, land here.
        // Outcomes of the queued request are handled by its own listeners.
        try {
            updateAssetFound(asset, findById, putLocation);
        } catch (Exception e) {
            Log.e("ASSET_SCANNER", this.getClass().getName()+":updateAssetFound: "+e.getMessage());
            showMessage(this.getClass().getName()+":updateAssetFound: "+e.getMessage());
            asset.setPendingChanges(true);
            try {
                AssetDao.save(asset);
            } catch (Exception exception) {
                showMessage(exception.getMessage());
            }
        }
    }



    void broadCastBeaconLogging(Collection<Beacon> beacons){
        // The stream is parallel, so broadcasts go out in no fixed order. Each beacon has its own
        // try, so a failure on one beacon does not stop the others.
        beacons.parallelStream().forEach( beacon -> {
            try {

                Identifier namespaceId = beacon.getId1();
                Identifier instanceId = beacon.getId2();

                Long battery = null;

                // Uses the same fixed-point decoding as validateBeacons, but here the values are
                // only logged; temperature stays 0 when there is no telemetry.
                if(beacon.getExtraDataFields().size() > 0){
                    long telemetryVersion = beacon.getExtraDataFields().get(0);
                    battery = beacon.getExtraDataFields().get(1);
                    long temperatureIntegerPart = (beacon.getExtraDataFields().get(2) >> 8);
                    double temperature = 0;
                    if(temperatureIntegerPart >= 128) {
                        temperature = (temperatureIntegerPart - 256) +
                                (beacon.getExtraDataFields().get(2) & 0xff) / 256.0;
                    }
                    else{
                        temperature = temperatureIntegerPart +
                                (beacon.getExtraDataFields().get(2) & 0xff) / 256.0;
                    }
                    long pduCount = beacon.getExtraDataFields().get(3);
                    long uptime = beacon.getExtraDataFields().get(4);
                    Log.d("ASSET_SCANNER", "The above beacon is sending telemetry version "+telemetryVersion+
                            ", has been up for : " + uptime+" seconds"+
                            ", has a battery level of "+battery+" mV"+
                            ", temperature: "+temperature+
                            ", and has transmitted "+pduCount+" advertisements." +
                            " Beacon Id"+instanceId);
                }

                Log.d("ASSET_SCANNER", "I see a beacon transmitting Eddystone UID"+
                        " - namespace: "+namespaceId+" and instance: "+instanceId
                        +" approximately "+ beacon.getDistance()+" meters away.");

                String bid = instanceId.toString().substring(2, instanceId.toString().length());

                Intent intent = new Intent();
                intent.setAction("com.brimevex.beaconscanner.BEACON_FOUND_EVENT");
                intent.putExtra("uid", bid);
                intent.putExtra("distance",   beacon.getDistance());
                // Listeners receive battery as a string, with "No TLM" when the beacon sent no
                // telemetry.
                intent.putExtra("battery", battery == null? "No TLM": String.valueOf(battery));
                sendBroadcast(intent);
            }
            catch (Exception e) {
                Log.e("ASSET_SCANNER", e.getMessage());
                showMessage(e.getMessage());
            }
        });
    }

    /**
     * Builds the PUT body from the asset. With findById, the proximity area and its location are
     * sent. With putLocation, the current fix is used, or else the coordinates saved in
     * preferences. If putLocation is set but neither source exists, no location field is sent at
     * all.
     */
    void updateAssetFound(Asset asset, boolean findById, boolean putLocation) throws Exception {
        JSONObject jsonObject= new JSONObject();
        jsonObject.put("_name", asset.getName());
        jsonObject.put("@type", asset.getType());
        jsonObject.put("@id", asset.getIdString());
        jsonObject.put("ASSET_FOUND", true);
        jsonObject.put("manually_found", false);
        if(asset.getBattery() != null)
            jsonObject.put("battery", asset.getBattery());
        if(asset.getTemperature() != null)
            jsonObject.put("temperature", asset.getTemperature());
        if(findById){
            jsonObject.put("proximityarea", asset.getProximityArea());
            jsonObject.put("location", asset.getLocation());
        }
        if(putLocation &&
                ( (mLastLocation != null) || (ap.getLastLongitude() != null && ap.getLastLatitude() != null )) ){
            // buildLocation takes longitude first and latitude second, in both calls.
            if(mLastLocation != null)
                asset.buildLocation(mLastLocation.getLongitude(), mLastLocation.getLatitude());
            else
                asset.buildLocation(ap.getLastLongitude(), ap.getLastLatitude());
            jsonObject.put("location", asset.getLocation());
        }

        // Saved before the request, with pendingChanges as it stood. The response listeners then
        // set the flag and save again, so the stored flag ends up reflecting the server's answer.
        AssetDao.save(asset);
        Log.d("ASSET_SCANNER",  this.getClass().getName()+":updateAssetFound: PUT JSON " + jsonObject.toString() );
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT,
                "https://iot-platform.example/api" ,
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("ASSET_SCANNER", this.getClass().getName()+" Response: "+ response);
                        try {
                            // A response without a "success" key counts as success; only an
                            // explicit false marks the asset pending. For example,
                            // {"success":false,"message":"x"} sets pending and shows
                            // "<assetNumber> x".
                            if(response.has("success")  && !response.getBoolean("success") ) {
                                asset.setPendingChanges(true);
                                AssetDao.save(asset);

                                showMessage(asset.getAssetNumber()+" "+response.getString("message"));
                                Log.d("ASSET_SCANNER", BeaconScanningService.class.getName()+":onResponse: "+asset.getAssetNumber()+" "+response.getString("message"));
                            }
                            else{
                                asset.setPendingChanges(false);
                                AssetDao.save(asset);
                            }


                        } catch (Exception e) {
                            Log.d("ASSET_SCANNER", BeaconScanningService.class.getName()+":onResponse: "+e.getMessage());
                            showMessage(e.getMessage());
                        }
                    }
                },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // Transport and HTTP errors mark the asset pending, so it is saved as
                // unsynchronized.
                asset.setPendingChanges(true);
                try {
                    AssetDao.save(asset);
                } catch (Exception exception) {
                    showMessage(exception.getMessage());
                }
                Utility.handleError(null, getApplicationContext(), volleyError, BeaconScanningService.class.getName()+":onErrorResponse: ");
            }
        } )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The credentials take the form user/metalsarta:password. NO_WRAP keeps the
                // encoded value on one line, since a header value may not contain a line break.
                String creds = String.format("%s/metalsarta:%s",ap.getUser(),ap.getPass());
                String auth = "Basic "
                        + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                // The content type is set here as a header, next to the Basic credentials.
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }

        };
        // The request is queued and runs asynchronously, so this method returns before the
        // server's answer. Only the listeners above change pendingChanges after that point.
        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsonRequest);
    }

    private void loadSound() {
        // Allows up to ten streams on the music stream. load() returns an id right away, but the
        // sample can only be played once the load callback has set loaded.
        this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 10);

        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                Log.e("Test", "Played sampleId id: " + sampleId);
                Log.e("Test", "Played status: " + status);

                loaded = true;
            }
        });



        // Load sound file
        this.soundID = this.soundPool.load(this, R.raw.samsung,1);
        Log.e("Test", "Played sound id: " + this.soundID);
    }

    /**
     * Plays the loaded sample once at near-full volume on both channels, with priority 1, no loop
     * and normal rate. It does nothing if loading has not finished.
     */
    void playSound(){

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Is the sound loaded already?
        if (loaded) {
            this.soundPool.play(this.soundID, 0.99f, 0.99f, 1, 0, 1f);
            Log.e("Test", "Played sound");
        }
    }


    /**
     * Shows a long toast with the given text; used for every user-facing error and state message
     * in this class.
     */
    void showMessage(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // If neither location permission is granted, no updates are requested. mLastLocation then
        // stays null, and validateBeacons shows the no-last-location message.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        // Seeds the fix from the provider's last known location and saves its coordinates to
        // preferences. updateAssetFound uses those saved coordinates when mLastLocation is null.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if(mLastLocation != null ){
            Log.d("ASSET_SCANNER", this.getClass().getName() +" CoordenadasGLAT"+String.valueOf(mLastLocation.getLatitude()));
            Log.d("ASSET_SCANNER", this.getClass().getName() +" CoordenadasGLONG"+String.valueOf(mLastLocation.getLongitude()));
            ap.setLastLatitude(mLastLocation.getLatitude());
            ap.setLastLongitude(mLastLocation.getLongitude());
        }
        // Requests high-accuracy updates about every 15 seconds, and accepts them as often as
        // every 10 seconds.
        LocationRequest lr = LocationRequest.create();
        lr.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        lr.setInterval(15 * 1000);
        lr.setFastestInterval(10 * 1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, lr, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if(location != null){
                    Log.d("ASSET_SCANNER", this.getClass().getName() +" CoordenadasGLAT:"+String.valueOf(location.getLatitude()));
                    Log.d("ASSET_SCANNER", this.getClass().getName() +" CoordenadasGLONG:"+String.valueOf(location.getLongitude()));
                    ap.setLastLatitude(location.getLatitude());
                    ap.setLastLongitude(location.getLongitude());
                }

                // Assigned even when location is null, so a null delivery clears the fix.
                // Preferences keep the last non-null coordinates.
                mLastLocation = location;
                LocationServices.FusedLocationApi.flushLocations(mGoogleApiClient);
            }

        });

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ASSET_SCANNER", this.getClass().getName()+":onDestroy");
        // Notifiers are removed first, so no ranging callback runs while the rest of the teardown
        // happens.
        beaconManager.removeAllRangeNotifiers();
        try {
            beaconManager.stopRangingBeaconsInRegion(region);
        }
        catch (Exception e) {
            Log.e("ASSET_SCANNER", e.getMessage());
        }

        beaconManager.unbind(this);

        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
            mGoogleApiClient.disconnect();
        }

        // Runs after the unbind at 746, mirroring onCreate, where enabling came before binding.
        beaconManager.disableForegroundServiceScanning();
        soundPool.release();
        stopForeground(true);
        // Cancels every notification posted by this app, including the asset-found notifications.
        mNotificationManager.cancelAll();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try{
                mNotificationManager.deleteNotificationChannel("BRIMEVEX_SCANNER_CHANNEL");
            }
            catch (Exception e){

            }
        }
    }

    /**
     * Requests a stop by class; the actual cleanup happens in onDestroy.
     */
    public void onStopScanning() {
        Log.d("ASSET_SCANNER", this.getClass().getName()+":onStopScanning");
        stopService(new Intent(getApplicationContext(), BeaconScanningService_.class));

    }

    /**
     * Stops monitoring and ranging, then unbinds and clears the selected event. Until a new event
     * is chosen, a later scan only reports that no event is selected. The service is then stopped.
     */
    public void onFinishEvent() {
        Log.d("ASSET_SCANNER", this.getClass().getName()+":onFinishEvent");
        try {
            beaconManager.stopMonitoringBeaconsInRegion(region);
            beaconManager.stopRangingBeaconsInRegion(region);
        }
        catch (Exception e) {
            Log.e("ASSET_SCANNER", e.getMessage());
        }
        beaconManager.unbind(this);
        ap.setSelectedEvent(null);
        stopService(new Intent(getApplicationContext(), BeaconScanningService_.class));
    }
}
