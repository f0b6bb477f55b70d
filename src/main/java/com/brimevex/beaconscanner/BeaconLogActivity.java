/*
 * Keeps a text log of beacon readings: onCreate attaches an ArrayAdapter of strings to the list
 * view, and each onBeaconFound call adds one formatted line.
 */
package com.brimevex.beaconscanner;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Logs every beacon the scanning service ranges, newest first.
 */
public class BeaconLogActivity extends AppCompatActivity {

    private ArrayAdapter<String> log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_log);
        log = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.beaconLog)).setAdapter(log);
    }

    void onBeaconFound(String uid, Double distance, String battery) {
        // Index 0 puts the newest line on top. Locale.US keeps a dot, so 3.456 shows as "3.46 m",
        // and a null distance prints as "null".
        log.insert(String.format(Locale.US, "%s   %.2f m   battery: %s", uid, distance, battery), 0);
    }
}
