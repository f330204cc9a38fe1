/*
 * An immutable record of one crowd chat message that CrowdMessageAdapter reads to build a row; the
 * constructor sets every field once.
 */
package com.melviria.lounger.partymode;

public class CrowdMessageItem {

    private long id = 0;
    /**
     * For image messages this holds a local file path, or, while the image is not downloaded yet,
     * the URL to fetch it from.
     */
    private String msg = null;
    private String sender = null;
    private boolean is_img = false;
    /**
     * Seconds since the epoch; the adapter multiplies by 1000 before formatting.
     */
    private long time = 0;
    private int delivered = Globals.CROWD_MSG_DELIVERED_NOT;

    public CrowdMessageItem(long id, String sender, String msg, boolean is_img, long time, int delivered)
    {
        this.id = id;
        this.sender = sender;
        this.msg = msg;
        this.is_img = is_img;
        this.time = time;
        this.delivered = delivered;
    }

    public long getId() {
        return id;
    }

    public String getSender() {
        return sender;
    }

    public String getMsg() {
        return msg;
    }

    public boolean is_img() {
        return is_img;
    }

    public long getTime() {
        return time;
    }

    public int getDelivered() {
        return delivered;
    }
}
