/*
 * Holds one row of the contact lists: either a header with a name and an action label, or a person
 * with a phone number, party mode, block state, notification flag, last partify time and three
 * image paths. After construction, only the state, the notification flag, the two crowd status
 * fields and the last partify time can change.
 */
package com.melviria.lounger.partymode;

import java.io.Serializable;

public class ContactItem implements Item, Serializable {

    private boolean header;
    private String name;
    private String action;
    private int appUser;
    private String phone_number;
    /**
     * Seconds since the epoch; the adapter compares it with System.currentTimeMillis() / 1000.
     */
    private long lastPartified;
    /**
     * State, notification flag and crowd status start at 0 unless the person constructor sets
     * them.
     */
    private int state = 0;
    private int getNotification = 0;
    private int crowdStatus = 0;
    private String crowdStatusMsg = "";
    private int pmode;
    private String imgOn;
    private String imgOff;
    private String imgPending;
    private boolean inAdressbook;
    private boolean itemChanged = false;

    public ContactItem() {
        header = false;
    }

    /**
     * Header constructor: the phone number stays null and the numeric fields keep their defaults.
     */
    public ContactItem(boolean header, String name, String action) {
        this.header = header;
        this.name = name;
        this.action = action;
    }

    /**
     * Person constructor: a null phone number or name is stored as an empty string, so their
     * getters never return null for such items. The crowd status fields keep their defaults.
     */
    public ContactItem(boolean header, String phone_number, String name, int pmode, long lastPartified, int state, int getNotification, String imgOn, String imgOff, String imgPending, boolean inAdressbook) {
        this.header = header;
        this.pmode = pmode;

        if (phone_number == null) {
            this.phone_number = "";
        } else {this.phone_number = phone_number;}

        if (name == null) {
            this.name = "";
        } else {this.name = name;}

        this.lastPartified = lastPartified;
        this.state = state;
        this.getNotification = getNotification;
        this.imgOn = imgOn;
        this.imgOff = imgOff;
        this.imgPending = imgPending;
        this.inAdressbook = inAdressbook;

    }

    public String getAction() {
        return action;
    }

    public String getName() {
        return name;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public long getLastPartified() {
        return lastPartified;
    }

    @Override
    public boolean isHeader() {
        return header;
    }

    public int getState() {
        return state;
    }

    public int getGetNotification() {
        return getNotification;
    }

    public int getCrowdStatus() {return crowdStatus;};

    public String getCrowdStatusMsg() {return crowdStatusMsg;};


    public String getImgOn() {
        return imgOn;
    }

    public String getImgOff() {
        return imgOff;
    }

    public String getImgPending() {
        return imgPending;
    }

    public void setState(int s) {
        state = s;
    }

    public void setGetNotification(int n) {
        this.getNotification = n;
    }

    public void setCrowdStatus(int i) {crowdStatus = i;};

    public void setCrowdStatusMsg(String s) {crowdStatusMsg = s;};

    public void setLastPartified(long time) {
        this.lastPartified = time;
    }

    public int getPmode() {
        return pmode;
    }

    public boolean getInAddressbook() {
        return inAdressbook;
    }
}
