/*
 * Shows a RecyclerView of the beaconed assets that match the beacons currently detected. onCreate
 * sets up the list with no rows. onBeaconsFound replaces the adapter data with BeaconedAssetDao's
 * matches for the given ids, and onNoneBeaconFound empties it. Both callbacks end with
 * notifyDataSetChanged so the list is redrawn from the new data.
 */
package com.brimevex.beaconscanner;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimevex.beaconscanner.adapter.BeaconedAssetsAdapter;
import com.brimevex.beaconscanner.dao.BeaconedAssetDao;
import com.brimevex.beaconscanner.dto.BeaconedAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the beaconed assets whose beacons the scanning service sees now; a row opens the map.
 */
public class ViewNearbyAssetsActivity extends AppCompatActivity {

    private BeaconedAssetsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_nearby_assets);
        RecyclerView recyclerView = findViewById(R.id.recyclerViewNearbyAssets);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starting with an empty list lets the adapter exist before the first scan result arrives.
        mAdapter = new BeaconedAssetsAdapter(this, new ArrayList<BeaconedAsset>());
        recyclerView.setAdapter(mAdapter);
    }

    void onBeaconsFound(List<String> uids) {
        try {
            // The query result replaces the whole list, so assets whose beacons are no longer
            // reported disappear on the next call.
            mAdapter.setData(BeaconedAssetDao.findByBeaconIds(uids));
        } catch (Exception e) {
            // If the lookup fails, the previous rows stay and the refresh below simply redraws
            // them.
            showMessage(e.getMessage());
        }
        mAdapter.notifyDataSetChanged();
    }

    void onNoneBeaconFound() {
        // With no beacon in range the list is emptied without querying the store.
        mAdapter.setData(new ArrayList<BeaconedAsset>());
        mAdapter.notifyDataSetChanged();
    }

    void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
