/*
 * Lets a list entry report whether it is a header row.
 */
package com.melviria.lounger.partymode;

public interface Item {
    boolean isHeader();
}
