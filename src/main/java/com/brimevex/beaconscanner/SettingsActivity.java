/*
 * Shows and edits two numeric settings held in ApplicationPreferences, beacon distance and GPS
 * radius, plus a switch that starts or stops BeaconScanningService_. afterViews fills the fields
 * from preferences and sets the switch to whether the service is running. save checks the input,
 * applies the switch, stores both values and closes the screen once its confirmation snackbar is
 * dismissed. Both methods need the view fields to be assigned first.
 */
package com.brimevex.beaconscanner;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.brimevex.beaconscanner.service.BeaconScanningService_;
import com.brimevex.beaconscanner.util.Utility;

import org.springframework.util.StringUtils;

public class SettingsActivity extends AppCompatActivity {

    EditText beaconDistance;

    EditText gpsRadius;

    SwitchCompat beaconScanningService;

    CoordinatorLayout coordinatorLayout;

    private ApplicationPreferences ap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    void afterViews() {
        ap = ApplicationPreferences.getInstance(this);

        beaconDistance.setText(ap.getBeaconDistance().toString());
        gpsRadius.setText(ap.getGPSRadius().toString());

        // The switch shows whether the service is actually running, not a stored preference.
        boolean isServiceRunning = Utility.isMyServiceRunning(BeaconScanningService_.class, this);

        beaconScanningService.setChecked(isServiceRunning);
    }

    void save() {
        String distance = beaconDistance.getText().toString();
        String gpsDistance = gpsRadius.getText().toString();

        // Spring's isEmpty is true only for null or "". Whitespace-only input passes this check
        // and then fails parseDouble, which shows "Must be a number".
        if (StringUtils.isEmpty(distance)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Beacon Distance must not be empty")
                    .setCancelable(false)
                    .setPositiveButton("Ok", null)
                    .create();

            alertDialog.show();
        } else if (StringUtils.isEmpty(gpsDistance)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("GPS Radius must not be empty")
                    .setCancelable(false)
                    .setPositiveButton("Ok", null)
                    .create();

            alertDialog.show();
        }else{
            boolean isServiceRunning = Utility.isMyServiceRunning(BeaconScanningService_.class, this);
            // Acts only when the switch differs from the running state. The service is started or
            // stopped through the application context.
            if(isServiceRunning != beaconScanningService.isChecked()){
                Intent serviceIntent = new Intent(getApplicationContext(), BeaconScanningService_.class);
                if(isServiceRunning){
                    getApplicationContext().stopService(serviceIntent);
                }else {
                    getApplicationContext().startService(serviceIntent);
                }
            }
            try {
                // parseDouble trims whitespace and accepts forms such as "1e2", which gives 100.0.
                // Both values are stored only if both parse.
                Double bDistance = Double.parseDouble(distance);
                Double gDistance = Double.parseDouble(gpsDistance);

                ap.setBeaconDistance(bDistance);
                ap.setGPSRadius(gDistance);

                Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.settings_updated), Snackbar.LENGTH_LONG);
                // The screen closes in onDismissed, whether the snackbar times out or is swiped
                // away. onShown adds nothing beyond the default.
                Snackbar.Callback callback = new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        finish();
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        super.onShown(snackbar);
                    }
                };
                snackbar.addCallback(callback);
                snackbar.show();
            } catch (Exception e) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage("Must be a number")
                        .setCancelable(false)
                        .setPositiveButton("Ok", null)
                        .create();

                alertDialog.show();
            }
        }
    }
}
