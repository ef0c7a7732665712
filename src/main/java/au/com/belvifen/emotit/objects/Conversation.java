package au.com.belvifen.emotit.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A conversation that can be passed between components as a Parcelable. The parcel layout is the
 * field order used in writeToParcel.
 */
public final class Conversation implements Parcelable {

    private long id;
    private String type;
    private String lastMessage;
    private String lastMessageFormat;
    private String lastMessageType;
    private long lastMessageSentAt;
    private String picture;
    /**
     * Set independently of messages; nothing here derives it from the list.
     */
    private int unreadMessages;
    private String groupName;
    private int isAdmin;
    private ArrayList<Message> messages;
    private String otherUser;
    private long otherUserID;
    private String senderMobileNumber;
    private int blockingState;
    /**
     * Kept separately from messages.size(), and nothing in this class keeps the two in step.
     */
    private int messageCount;

    public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel source) {
            return new Conversation(source);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    public Conversation() {

    }

    /**
     * Reads must follow writeToParcel's order exactly. A field added to one method but not the
     * other, or added at a different position, shifts every later read.
     */
    private Conversation(Parcel source) {
        this.id = source.readLong();
        this.type = source.readString();
        this.lastMessage = source.readString();
        this.lastMessageFormat = source.readString();
        this.lastMessageType = source.readString();
        this.lastMessageSentAt = source.readLong();
        this.picture = source.readString();
        this.unreadMessages = source.readInt();
        this.groupName = source.readString();
        this.isAdmin = source.readInt();
        // Pairs with writeTypedList. A null list is written as length -1 and comes back as null,
        // not as an empty list.
        this.messages = source.createTypedArrayList(Message.CREATOR);
        this.otherUser = source.readString();
        this.otherUserID = source.readLong();
        this.senderMobileNumber = source.readString();
        this.blockingState = source.readInt();
        this.messageCount = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return the blockingState
     */
    public int getBlockingState() {
        return blockingState;
    }

    /**
     * @return the groupName
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @return the isAdmin
     */
    public int getIsAdmin() {
        return isAdmin;
    }

    /**
     * @return the lastMessage
     */
    public String getLastMessage() {
        return lastMessage;
    }

    /**
     * @return the lastMessageFormat
     */
    public String getLastMessageFormat() {
        return lastMessageFormat;
    }

    /**
     * @return the lastMessageSentAt
     */
    public long getLastMessageSentAt() {
        return lastMessageSentAt;
    }

    /**
     * @return the lastMessageType
     */
    public String getLastMessageType() {
        return lastMessageType;
    }

    /**
     * @return the messages
     */
    public ArrayList<Message> getMessages() {
        return messages;
    }

    /**
     * @return the otherUser
     */
    public String getOtherUser() {
        return otherUser;
    }

    /**
     * @return the otherUserID
     */
    public long getOtherUserID() {
        return otherUserID;
    }

    /**
     * @return the picture
     */
    public String getPicture() {
        return picture;
    }

    /**
     * @return the senderMobileNumber
     */
    public String getSenderMobileNumber() {
        return senderMobileNumber;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the unreadMessages
     */
    public int getUnreadMessages() {
        return unreadMessages;
    }

    /**
     * @return the messageCount
     */
    public int getMessageCount() {
        return messageCount;
    }

    /**
     * @param blockingState the blockingState to set
     */
    public void setBlockingState(int blockingState) {
        this.blockingState = blockingState;
    }

    /**
     * @param groupName the groupName to set
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @param isAdmin the isAdmin to set
     */
    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
    }

    /**
     * @param lastMessage the lastMessage to set
     */
    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * @param lastMessageFormat the lastMessageFormat to set
     */
    public void setLastMessageFormat(String lastMessageFormat) {
        this.lastMessageFormat = lastMessageFormat;
    }

    /**
     * @param lastMessageSentAt the lastMessageSentAt to set
     */
    public void setLastMessageSentAt(long lastMessageSentAt) {
        this.lastMessageSentAt = lastMessageSentAt;
    }

    /**
     * @param lastMessageType the lastMessageType to set
     */
    public void setLastMessageType(String lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    /**
     * @param messages the messages to set
     */
    public void setMessages(ArrayList<Message> messages) {
        this.messages = messages;
    }

    /**
     * @param otherUser the otherUser to set
     */
    public void setOtherUser(String otherUser) {
        this.otherUser = otherUser;
    }

    /**
     * @param otherUserID the otherUserID to set
     */
    public void setOtherUserID(long otherUserID) {
        this.otherUserID = otherUserID;
    }

    /**
     * @param picture the picture to set
     */
    public void setPicture(String picture) {
        this.picture = picture;
    }

    /**
     * @param senderMobileNumber the senderMobileNumber to set
     */
    public void setSenderMobileNumber(String senderMobileNumber) {
        this.senderMobileNumber = senderMobileNumber;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @param unreadMessages the unreadMessages to set
     */
    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    /**
     * @param messageCount the messageCount to set
     */
    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    /**
     * This write order is the parcel format the private constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(type);
        dest.writeString(lastMessage);
        dest.writeString(lastMessageFormat);
        dest.writeString(lastMessageType);
        dest.writeLong(lastMessageSentAt);
        dest.writeString(picture);
        dest.writeInt(unreadMessages);
        dest.writeString(groupName);
        dest.writeInt(isAdmin);
        // Each Message is flattened through Message.CREATOR's counterpart, so Message must parcel
        // symmetrically too.
        dest.writeTypedList(messages);
        dest.writeString(otherUser);
        dest.writeLong(otherUserID);
        dest.writeString(senderMobileNumber);
        dest.writeInt(blockingState);
        dest.writeInt(messageCount);
    }
}
