/*
 * Holds one asset record that is stored through an ORM table, carried between Android components
 * as a Parcelable, and given a JSON location string. The Parcel constructor and writeToParcel must
 * handle the same fields in the same order, because the parcel holds only values and no field
 * names. The two buildLocation overloads share one path: the Thing overload averages a polygon's
 * vertices and passes the result to the coordinate overload, which writes the JSON into location.
 * isModified compares five editable text fields with the values passed in.
 */
package com.brimevex.beaconscanner.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brimevex.beaconscanner.dto.iot.Thing;
import com.brimevex.beaconscanner.dto.iot.ThingLocation;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import org.json.JSONObject;

import lombok.Data;

@Table
public @Data
class Asset implements Parcelable {
    private String mirrorAssetNumber;
    private String name;
    private String bookTypeCode;
    private String type;
    private int setOfBooks;
    private String description;
    private String costCenter;
    private String manufacturerName;
    private int assetKeyCCID;
    private int assetId;
    private String parentAssetNumber;
    private String serialNumber;
    private double cost;
    private String modelNumber;
    private boolean assignedToEvent;
    private String emailList;
    private String processType;
    /**
     * The ORM treats assetNumber as a unique column.
     */
    @Unique
    private String assetNumber;
    private boolean assetFound = false;
    private String locationId;
    private String idString;
    private double accumulatedDepreciation;
    private String masterAssetNumber;
    private String beaconId;
    private String proximityArea;
    private String tagNumber;
    private String assetDescription;
    private String projectNumber;
    private String assignedTo;
    private String creationDate;
    private String assetCategoryId;
    private String geoHash;
    private String svgIcon;
    private String location;
    private int thingId;
    private double netbookValue;
    private String program;
    private String zone;
    private Boolean manuallyFound;
    /**
     * battery and temperature are not written to the parcel, so an Asset rebuilt through CREATOR
     * has both null.
     */
    private Double battery;
    private Double temperature;
    private String eventId;
    private Boolean pendingChanges;
    private Boolean editedOnEvent;
    private String tagOcr;
    private String beaconTypeId;
    private String beaconTypeDescription;
    private String lastBatteryChangeDate;

    /**
     * The boxed flags start as false rather than null, because writeToParcel unboxes
     * pendingChanges and editedOnEvent without a null check.
     */
    public Asset() {
        manuallyFound = false;
        pendingChanges = false;
        editedOnEvent = false;
    }

    /**
     * Reads fields in exactly the order that writeToParcel writes them. A new field must go in the
     * same position in both methods, or every later read takes the wrong value. Each boolean
     * arrives as a byte, and any nonzero byte means true.
     */
    protected Asset(Parcel in) {
        manuallyFound = false;
        pendingChanges = false;
        editedOnEvent = false;
        mirrorAssetNumber = in.readString();
        name = in.readString();
        bookTypeCode = in.readString();
        type = in.readString();
        setOfBooks = in.readInt();
        description = in.readString();
        costCenter = in.readString();
        manufacturerName = in.readString();
        assetKeyCCID = in.readInt();
        assetId = in.readInt();
        parentAssetNumber = in.readString();
        serialNumber = in.readString();
        cost = in.readDouble();
        modelNumber = in.readString();
        assignedToEvent = in.readByte() != 0;
        emailList = in.readString();
        processType = in.readString();
        assetNumber = in.readString();
        assetFound = in.readByte() != 0;
        locationId = in.readString();
        idString = in.readString();
        accumulatedDepreciation = in.readDouble();
        masterAssetNumber = in.readString();
        beaconId = in.readString();
        proximityArea = in.readString();
        tagNumber = in.readString();
        assetDescription = in.readString();
        projectNumber = in.readString();
        assignedTo = in.readString();
        creationDate = in.readString();
        assetCategoryId = in.readString();
        geoHash = in.readString();
        svgIcon = in.readString();
        location = in.readString();
        thingId = in.readInt();
        netbookValue = in.readDouble();
        program = in.readString();
        zone = in.readString();
        eventId = in.readString();
        manuallyFound = in.readByte() != 0;
        pendingChanges = in.readByte() != 0;
        editedOnEvent = in.readByte() != 0;
        tagOcr = in.readString();
        beaconTypeId = in.readString();
        beaconTypeDescription = in.readString();
        lastBatteryChangeDate = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild single assets and arrays of assets from a Parcel.
     */
    public static final Creator<Asset> CREATOR = new Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel in) {
            return new Asset(in);
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };

