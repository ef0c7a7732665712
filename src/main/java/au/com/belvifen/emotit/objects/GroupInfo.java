package au.com.belvifen.emotit.objects;

import java.util.ArrayList;

/**
 * A group conversation's details. The strings start empty and the participants as an empty list,
 * so a partly parsed group is still safe to read. getParticipants returns the list that was set,
 * not a copy.
 */
public class GroupInfo {

    private boolean admin;
    private long id;
    private String name = "";
    private ArrayList<Contact> participants = new ArrayList<Contact>();
    private String picture = "";
    private String thumb = "";

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Contact> getParticipants() {
        return participants;
    }

    public String getPicture() {
        return picture;
    }

    public String getThumb() {
        return thumb;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParticipants(ArrayList<Contact> participants) {
        this.participants = participants;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
}
