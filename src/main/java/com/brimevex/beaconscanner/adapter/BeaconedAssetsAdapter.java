/*
 * Shows BeaconedAsset entries in RecyclerView rows inflated from beaconed_asset_item, with tag
 * number, asset number plus description, and beacon id in three text views. Each holder keeps the
 * item last bound to it, and a tap opens LocateAssetAtMapActivity_ with that item as the asset
 * extra. The list is held by reference, so getData returns the live list. setData only swaps the
 * reference and needs a notify call before the view updates.
 */
package com.brimevex.beaconscanner.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brimevex.beaconscanner.LocateAssetAtMapActivity_;
import com.brimevex.beaconscanner.R;
import com.brimevex.beaconscanner.dto.BeaconedAsset;

import java.util.List;

/**
 * Adapter for the view that shows the assets in the recycler view
 */
public class BeaconedAssetsAdapter extends RecyclerView.Adapter<BeaconedAssetsAdapter.MyViewHolder> {

    private List<BeaconedAsset> data;
    private LayoutInflater inflater;
    private Context context;

    public BeaconedAssetsAdapter(Context ctx, List<BeaconedAsset> data){
        inflater = LayoutInflater.from(ctx);
        this.context = ctx;
        this.data = data;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.beaconed_asset_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        BeaconedAsset asset = data.get(position);
        holder.setAsset(asset);

        holder.tagNumber.setText(asset.getTagNumber());
        // Joined with one space; a null number or description appears as the word null.
        holder.assetNumberDescription.setText(asset.getAssetNumber() + " " + asset.getAssetDescription());
        holder.beaconId.setText(asset.getBeaconId());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * View holder for each asset item; opens the map screen on click
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Reassigned on every bind so a recycled row opens the item it currently shows.
         */
        BeaconedAsset mAssetItem;
        TextView tagNumber;
        TextView assetNumberDescription;
        TextView beaconId;

        public MyViewHolder(View itemView) {
            super(itemView);
            tagNumber = itemView.findViewById(R.id.assetTagNumber);
            assetNumberDescription = itemView.findViewById(R.id.assetNumberDescription);
            beaconId = itemView.findViewById(R.id.beaconId);

            itemView.setOnClickListener(this);
        }

        public void setAsset(BeaconedAsset asset){
            mAssetItem = asset;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, LocateAssetAtMapActivity_.class);
            // BeaconedAsset must be Serializable or Parcelable for this putExtra overload; the
            // activity is started from the context given to the adapter's constructor.
            intent.putExtra("asset", mAssetItem);
            context.startActivity(intent);
        }
    }

    public List<BeaconedAsset> getData() {
        return data;
    }

    public void setData(List<BeaconedAsset> data) {
        this.data = data;
    }
}
