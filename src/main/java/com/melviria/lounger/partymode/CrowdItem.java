/*
 * A value holder for one entry in the crowd lists. It is either a header carrying only a title, or
 * a crowd with id, owner, title, location, start time in seconds, colour, status and invite flag.
 * Only status can change after construction.
 */
package com.melviria.lounger.partymode;

public class CrowdItem implements Item {
    private final boolean header;
    private String id;
    private String owner;
    private String title;
    private String location;
    private long time;
    private int color;
    private int status;
    private boolean invite_friends;

    public CrowdItem(boolean header, String id, String owner, String title, String location, long time, int color, int status, boolean invite_friends){
        this.header = header;

        this.id = id;
        this.owner = owner;
        this.title = title;
        this.location = location;
        this.time = time;
        this.color = color;
        this.status = status;
        this.invite_friends = invite_friends;
    }

    /**
     * Builds a header or titled item. Every other field keeps its default: null strings and zero
     * numbers.
     */
    public CrowdItem(boolean header, String title){
        this.header = header;
        this.title = title;
    }

    /**
     * Builds a non-header item with all fields left at their defaults.
     */
    public CrowdItem(){
        this.header = false;
    }

    public boolean isHeader(){
        return header;
    }

    public String getId() {return id; }

    public String getOwner() {return owner; }

    public String getTitle() {
        return title;
    }

    public String getLocation() { return location; }

    public long getTime() { return time; }

    public int getColor() { return color; }

    public int getStatus() { return this.status; }

    public boolean getInvite_friends() { return invite_friends; }

    public void setStatus(int status) {
        this.status = status;
    }
}
