/*
 * Checks one runtime permission and, if it is missing, asks for it. The request goes through the
 * fragment when one is given, so the result reaches that fragment, and otherwise through the
 * activity. When the system says a rationale should be shown, a dialog with texts chosen by
 * permission appears first, and the request is made only when the user presses OK. The returned
 * code tells the caller whether it can go ahead now or must wait for the permission result
 * callback.
 */
package com.melviria.lounger.partymode;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

/**
 * Class asking for permissions.
 * Example:
 * if (MyPermissions.request(this,null,"android.permission.READ_CONTACTS",MY_PERMISSIONS_READ_CONTACTS) == MyPermissions.GRANTED) {
 * showContacts();
 * }
 */

public class MyPermissions {

    public static final String TAG = "MyPermissions";

    /**
     * DENIED is also the result while the rationale dialog is showing; the request made from its
     * OK button reports back through the permission result callback.
     */
    public static final int DENIED = 0;
    public static final int GRANTED = 1;
    public static final int ASKED = 2;

    /**
     * activity is needed for the check and the dialog; fragment may be null. Returns GRANTED with
     * no UI when the permission is already held, ASKED after an immediate request, and DENIED
     * otherwise.
     */
    public static int request(final Activity activity, final Fragment fragment, final String permission, final int requestCode) {

        int granted = DENIED;
        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission)) {
                //  show an explanation to the user *asynchronously* -- don't block
                //  this thread waiting for the user's response! After the user
                //  sees the explanation, try again to request the permission.

                String message1 = null;
                String message2 = null;
                int kateg;
                // Only contacts, camera and storage writing have texts. Any other permission gets
                // -1, so on the rationale path no dialog appears, no request is made, and DENIED
                // is returned.
                switch (permission) {
                    case "android.permission.READ_CONTACTS":
                        kateg = 0;
                        break;
                    case "android.permission.WRITE_EXTERNAL_STORAGE":
                        kateg = 2;
                        break;
                    case "android.permission.CAMERA":
                        kateg = 1;
                        break;
                    default:
                        kateg = -1;
                }

                switch (kateg) {
                    case 0:
                        message1 = activity.getResources().getString(R.string.contacts_title);
                        message2 = activity.getResources().getString(R.string.access_to_contacts_required);
                        break;
                    case 1:
                        message1 = activity.getResources().getString(R.string.camera);
                        message2 = activity.getResources().getString(R.string.access_to_camera);
                        break;
                    case 2:
                        message1 = activity.getResources().getString(R.string.write_title);
                        message2 = activity.getResources().getString(R.string.access_write_storage);
                        break;
                }


                if (message1 != null && message2 != null) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(activity);
                    builder.setTitle(message1)
                            .setMessage(message2)
                            .setNeutralButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        // The permission is requested only from this button; the
                                        // dialog is closed first.
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // explanation was shown, now request the permission.
                                            if (fragment != null) {
                                                fragment.requestPermissions(
                                                        new String[]{permission},
                                                        requestCode);
                                            } else {
                                                ActivityCompat.requestPermissions(activity,
                                                        new String[]{permission},
                                                        requestCode);
                                            }
                                        }
                                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

            } else {

                // No explanation needed, we can request the permission.
                if (fragment != null) {
                    fragment.requestPermissions(
                            new String[]{permission},
                            requestCode);
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{permission},
                            requestCode);
                }
                // ASKED means the system dialog is pending; the answer arrives in
                // onRequestPermissionsResult with requestCode.
                granted = ASKED;

            }
        } else {
            granted = GRANTED;
        }

        return granted;
    }
}
