package au.com.belvifen.emotit.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person: a device contact, a cached Emot-it user or a group participant, depending on which
 * fields are filled. Not final: the contacts adapters' rows extend it. Every field travels in the
 * parcel.
 */
public class Contact implements Parcelable {

    public long id;
    public long userID;
    public String displayName;
    public String phoneNumber;
    public String email;
    public String photoThumbnailURI;
    public String profilePictureURL;
    public boolean hasAccount;
    public boolean isAdmin;
    public boolean isSelected;

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public Contact() {

    }

    /**
     * Reads in the order writeToParcel writes. Booleans travel as ints.
     */
    private Contact(Parcel source) {
        this.id = source.readLong();
        this.userID = source.readLong();
        this.displayName = source.readString();
        this.phoneNumber = source.readString();
        this.email = source.readString();
        this.photoThumbnailURI = source.readString();
        this.profilePictureURL = source.readString();
        this.hasAccount = source.readInt() == 1;
        this.isAdmin = source.readInt() == 1;
        this.isSelected = source.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(userID);
        dest.writeString(displayName);
        dest.writeString(phoneNumber);
        dest.writeString(email);
        dest.writeString(photoThumbnailURI);
        dest.writeString(profilePictureURL);
        dest.writeInt(hasAccount ? 1 : 0);
        dest.writeInt(isAdmin ? 1 : 0);
        dest.writeInt(isSelected ? 1 : 0);
    }
}
