/*
 * Persists BeaconedAsset rows through SugarRecord. Unlike AssetDao, these rows are not scoped to
 * an event, so pending-change counts and bulk deletion span the whole table. Saves insert or
 * update by asset number, and lookups by beacon return lists sorted by tag number. The
 * multi-beacon lookup builds a bound IN clause.
 */
package com.brimevex.beaconscanner.dao;

import com.brimevex.beaconscanner.dto.BeaconedAsset;
import com.orm.SugarRecord;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class BeaconedAssetDao {

    public static BeaconedAsset save(BeaconedAsset asset) throws Exception {
        List<BeaconedAsset> assets = SugarRecord.find(BeaconedAsset.class, "asset_number = ?", asset.getAssetNumber());

        if (assets == null || assets.isEmpty()) {
            SugarRecord.save(asset);
        } else {
            SugarRecord.update(asset);
        }

        return asset;
    }

    public static List<BeaconedAsset> save(List<BeaconedAsset> assets) throws Exception {

        SugarRecord.saveInTx(assets);

        return assets;
    }

    public static BeaconedAsset find(String assetNumber)  throws Exception {
        List<BeaconedAsset> assets = SugarRecord.find(BeaconedAsset.class, "asset_number = ?", assetNumber);

        if (!CollectionUtils.isEmpty(assets)) {
            return assets.get(0);
        }

        return null;
    }

    public static List<BeaconedAsset> findByBeaconId(String beaconId)  throws Exception {
        // Passes no group-by or limit, and sorts by tag_number through the orderBy argument.
        return SugarRecord.find(BeaconedAsset.class, "beacon_id = ?", new String[]{beaconId}, null, "tag_number", null);
    }

    public static List<BeaconedAsset> findByBeaconIds(List<String> beaconIds)  throws Exception {
        // one bound parameter per beacon id
        String placeholders = beaconIds.stream()
                .map(beaconId -> "?")
                .collect(Collectors.joining(","));
        // For ids ["a","b"] this yields args {"a","b"}, matching the where text "beacon_id IN
        // (?,?) ORDER BY tag_number, asset_number"; a null id is bound as the text "null" by
        // String.valueOf.
        String[] args = beaconIds.stream()
                .map(String::valueOf)
                .toArray(String[]::new);

        // The ORDER BY rides inside the where string, so ties on tag_number fall back to
        // asset_number.
        return SugarRecord.find(BeaconedAsset.class, "beacon_id IN (" + placeholders + ") ORDER BY tag_number, asset_number", args);
    }

    public static List<BeaconedAsset> findAll() throws Exception {
        return SugarRecord.listAll(BeaconedAsset.class);
    }

    public static long countPendingChanges() throws Exception {
        List<BeaconedAsset> assets = SugarRecord.find(BeaconedAsset.class, "pending_changes = 1");

        return assets.size();
    }

    public static List<BeaconedAsset> findPendingChanges() throws Exception {
        return SugarRecord.find(BeaconedAsset.class, "pending_changes = 1");
    }

    public static boolean delete(BeaconedAsset asset) {
        return SugarRecord.delete(asset);
    }

    public static boolean deleteAll() throws Exception {
        // True only if at least one row was removed, so an already empty table gives false.
        return SugarRecord.deleteAll(BeaconedAsset.class) > 0;
    }

}
