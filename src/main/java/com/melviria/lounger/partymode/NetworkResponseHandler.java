/*
 * Callback pair that NetworkResponseBroadcastReceiver uses for failed and successful replies.
 */
package com.melviria.lounger.partymode;

import android.content.Intent;

public interface NetworkResponseHandler {

    void handleError(Intent intent);

    void handleResponse(Intent intent);

}
