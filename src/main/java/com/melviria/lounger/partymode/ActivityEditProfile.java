/*
 * Lets the user edit a profile kept in the "PartyPrefs" SharedPreferences and send it to a server.
 * onCreate fills the form from those preferences. Birthday and gender are written back as soon as
 * they are picked, while the text fields are only read when the okay item is chosen. Each of three
 * circular images opens a camera-or-gallery menu, and the chosen slot and source are packed into
 * one request code. onActivityResult unpacks it, saves the picture as a JPEG, stores its path and
 * keeps the bitmap. sendSettings posts everything as JSON to SendDataIntentService, and the reply
 * comes back through a local broadcast receiver to handleResponse or handleError.
 */
package com.melviria.lounger.partymode;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the three image views and as the callback target that the
 * broadcast receiver calls with the server reply.
 */
public class ActivityEditProfile extends AppCompatActivity
        implements View.OnClickListener, NetworkResponseHandler {

    private final static String TAG = "ActivityEditProfile";
    private SharedPreferences sharedPreferences;
    /**
     * Working bitmap for the picture just returned; saveImage sets it to null on a failed write,
     * which onActivityResult reads as "store nothing".
     */
    private Bitmap img = null;
    /**
     * These three hold only pictures chosen while this activity instance lives; images restored in
     * onCreate go straight into the views, so sendSettings uploads only newly picked ones.
     */
    private Bitmap imgPending = null;
    private Bitmap imgOn = null;
    private Bitmap imgOff = null;
    /**
     * First the camera's output file, then replaced by saveImage with the internal copy's path
     * that ends up in preferences.
     */
    private String imagePath;
    NetworkResponseBroadcastReceiver networkResponseBroadcastReceiver = null;
    /**
     * Mode codes use the low four bits of a request code and the type codes the high four, so a
     * single int can carry both.
     */
    private final static int RC_MODE_ON = 1;
    private final static int RC_MODE_PENDING = 2;
    private final static int RC_MODE_OFF = 3;
    private final static int RC_TYPE_CAMERA = 0x10;    // 0x10 means type CAMERA
    private final static int RC_TYPE_GALLERY = 0x20;   // 0x20 means type GALLERY
    /**
     * Set when a context item is picked and read later by getImageFromCamera, which may run only
     * after a permission callback.
     */
    private int modeCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        sharedPreferences = getSharedPreferences("PartyPrefs", MODE_PRIVATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ico_back);
        }

        // preset birthday textview
        final TextView birthday_textview = ((TextView) findViewById(R.id.birthday));

        // Defaults open the picker on January 1, 2000, because Calendar months count from 0; a
        // stored birthday of 0 means none has been set.
        int year = 2000;
        int month = 0;
        int day = 1;
        long birthday = sharedPreferences.getLong("birthday", 0);
        if (birthday != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(birthday);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
        }

        if (birthday_textview != null) {

            // Picking a date saves it at once, so the birthday needs no okay press and
            // sendSettings reads it back from preferences.
            final DatePickerDialog mDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {

                    Calendar cal = Calendar.getInstance();
                    SharedPreferences sharedPreferences = getSharedPreferences("PartyPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    // The time is set to midnight local time, so the stored millis stand for the
                    // chosen day.
                    cal.set(selectedyear, selectedmonth, selectedday, 0, 0, 0);
                    editor.putLong("birthday", cal.getTimeInMillis());
                    editor.apply();
                    // Shown in the device's short date format, the same format used for the preset
                    // value below.
                    birthday_textview.setText(DateFormat.getDateFormat(getBaseContext()).format(cal.getTimeInMillis()));
                }
            }, year, month, day);

            mDatePicker.setTitle(getResources().getString(R.string.selectbirthday));

            birthday_textview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mDatePicker.show();
                }
            });
        }

        // Must be registered before sendSettings can run; it is released in onDestroy.
        networkResponseBroadcastReceiver = new NetworkResponseBroadcastReceiver(this);
        // The action filter is this class name, the same string sendSettings passes to the service
        // as "bcr", so replies reach only this activity.
        IntentFilter receiveFilter = new IntentFilter(getClass().getName());
        LocalBroadcastManager.getInstance(this).registerReceiver(networkResponseBroadcastReceiver, receiveFilter);

        // preset partyname edittext
        EditText tv = (EditText) findViewById(R.id.partyname_edittext);
        // Text fields are only prefilled here; what the user types is read in sendSettings and
        // saved locally only after a successful reply.
        if (tv != null) tv.setText(sharedPreferences.getString("partyname", ""));

        // preset firstname edittext
        tv = (EditText) findViewById(R.id.firstname);
        if (tv != null) tv.setText(sharedPreferences.getString("firstname", ""));

        // preset lastname edittext
        tv = (EditText) findViewById(R.id.lastname);
        if (tv != null) tv.setText(sharedPreferences.getString("lastname", ""));

        // preset address edittext
        tv = (EditText) findViewById(R.id.address);
        if (tv != null) tv.setText(sharedPreferences.getString("address", ""));

        // preset email edittext
        tv = (EditText) findViewById(R.id.email);
        if (tv != null) tv.setText(sharedPreferences.getString("email", ""));

        // preset birthday textview value
        if (birthday_textview != null && birthday != 0) {
            birthday_textview.setText(DateFormat.getDateFormat(this).format(birthday));
        }

        // preset gender selection
        int gender = sharedPreferences.getInt("gender", -1);
        if (gender != -1) {
            RadioButton r = null;
            switch (gender) {
                case Globals.SP_PROFILE_GENDER_MALE:
                    r = (RadioButton) findViewById(R.id.radio_male);
                    break;
                case Globals.SP_PROFILE_GENDER_FEMALE:
                    r = (RadioButton) findViewById(R.id.radio_female);
                    break;
            }

            if (r != null) r.setChecked(true);
        }


        // preset image_pending
        CircularImageView iv = (CircularImageView) findViewById(R.id.img_modepending);
        if (iv != null) {
            // Registering for a context menu and also listening for clicks lets a plain tap open
            // the same menu as a long press.
            registerForContextMenu(iv);                         // register onCreateContextMenu()
            iv.setBorderColor(ContextCompat.getColor(this, R.color.colorGrey));
            iv.setOnClickListener(this);                        // register onClick()

            // preset image
            String uri_string = sharedPreferences.getString("img_pending", "");
            if (!uri_string.equals("")) {
                Bitmap bm = MyImage.decodeSampledBitmapFromPath(uri_string, Globals.PROFILE_IMAGE_LARGE, Globals.PROFILE_IMAGE_LARGE);
                if (bm != null) iv.setImageBitmap(bm);
            }
        }

        // preset image_on
        iv = (CircularImageView) findViewById(R.id.img_modeon);
        if (iv != null) {
            registerForContextMenu(iv);                         // register onCreateContextMenu()
            iv.setBorderColor(ContextCompat.getColor(this, R.color.colorGreen));
            iv.setOnClickListener(this);                        // register onClick()

            // preset image
            String uri_string = sharedPreferences.getString("img_on", "");
            if (!uri_string.equals("")) {
                Bitmap bm = MyImage.decodeSampledBitmapFromPath(uri_string, Globals.PROFILE_IMAGE_LARGE, Globals.PROFILE_IMAGE_LARGE);
                if (bm != null) iv.setImageBitmap(bm);
            }
        }

        // preset image_off
        iv = (CircularImageView) findViewById(R.id.img_modeoff);
        if (iv != null) {
            registerForContextMenu(iv);                         // register onCreateContextMenu()
            iv.setBorderColor(ContextCompat.getColor(this, R.color.colorRed));
            iv.setOnClickListener(this);                        // register onClick()

            // preset image
            String uri_string = sharedPreferences.getString("img_off", "");
            if (!uri_string.equals("")) {
                Bitmap bm = MyImage.decodeSampledBitmapFromPath(uri_string, Globals.PROFILE_IMAGE_LARGE, Globals.PROFILE_IMAGE_LARGE);
                if (bm != null) iv.setImageBitmap(bm);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_okay, menu);

        return true;
    }

    @Override
    public void onClick(View v) {
        // Any tap on a registered image opens its context menu.
        openContextMenu(v);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(getResources().getString(R.string.addpic));
        // Both items carry the tapped view's id as their item id, which is how
        // onContextItemSelected knows the slot; the two items differ only by title.
        menu.add(0, v.getId(), 0, getResources().getString(R.string.camera));
        menu.add(0, v.getId(), 0, getResources().getString(R.string.fromgallery));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // which ImageView is active
        switch (item.getItemId()) {
            case R.id.img_modeon:
                modeCode = RC_MODE_ON;
                break;
            case R.id.img_modeoff:
                modeCode = RC_MODE_OFF;
                break;
            default:
                modeCode = RC_MODE_PENDING;
                break;
        }

        // take picture from gallery or camera?
        if (item.getTitle().equals(getResources().getString(R.string.camera))){
            // Only a granted permission launches at once; otherwise onRequestPermissionsResult
            // takes over.
            if (MyPermissions.request(this, null, Manifest.permission.CAMERA, Globals.MY_PERMISSIONS_REQUEST_CAMERA) == MyPermissions.GRANTED) {
                getImageFromCamera();
            }
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The request code ORs slot and source; for example, the on image from the gallery
            // gives 1 | 0x20 = 0x21.
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.addpic)), modeCode | RC_TYPE_GALLERY);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both permission answers lead to getImageFromCamera; after the camera grant it asks for
        // write access, which can start a second request that ends here again.
        switch (requestCode) {
            case Globals.MY_PERMISSIONS_REQUEST_CAMERA:
            case Globals.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getImageFromCamera();
                }
                break;
        }
    }

    private void getImageFromCamera() {
        // When write access is not yet granted nothing launches now, and the grant callback
        // retries this method.
        if (MyPermissions.request(this, null, Manifest.permission.WRITE_EXTERNAL_STORAGE, Globals.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL) == MyPermissions.GRANTED) {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // The path is kept in a field because the camera writes to the given URI and
            // onActivityResult has to find the file again.
            imagePath = MyImage.getNewAbsoluteExternalImagePath();
            File file = new File(imagePath);
            // The authority is the package name plus ".provider", which has to match the
            // FileProvider declared for the app.
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, modeCode | RC_TYPE_CAMERA);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed pick changes nothing, so the earlier image and path stay.
        if (resultCode == RESULT_OK) {
            CircularImageView iv = null;

            // The high four bits select the source; 0x21 & 0xF0 = 0x20, the gallery branch, and an
            // unknown source returns without storing anything.
            switch (requestCode & 0xF0) {
                case RC_TYPE_GALLERY:
                    // A non-zero storage state is a string resource id for the message shown. In
                    // that case the picked image is not written to internal storage, and dropped.
                    Uri resultUri = data.getData();
                    img = MyImage.decodeSampledBitmapFromUri(this, resultUri, Globals.PROFILE_IMAGE_LARGE, Globals.PROFILE_IMAGE_LARGE);

                    // check storage status
                    int res = MyImage.getExternalStorageState();
                    if (res != 0) {
                        Toast.makeText(this, getResources().getString(res), Toast.LENGTH_LONG).show();
                        img = null;
                    } else {
                        saveImage();
                    }

                    break;
                case RC_TYPE_CAMERA:
                    // Without a remembered camera file there is nothing to read, and img keeps
                    // whatever it held before.
                    if (imagePath != null) {
                        resultUri = Uri.fromFile(new File(imagePath));
                        img = MyImage.decodeSampledBitmapFromUri(this, resultUri, Globals.PROFILE_IMAGE_LARGE, Globals.PROFILE_IMAGE_LARGE);

                        if (img != null) {
                            // saveImage overwrites imagePath, so the camera file's path is saved
                            // first so that file can be deleted after a good copy.
                            String oldImagePath = imagePath;
                            saveImage();
                            // A failed copy keeps the camera file.
                            if (img != null) {
                                File file = new File(oldImagePath);
                                file.delete();
                            }
                        }
                    }
                    break;
                default:
                    return;
            }

            // The stored path is whatever saveImage last set. The in-memory bitmap is what
            // sendSettings uploads later.
            if (img != null) {
                SharedPreferences sharedPref = getSharedPreferences("PartyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                // The low four bits select the slot; 0x21 & 0xF = 1 stores under "img_on" and
                // updates the on view.
                switch (requestCode & 0xF) {
                    case RC_MODE_ON:
                        imgOn = img;
                        editor.putString("img_on", imagePath);
                        iv = (CircularImageView) findViewById(R.id.img_modeon);
                        break;
                    case RC_MODE_PENDING:
                        imgPending = img;
                        editor.putString("img_pending", imagePath);
                        iv = (CircularImageView) findViewById(R.id.img_modepending);
                        break;
                    case RC_MODE_OFF:
                        imgOff = img;
                        editor.putString("img_off", imagePath);
                        iv = (CircularImageView) findViewById(R.id.img_modeoff);
                        break;
                }

                editor.apply();

                if (iv != null) {
                    // convert image to base64 string and back, get bitmap image and impose onto the view
                    Bitmap bm = MyImage.decodeBase64(MyImage.encodeToBase64(img));
                    if (bm != null) iv.setImageBitmap(bm);
                }
            }
        }
    }

    private void saveImage() {
        // imagePath is switched to the new internal file before writing. A failed write drops
        // the picture (img is null), so callers store no path.
        imagePath = MyImage.getNewAbsoluteInternalImagePath(this);

        // write image as JPEG
        if (img != null) {
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(imagePath);
                // Quality 100 is the highest JPEG quality setting, so the copy loses as little as
                // JPEG allows.
                img.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
                img = null;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.okay:
                sendSettings();
                break;
            default:
                // Any other item, including the home arrow, closes the screen without sending or
                // saving the text fields.
                finish();
                break;
        }

        // The handled flag returned is the base class result, not a fixed true.
        return super.onOptionsItemSelected(item);
    }

    private void sendSettings() {
        CharSequence c;
        View tv;

        // If any text view is missing, sending stops silently before a request is built.
        tv = findViewById(R.id.partyname_edittext);
        if (tv != null) c = ((TextView) tv).getText();
        else return;
        String partyname = c != null ? c.toString() : "";

        tv = findViewById(R.id.firstname);
        if (tv != null) c = ((TextView) tv).getText();
        else return;
        String firstname = c != null ? c.toString() : "";

        tv = findViewById(R.id.lastname);
        if (tv != null) c = ((TextView) tv).getText();
        else return;
        String lastname = c != null ? c.toString() : "";

        tv = findViewById(R.id.address);
        if (tv != null) c = ((TextView) tv).getText();
        else return;
        String address = c != null ? c.toString() : "";

        tv = findViewById(R.id.email);
        if (tv != null) c = ((TextView) tv).getText();
        else return;
        String email = c != null ? c.toString() : "";

        SharedPreferences sharedPreferences = getSharedPreferences("PartyPrefs", MODE_PRIVATE);
        // Birthday and gender come from preferences because their handlers save them the moment
        // they are picked.
        long birthday = sharedPreferences.getLong("birthday", 0);
        // Session and user ids default to empty strings when not stored, and are sent as they are.
        String sid = sharedPreferences.getString("sid", "");
        String uid = sharedPreferences.getString("uid", "");
        int gender = sharedPreferences.getInt("gender", -1);

        JSONObject req_data = new JSONObject();

        try {
            req_data.put("action", "send_profile");
            req_data.put("sid", sid);
            req_data.put("uid", uid);
            req_data.put("partyname", partyname);
            req_data.put("firstname", firstname);
            req_data.put("lastname", lastname);
            req_data.put("address", address);
            req_data.put("email", email);
            req_data.put("birthday", birthday);
            req_data.put("gender", gender);

            // put in all available images
            if (imgOff != null) req_data.put("img_off", MyImage.encodeToBase64(imgOff));
            if (imgOn != null) req_data.put("img_on", MyImage.encodeToBase64(imgOn));
            if (imgPending != null) req_data.put("img_pending", MyImage.encodeToBase64(imgPending));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // "bcr" names the broadcast action for the reply, "imsg" carries the request JSON and
        // "action" names the operation.
        Intent intent = new Intent(this, SendDataIntentService.class);
        intent.putExtra("bcr", this.getClass().getName());
        intent.putExtra("imsg", req_data.toString());
        intent.putExtra("action", "send_profile");

        // The progress bar stays visible until handleResponse or handleError hides it.
        View progressbar = findViewById(R.id.progressbar);
        if (progressbar != null) {
            progressbar.setVisibility(View.VISIBLE);
        }

        // the response is handled in handleResponse() / handleError()
        startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering here pairs with the registration in onCreate, so no reply is delivered to
        // a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkResponseBroadcastReceiver);
    }

    /**
     * called if local broadcast intent has been arrived
     * called by our NetworkResponseBroadcastReceiver
     *
     * @param intent The received broadcast message
     */
    @Override
    public void handleResponse(Intent intent) {
        View progressbar = findViewById(R.id.progressbar);
        if (progressbar != null) {
            progressbar.setVisibility(View.GONE);
        }

        try {
            // getString throws when a key is missing, so a reply lacking any of the five fields
            // saves none of them, shows an error and keeps the screen open.
            JSONObject jo = new JSONObject(intent.getStringExtra("imsg"));

            // Only the text fields echoed by the server are saved here; images, birthday and
            // gender were stored earlier.
            SharedPreferences.Editor editor = sharedPreferences.edit();    // Storing data into SharedPreferences

            String partyname = jo.getString("partyname");
            String firstname = jo.getString("firstname");
            String lastname = jo.getString("lastname");
            String address = jo.getString("address");
            String email = jo.getString("email");

            if (partyname != null) editor.putString("partyname", partyname);
            if (firstname != null) editor.putString("firstname", firstname);
            if (lastname != null) editor.putString("lastname", lastname);
            if (address != null) editor.putString("address", address);
            if (email != null) editor.putString("email", email);

            editor.apply();

            // The activity closes only after a reply has been parsed and saved.
            finish();   // exit settings activity

        } catch (JSONException e) {
            Toast.makeText(this, R.string.unexpected_error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * called if local broadcast intent failed
     * called by our NetworkResponseBroadcastReceiver
     *
     * @param intent The received broadcast message
     */
    @Override
    public void handleError(Intent intent) {
        // An error only hides the progress bar; the form stays as it is so the user can press okay
        // again.
        View progressbar = findViewById(R.id.progressbar);
        if (progressbar != null) {
            progressbar.setVisibility(View.GONE);
        }
    }

    public void genderSelected(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Unchecking writes nothing, and an unknown button id leaves the stored gender unchanged;
        // apply then commits an empty edit.
        switch (view.getId()) {
            case R.id.radio_male:
                if (checked) editor.putInt("gender", Globals.SP_PROFILE_GENDER_MALE);
                break;
            case R.id.radio_female:
                if (checked) editor.putInt("gender", Globals.SP_PROFILE_GENDER_FEMALE);
                break;
        }

        editor.apply();
    }
}