    /**
     * Returns true as soon as any of the five stored fields differs from its argument. Because
     * equals is called on the stored values, those fields must be non-null, and a null argument
     * counts as a change. Example: the same tag, description, manufacturer and model with a
     * different serial number gives true.
     */
    public boolean isModified(String tagNumber, String assetDescription, String manufacturerName, String modelNumber, String serialNumber) {
        return !this.tagNumber.equals(tagNumber) || !this.assetDescription.equals(assetDescription) ||
                !this.manufacturerName.equals(manufacturerName) || !this.modelNumber.equals(modelNumber) ||
                !this.serialNumber.equals(serialNumber);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mirrorAssetNumber);
        dest.writeString(name);
        dest.writeString(bookTypeCode);
        dest.writeString(type);
        dest.writeInt(setOfBooks);
        dest.writeString(description);
        dest.writeString(costCenter);
        dest.writeString(manufacturerName);
        dest.writeInt(assetKeyCCID);
        dest.writeInt(assetId);
        dest.writeString(parentAssetNumber);
        dest.writeString(serialNumber);
        dest.writeDouble(cost);
        dest.writeString(modelNumber);
        dest.writeByte((byte) (assignedToEvent ? 1 : 0));
        dest.writeString(emailList);
        dest.writeString(processType);
        dest.writeString(assetNumber);
        dest.writeByte((byte) (assetFound ? 1 : 0));
        dest.writeString(locationId);
        dest.writeString(idString);
        dest.writeDouble(accumulatedDepreciation);
        dest.writeString(masterAssetNumber);
        dest.writeString(beaconId);
        dest.writeString(proximityArea);
        dest.writeString(tagNumber);
        dest.writeString(assetDescription);
        dest.writeString(projectNumber);
        dest.writeString(assignedTo);
        dest.writeString(creationDate);
        dest.writeString(assetCategoryId);
        dest.writeString(geoHash);
        dest.writeString(svgIcon);
        dest.writeString(location);
        dest.writeInt(thingId);
        dest.writeDouble(netbookValue);
        dest.writeString(program);
        dest.writeString(zone);
        dest.writeString(eventId);
        // Unlike the other two flags, manuallyFound is null-checked, so a null value is written as
        // 0 and reads back as false.
        dest.writeByte((byte) (manuallyFound != null && manuallyFound ? 1 : 0));
        dest.writeByte((byte) (pendingChanges ? 1 : 0));
        dest.writeByte((byte) (editedOnEvent ? 1 : 0));
        dest.writeString(tagOcr);
        dest.writeString(beaconTypeId);
        dest.writeString(beaconTypeDescription);
        dest.writeString(lastBatteryChangeDate);
    }

    /**
     * Builds a WKT point with longitude first, for example lon 2.5 and lat 41.1 give "POINT(2.5
     * 41.1)", and puts it in a geo-context JSON object in location.
     */
    public void buildLocation(double lon, double lat) {
        ThingLocation tl = new ThingLocation();

        tl.setWkt("POINT("+lon+" "+lat+")");
        tl.setSContext("geo");

        // geoHash is split on semicolons and the second part becomes the hash, so "a;b" gives "b".
        // A value without a semicolon throws ArrayIndexOutOfBoundsException here, which the try
        // block below does not catch.
        if (geoHash != null)
            tl.setHash((geoHash.split(";"))[1]);
        else
            tl.setHash("");

        // If the JSON cannot be built, the error is logged and location keeps its previous value.
        try {
            JSONObject json = new JSONObject();
            json.put("wkt",         tl.getWkt());
            json.put("sContext",    tl.getSContext());
            json.put("hash",        tl.getHash());

            this.location = json.toString();
        } catch (Exception ex) {
            Log.e("ASSET_SCANNER", getClass().getName()+":buildLocation: " + ex.getMessage());
        }
    }

    // Uses the centroid of the thing's polygon vertices as the asset location
    public void buildLocation(Thing selectedThing) {
        // A location without "POLYGON" leaves the asset unchanged.
        if (selectedThing.getLocation().contains("POLYGON")) {
            double LonSum = 0;
            double LatSum = 0;

            // Takes the text between "POLYGON((" and the first "))" and splits it on commas. Each
            // vertex must be two numbers separated by a single space.
            String temp = selectedThing.getLocation().split("POLYGON\\(\\(")[1];
            temp = temp.split("\\)\\)")[0];
            String[] vertices = temp.split(",");

            for (String vertex : vertices) {
                String[] lonLat = vertex.split(" ");
                LonSum+=(Double.parseDouble(lonLat[0]));
                LatSum+=(Double.parseDouble(lonLat[1]));
            }

            // A plain mean of the listed vertices, so a repeated closing vertex counts twice. For
            // POLYGON((0 0,2 0,2 2,0 2,0 0)), the sums are 4 and 4 over 5 vertices, which gives
            // (0.8, 0.8).
            LonSum/=vertices.length;
            LatSum/=vertices.length;

            // The averages keep the polygon's own coordinate order, longitude first.
            buildLocation(LonSum, LatSum);
        }
    }
}
