/*
 * Edits five text fields of the asset received under the "asset" extra. The EditText fields are
 * bound by the AssetMaintenanceActivity_ subclass while setContentView runs, so onCreate can fill
 * them right after that call. save checks the tag and copies the fields back only if
 * Asset.isModified reports a change. It then flags the asset as edited and pending, stores it with
 * AssetDao and broadcasts ASSET_UPDATE_EVENT before closing.
 */
package com.brimevex.beaconscanner;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brimevex.beaconscanner.dao.AssetDao;
import com.brimevex.beaconscanner.dto.Asset;

/**
 * Edits an asset's tag number, description, manufacturer, model and serial. A change is stored as
 * pending, which PendingAssetsJobService uploads, and is announced to the event screen.
 */
public class AssetMaintenanceActivity extends AppCompatActivity {

    /**
     * These fields are assigned by the subclass when the layout is set; in this class on its own
     * they stay null, so onCreate's setText calls depend on that binding.
     */
    EditText tagNumber;

    EditText assetDescription;

    EditText manufacturer;

    EditText model;

    EditText serial;

    private Asset asset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_maintenance);
        asset = getIntent().getParcelableExtra("asset");
        tagNumber.setText(asset.getTagNumber());
        assetDescription.setText(asset.getAssetDescription());
        manufacturer.setText(asset.getManufacturerName());
        model.setText(asset.getModelNumber());
        serial.setText(asset.getSerialNumber());
    }

    void save() {
        String tag = tagNumber.getText().toString();
        String description = assetDescription.getText().toString();
        String manufacturerName = manufacturer.getText().toString();
        String modelNumber = model.getText().toString();
        String serialNumber = serial.getText().toString();
        // Only the tag is required. A tag made of spaces counts as empty, yet a non-empty tag is
        // saved untrimmed.
        if (tag.trim().isEmpty()) {
            showMessage(getString(R.string.empty_tag_number));
            return;
        }
        // When nothing changed, the screen just closes without storing or broadcasting anything.
        if (asset.isModified(tag, description, manufacturerName, modelNumber, serialNumber)) {
            asset.setTagNumber(tag);
            asset.setAssetDescription(description);
            asset.setManufacturerName(manufacturerName);
            asset.setModelNumber(modelNumber);
            asset.setSerialNumber(serialNumber);
            asset.setEditedOnEvent(true);
            asset.setPendingChanges(true);
            try {
                AssetDao.save(asset);
            } catch (Exception e) {
                showMessage(e.getMessage());
                return;
            }
            // The broadcast is sent only after a successful store, and its extra carries the
            // edited asset so a receiver can update its row directly.
            Intent intent = new Intent();
            intent.setAction("com.brimevex.beaconscanner.ASSET_UPDATE_EVENT");
            intent.putExtra("asset", asset);
            sendBroadcast(intent);
        }
        finish();
    }

    void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
