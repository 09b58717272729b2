/*
 * Parcelable holder for a contact's name, phone and email, so a contact can be passed between
 * Android components. CREATOR rebuilds an instance through the Parcel constructor, which reads the
 * values in the order writeToParcel writes them.
 */
package kr.co.pridera.ringmaker.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactList implements Parcelable {
    private String name;
    private String phone;
    private String email;

    /**
     * Android calls CREATOR to rebuild single instances and arrays when a parcel is unpacked.
     */
    public static final Creator<ContactList> CREATOR = new
            Creator<ContactList>() {
                @Override
                public ContactList createFromParcel(Parcel in) {
                    return new ContactList(in);
                }
                @Override
                public ContactList[] newArray(int size) {
                    return new ContactList[size];

                }
            };


    /**
     * The reads follow the exact order name, phone, email used by writeToParcel; if either side is
     * reordered, values land in the wrong fields without any error.
     */
    protected ContactList(Parcel in) {
        name = in.readString();
        phone = in.readString();
        email = in.readString();
    }

    public ContactList(String name, String phone, String email) {
        this.name = name;
        this.phone = phone;
        this.email = email;
    }

    public String getName() {
        return name;
    }
    public String getEmail() {
        return email;
    }
    public String getPhone() {
        return phone;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(email);
    }
}
