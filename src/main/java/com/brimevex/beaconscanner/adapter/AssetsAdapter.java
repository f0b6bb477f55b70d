/*
 * Binds a list of Asset objects to RecyclerView rows inflated from asset_item. Each row shows tag,
 * beacon number and zone in one text, the description in another, and a background colour for the
 * found state. The adapter holds the list by reference: found and changeData edit its entries in
 * place, and getData and setData expose or replace it, so the RecyclerView shows these changes
 * only after the adapter is notified. Each view holder keeps the Asset last bound to it, and a tap
 * opens one of two activities chosen from ApplicationPreferences, passing that asset.
 */
package com.brimevex.beaconscanner.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brimevex.beaconscanner.ApplicationPreferences;
import com.brimevex.beaconscanner.AssetActivity_;
import com.brimevex.beaconscanner.AssetMaintenanceActivity_;
import com.brimevex.beaconscanner.R;
import com.brimevex.beaconscanner.dto.Asset;

import java.util.List;

/**
 * Adapter for the view that shows the assets in the recycler view
 */
public class AssetsAdapter extends RecyclerView.Adapter<AssetsAdapter.MyViewHolder> {

    /**
     * Backing list, shared with whoever passed it in or read it through getData; row positions
     * index straight into it.
     */
    private List<Asset> data;
    private LayoutInflater inflater;
    private Context context;

    public AssetsAdapter(Context ctx, List<Asset> data){
        inflater = LayoutInflater.from(ctx);
        this.context = ctx;
        this.data = data;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.asset_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Asset asset = data.get(position);
        holder.setAsset(asset);

        // Three lines joined with newlines; a null field shows as the text null, since string
        // concatenation turns null into that word.
        String assetName ="Tag: "+asset.getTagNumber() + "\nBeacon Num: "+asset.getTagOcr() + "\nZone: "+asset.getZone();

        holder.assetName.setText(assetName);
        holder.assetDescription.setText(asset.getAssetDescription());

        // Yellow marks an asset found manually, green one found otherwise, red one not found; a
        // null manual flag counts as not manual. For example, after found() sets found TRUE and
        // manual FALSE, the row turns green.
        int foundColor;
        if(asset.isAssetFound()) {
            // The null check comes first because unboxing a null Boolean would throw.
            if(asset.getManuallyFound() != null && asset.getManuallyFound()){
                foundColor = Color.parseColor("#FFFF99");
            } else {
                foundColor = Color.parseColor("#00c413");
            }
        }else{
            foundColor = Color.parseColor("#FF0000");
        }

        holder.itemLayout.setBackgroundColor(foundColor);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * This method change the found value of the asset, and change to TRUE
     * @param assetNumber is the PK value of the Asset
     */
    public void found(String assetNumber){
        // Matches entries by getName (changeData matches by getAssetNumber) and keeps looping, so
        // every entry with that name is marked.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getName().equals(assetNumber)) {
                data.get(i).setAssetFound(Boolean.TRUE);
                data.get(i).setManuallyFound(Boolean.FALSE);
            }
        }
    }

    /**
     * This method receive an assetNumber to find the asset in data, then changes the info of the asset
     * @param assetNumber is the PK value of the Asset
     * @param asset is the asset with the new data values
     */
    public void changeData(String assetNumber, Asset asset){
        // Copies the listed fields from the given asset onto each entry with an equal asset
        // number; other fields, such as tag OCR and zone, keep their old values.
        for (int i = 0 ; i < data.size(); i++){
            if(data.get(i).getAssetNumber().equals(assetNumber)){
                data.get(i).setTagNumber(asset.getTagNumber());
                data.get(i).setAssetDescription(asset.getAssetDescription());
                data.get(i).setManufacturerName(asset.getManufacturerName());
                data.get(i).setModelNumber(asset.getModelNumber());
                data.get(i).setSerialNumber(asset.getSerialNumber());
                data.get(i).setLocation(asset.getLocation());
                data.get(i).setDescription(asset.getDescription());
                data.get(i).setManuallyFound(asset.getManuallyFound());
                data.get(i).setAssetFound(asset.isAssetFound());
                data.get(i).setPendingChanges(asset.getPendingChanges());
                data.get(i).setEditedOnEvent(asset.getEditedOnEvent());
            }
        }
    }

    /**
     * View holder for each asset item; opens the asset screen on click
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout itemLayout;
        TextView assetName;
        TextView assetDescription;
        /**
         * Reassigned by onBindViewHolder on every bind, so a recycled holder opens the asset now
         * shown in its row.
         */
        Asset mAssetItem;

        public MyViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            assetName = itemView.findViewById(R.id.assetName);
            assetDescription = itemView.findViewById(R.id.assetDescription);

            itemView.setOnClickListener(this);
        }

        public void setAsset(Asset asset){
            mAssetItem = asset;
        }

        @Override
        public void onClick(View v) {
            Intent intent;
            // Scanner users get AssetActivity_, everyone else AssetMaintenanceActivity_; both
            // receive the same extras.
            if(ApplicationPreferences.getInstance(context).isAppScannerUser())
                intent = new Intent(context, AssetActivity_.class);
            else
                intent = new Intent(context, AssetMaintenanceActivity_.class);
            // Asset must be Serializable or Parcelable for this putExtra overload to compile;
            // assetToUpdate is always sent as false from here.
            intent.putExtra("asset", mAssetItem);
            intent.putExtra("assetToUpdate", false);
            context.startActivity(intent);
        }
    }

    /**
     * Returns the live list, not a copy; edits through it change what the rows show.
     */
    public List<Asset> getData() {
        return data;
    }

    /**
     * Swaps the list reference only; a notify call is needed afterwards so the RecyclerView
     * rebinds its rows.
     */
    public void setData(List<Asset> data) {
        this.data = data;
    }
}
