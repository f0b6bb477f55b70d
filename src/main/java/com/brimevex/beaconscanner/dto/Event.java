/*
 * Holds one event record as a plain data bean and lets Android pass it between components by
 * flattening it into a Parcel. writeToParcel writes every field in a fixed order, the Parcel
 * constructor reads them back in exactly that order, and CREATOR is the hook the platform uses to
 * rebuild instances. Strings and ints use their own Parcel calls, while the boolean travels as a
 * single byte.
 */
package com.brimevex.beaconscanner.dto;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

@Data
public class Event implements Parcelable {
    private String endDate;
    private String name;
    private String resourceStatus;
    private String type;
    private String description;
    private int creationDateInMilis;
    private String assets;
    private String idString;
    private String user;
    private String createDate;
    private String assignedTo;
    private String startDate;
    private String proximityArea;
    private String availableForScanner;
    private boolean active;
    private String creationDate;
    private String createdBy;
    private String tenant;
    private String updateDate;
    private int eventId;
    private int lastModifiedInMilis;
    private String geohash;
    private String svgIcon;
    private String phoneList;
    private String guestTenantString;
    private String location;
    private int id;
    private String guestUsersString;
    private String Comments;

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor; all fields are strings, ints or a
        // boolean.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format: each write must match the read at the same position
        // in the Parcel constructor, or every later field is read from the wrong slot.
        dest.writeString(this.endDate);
        dest.writeString(this.name);
        dest.writeString(this.resourceStatus);
        dest.writeString(this.type);
        dest.writeString(this.description);
        dest.writeInt(this.creationDateInMilis);
        dest.writeString(this.assets);
        dest.writeString(this.idString);
        dest.writeString(this.user);
        dest.writeString(this.createDate);
        dest.writeString(this.assignedTo);
        dest.writeString(this.startDate);
        dest.writeString(this.proximityArea);
        dest.writeString(this.availableForScanner);
        // The boolean is written as 1 or 0, and the constructor turns any nonzero byte back into
        // true.
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeString(this.creationDate);
        dest.writeString(this.createdBy);
        dest.writeString(this.tenant);
        dest.writeString(this.updateDate);
        dest.writeInt(this.eventId);
        dest.writeInt(this.lastModifiedInMilis);
        dest.writeString(this.geohash);
        dest.writeString(this.svgIcon);
        dest.writeString(this.phoneList);
        dest.writeString(this.guestTenantString);
        dest.writeString(this.location);
        dest.writeInt(this.id);
        dest.writeString(this.guestUsersString);
        dest.writeString(this.Comments);
    }

    /**
     * Needed because declaring the Parcel constructor removes Java's implicit no-argument
     * constructor.
     */
    public Event() {
    }

    /**
     * Reads fields in the same sequence writeToParcel wrote them; readString returns null wherever
     * a null string was written.
     */
    protected Event(Parcel in) {
        this.endDate = in.readString();
        this.name = in.readString();
        this.resourceStatus = in.readString();
        this.type = in.readString();
        this.description = in.readString();
        this.creationDateInMilis = in.readInt();
        this.assets = in.readString();
        this.idString = in.readString();
        this.user = in.readString();
        this.createDate = in.readString();
        this.assignedTo = in.readString();
        this.startDate = in.readString();
        this.proximityArea = in.readString();
        this.availableForScanner = in.readString();
        this.active = in.readByte() != 0;
        this.creationDate = in.readString();
        this.createdBy = in.readString();
        this.tenant = in.readString();
        this.updateDate = in.readString();
        this.eventId = in.readInt();
        this.lastModifiedInMilis = in.readInt();
        this.geohash = in.readString();
        this.svgIcon = in.readString();
        this.phoneList = in.readString();
        this.guestTenantString = in.readString();
        this.location = in.readString();
        this.id = in.readInt();
        this.guestUsersString = in.readString();
        this.Comments = in.readString();
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild an Event, and
     * createFromParcel delegates to the protected constructor.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            // Returns an array of nulls of the requested size, which the platform fills when
            // unparceling an array of events.
            return new Event[size];
        }
    };
}
