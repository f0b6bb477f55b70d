/*
 * Stores and queries Asset rows through Sugar ORM's static SugarRecord helpers, with queries
 * matching snake_case columns derived from the camelCase fields. Single saves choose between
 * insert and update by asset number, and lists go in one transaction. The pending-change queries
 * scope rows to one event and filter on a flag stored as 1.
 */
package com.brimevex.beaconscanner.dao;

import com.brimevex.beaconscanner.dto.Asset;
import com.orm.SugarRecord;

import java.util.List;

public class AssetDao {

    public static Asset save(Asset asset) throws Exception {
        // The existence check ignores event_id, so an asset number already stored under any event
        // sends the call to update.
        List<Asset> assets = SugarRecord.find(Asset.class, "asset_number = ?", asset.getAssetNumber());

        if (assets == null || assets.isEmpty()) {
            SugarRecord.save(asset);
        } else {
            SugarRecord.update(asset);
        }

        return asset;
    }

    public static List<Asset> save(List<Asset> assets) throws Exception {

        // Writes the whole list in one transaction with no per-row existence check.
        SugarRecord.saveInTx(assets);

        return assets;
    }

    public static List<Asset> findAll(String eventId) throws Exception {
        return SugarRecord.find(Asset.class, "event_id = ?", eventId);
    }

    public static long countPendingChanges(String eventId) throws Exception {
        // Loads every matching row only to return the list size.
        List<Asset> assets = SugarRecord.find(Asset.class, "event_id = ? and pending_changes = 1", eventId);

        return assets.size();
    }

    public static List<Asset> findPendingChanges(String eventId) throws Exception {
        return SugarRecord.find(Asset.class, "event_id = ? and pending_changes = 1", eventId);
    }

    public static Asset findByAssetNumber(String assetNumber) throws Exception {
        List<Asset> assets = SugarRecord.find(Asset.class, "asset_number = ?", assetNumber);

        // The first match or null.
        if (assets != null && !assets.isEmpty()) {
            return assets.get(0);
        }

        return null;
    }

    public static Asset findByAssetNumber(String assetNumber, String event_id) throws Exception {
        List<Asset> assets = SugarRecord.find(Asset.class, "asset_number = ? and event_id = ?", assetNumber, event_id);

        if (assets != null && !assets.isEmpty()) {
            return assets.get(0);
        }

        return null;
    }

    public static boolean delete(Asset asset) throws Exception {
        return SugarRecord.delete(asset);
    }
}
