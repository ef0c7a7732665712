/*
 * Stores a preset message addressed to a receiver: its text, receiver details, colour format,
 * preset time, optional reminder time, sent flag and a separate message id. It is Parcelable, with
 * writeToParcel and the private Parcel constructor used by CREATOR handling the same fields in the
 * same order. The two must be edited together, or each later field is read from the wrong slot.
 * Booleans are carried as the ints 1 or 0.
 */
package au.com.belvifen.emotit.objects;

import android.os.Parcel;
import android.os.Parcelable;

public final class PresetMessage implements Parcelable {

    /**
     * id and messageID are independent longs; nothing in this class links them, and both are
     * carried through the parcel.
     */
    private long id;
    private String text;
    private String receiverProfilePicture;
    private String receiverNumber;
    private String colorFormat;
    private long presetTimestamp;
    /**
     * isReminderOn and reminderTimestamp are set separately, and nothing here keeps them
     * consistent. A reminder time can therefore remain stored while the flag is off.
     */
    private boolean isReminderOn;
    private long reminderTimestamp;
    private boolean isPresetMessageSent;
    private String receiverDisplayName;
    private long messageID;

    /**
     * Leaves every field at its Java default (0, false or null) until the setters fill it.
     */
    public PresetMessage() {

    }

    /**
     * Reads id, text, receiverProfilePicture, receiverNumber, colorFormat, presetTimestamp,
     * isReminderOn, reminderTimestamp, isPresetMessageSent, receiverDisplayName, messageID. This
     * matches writeToParcel one to one. The reminder flag is read between two longs, so dropping
     * it would misread the reminder time and everything after it.
     */
    private PresetMessage(final Parcel in) {
        id = in.readLong();
        text = in.readString();
        receiverProfilePicture = in.readString();
        receiverNumber = in.readString();
        colorFormat = in.readString();
        presetTimestamp = in.readLong();
        // Only the value 1 decodes as true, matching the 1 or 0 written by writeToParcel.
        isReminderOn = in.readInt() == 1;
        reminderTimestamp = in.readLong();
        isPresetMessageSent = in.readInt() == 1;
        receiverDisplayName = in.readString();
        messageID = in.readLong();
    }

    public int describeContents() {
        return 0;
    }

    public String getColorFormat() {
        return colorFormat;
    }

    public long getId() {
        return id;
    }

    public long getMessageID() {
        return messageID;
    }

    public long getPresetTimestamp() {
        return presetTimestamp;
    }

    public String getReceiverDisplayName() {
        return receiverDisplayName;
    }

    public String getReceiverNumber() {
        return receiverNumber;
    }

    public String getReceiverProfilePicture() {
        return receiverProfilePicture;
    }

    public long getReminderTimestamp() {
        return reminderTimestamp;
    }

    public String getText() {
        return text;
    }

    public boolean isPresetMessageSent() {
        return isPresetMessageSent;
    }

    public boolean isReminderOn() {
        return isReminderOn;
    }

    public void setColorFormat(String colorFormat) {
        this.colorFormat = colorFormat;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMessageID(long messageID) {
        this.messageID = messageID;
    }

    public void setPresetMessageSent(boolean isPresetMessageSent) {
        this.isPresetMessageSent = isPresetMessageSent;
    }

    public void setPresetTimestamp(long presetTimestamp) {
        this.presetTimestamp = presetTimestamp;
    }

    public void setReceiverDisplayName(String receiverDisplayName) {
        this.receiverDisplayName = receiverDisplayName;
    }

    public void setReceiverNumber(String receiverNumber) {
        this.receiverNumber = receiverNumber;
    }

    public void setReceiverProfilePicture(String receiverProfilePicture) {
        this.receiverProfilePicture = receiverProfilePicture;
    }

    public void setReminderOn(boolean isReminderOn) {
        this.isReminderOn = isReminderOn;
    }

    public void setReminderTimestamp(long reminderTimestamp) {
        this.reminderTimestamp = reminderTimestamp;
    }

    /**
     * The argument is stored in the text field despite its name, so getText returns it.
     */
    public void setText(String message) {
        this.text = message;
    }

    /**
     * flags is ignored. The write order must match the private constructor's reads, and null
     * Strings survive the round trip because Parcel.writeString encodes null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(text);
        dest.writeString(receiverProfilePicture);
        dest.writeString(receiverNumber);
        dest.writeString(colorFormat);
        dest.writeLong(presetTimestamp);
        dest.writeInt(isReminderOn ? 1 : 0);
        dest.writeLong(reminderTimestamp);
        dest.writeInt(isPresetMessageSent ? 1 : 0);
        dest.writeString(receiverDisplayName);
        dest.writeLong(messageID);
    }

    /**
     * Android looks up this public static field by its exact name CREATOR to rebuild PresetMessage
     * objects, so renaming it or making it non-static breaks unparcelling.
     */
    public static final Parcelable.Creator<PresetMessage> CREATOR = new Parcelable.Creator<PresetMessage>() {

        /**
         * Create a new instance of the Parcelable class, instantiating it from the
         * given Parcel whose data had previously been written by
         * Parcelable#writeToParcel Parcelable.writeToParcel().
         * @param in The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        public PresetMessage createFromParcel(Parcel in) {
            return new PresetMessage(in);
        }

        /**
         * Create a new array of the Parcelable class.
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class,
         *         with every entry initialized to null.
         */
        public PresetMessage[] newArray(int size) {
            return new PresetMessage[size];
        }
    };
}
