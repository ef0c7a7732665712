/*
 * Stores one chat message with its sender details, text, colour format, send time and image upload
 * state, and makes it Parcelable so Android can pass it between components. writeToParcel writes
 * the fields in a fixed sequence, and the private Parcel constructor, reached through CREATOR,
 * reads them back in that same sequence. Any change to one must be mirrored in the other, or every
 * later field is read from the wrong position. Booleans travel as the ints 1 or 0.
 */
package au.com.belvifen.emotit.objects;

import android.os.Parcel;
import android.os.Parcelable;

public final class Message implements Parcelable {

    private int type;
    private long id;
    private String senderNumber;
    private String senderProfilePicture;
    private String text;
    private String colorFormat;
    private long sentAt;
    private boolean isPresetMessage;
    private boolean isMe;
    /**
     * The image fields are only stored here. No range check is applied, so imageUploadProgress can
     * hold any int, and imageUploaded is not tied to it.
     */
    private boolean imageUploaded;
    private int imageUploadProgress;
    private String imagePath;
    private String senderDisplayName;
    private long imageUploadId;

    /**
     * Leaves every field at its Java default (0, false or null); callers then fill the message
     * through the setters.
     */
    public Message() {

    }

    /**
     * Reads in the order id, type, senderNumber, senderProfilePicture, text, colorFormat, sentAt,
     * the three flags, imageUploadProgress, imageUploadId, imagePath, senderDisplayName. This
     * differs from the declaration order, where type comes before id, but matches writeToParcel
     * exactly. A skipped or swapped read shifts every value after it.
     */
    private Message(final Parcel in) {
        id = in.readLong();
        type = in.readInt();
        senderNumber = in.readString();
        senderProfilePicture = in.readString();
        text = in.readString();
        colorFormat = in.readString();
        sentAt = in.readLong();
        // Any value other than 1 decodes as false, so the 1 or 0 written for each flag round-trips
        // exactly.
        isPresetMessage = in.readInt() == 1;
        isMe = in.readInt() == 1;
        imageUploaded = in.readInt() == 1;
        imageUploadProgress = in.readInt();
        imageUploadId = in.readLong();
        imagePath = in.readString();
        senderDisplayName = in.readString();
    }

    /**
     * Returns 0 because no field holds a file descriptor, which is the only special content
     * Parcelable reports through this value.
     */
    public int describeContents() {
        return 0;
    }

    public String getColorFormat() {
        return colorFormat;
    }

    public long getId() {
        return id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public long getImageUploadId() {
        return imageUploadId;
    }

    public int getImageUploadProgress() {
        return imageUploadProgress;
    }

    public String getSenderDisplayName() {
        return senderDisplayName;
    }

    public String getSenderNumber() {
        return senderNumber;
    }

    public String getSenderProfilePicture() {
        return senderProfilePicture;
    }

    public long getSentAt() {
        return sentAt;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public boolean isImageUploaded() {
        return imageUploaded;
    }

    public boolean isMe() {
        return isMe;
    }

    public boolean isPresetMessage() {
        return isPresetMessage;
    }

    public void setColorFormat(String colorFormat) {
        this.colorFormat = colorFormat;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageUploaded(boolean imageUploaded) {
        this.imageUploaded = imageUploaded;
    }

    public void setImageUploadId(long imageUploadId) {
        this.imageUploadId = imageUploadId;
    }

    public void setImageUploadProgress(int imageUploadProgress) {
        this.imageUploadProgress = imageUploadProgress;
    }

    public void setMe(boolean isMe) {
        this.isMe = isMe;
    }

    public void setPresetMessage(boolean isPresetMessage) {
        this.isPresetMessage = isPresetMessage;
    }

    public void setSenderDisplayName(String senderDisplayName) {
        this.senderDisplayName = senderDisplayName;
    }

    public void setSenderNumber(String senderNumber) {
        this.senderNumber = senderNumber;
    }

    public void setSenderProfilePicture(String senderProfilePicture) {
        this.senderProfilePicture = senderProfilePicture;
    }

    public void setSentAt(long sentAt) {
        this.sentAt = sentAt;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * flags is not used. Each write mirrors one read in the private constructor, and null Strings
     * are allowed because Parcel.writeString encodes null and readString returns it.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeString(senderNumber);
        dest.writeString(senderProfilePicture);
        dest.writeString(text);
        dest.writeString(colorFormat);
        dest.writeLong(sentAt);
        dest.writeInt(isPresetMessage ? 1 : 0);
        dest.writeInt(isMe ? 1 : 0);
        dest.writeInt(imageUploaded ? 1 : 0);
        dest.writeInt(imageUploadProgress);
        dest.writeLong(imageUploadId);
        dest.writeString(imagePath);
        dest.writeString(senderDisplayName);
    }

    /**
     * Android finds this field by name when rebuilding objects from a parcel, so it must stay
     * public, static, final and named CREATOR.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {

        /**
         * Create a new instance of the Parcelable class, instantiating it from the
         * given Parcel whose data had previously been written by
         * Parcelable#writeToParcel Parcelable.writeToParcel().
         * @param in The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        /**
         * Create a new array of the Parcelable class.
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class,
         *         with every entry initialized to null.
         */
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
