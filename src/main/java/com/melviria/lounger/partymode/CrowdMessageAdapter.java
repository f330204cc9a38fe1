/*
 * Shows the messages of one crowd chat as list rows. A recycled row is reused when its tag matches
 * the message's id and delivery state; otherwise a new row is inflated. Each row shows either text
 * or a decoded image, then a time, error icon or progress bar depending on the delivery code. Rows
 * for other people's messages also show the sender name and a profile picture from PartyDB. For an
 * image that is not downloaded yet, a background thread fetches it and posts it to downloadHandler
 * on the main looper. The handler puts it in the shared img field, saves it through saveImage,
 * records the result in PartyDB and calls updateDataset, which reloads every message for crowdId
 * from partycrowd_chat.
 */
package com.melviria.lounger.partymode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class CrowdMessageAdapter extends ArrayAdapter<CrowdMessageItem> {
    final static private String TAG = "CrowdMessageAdapter";

    /**
     * Kept as an Activity because getView needs its layout inflater and the handler passes it to
     * the permission request.
     */
    private final Activity context;
    /**
     * The same list is given to ArrayAdapter as its backing store, so the clear and addAll calls
     * in updateDataset change what getView reads by position.
     */
    private ArrayList<CrowdMessageItem> crowdMessages = null;
    private ActivityCrowd.Partycrowd_chat partycrowd_chat = null;

    SharedPreferences sharedpreferences;

    private String crowdId = null;

    /**
     * The bitmap from the most recent download. downloadHandler sets it just before saveImage
     * reads it, and both run on the main thread.
     */
    private Bitmap img = null;

    public CrowdMessageAdapter(Activity context, ActivityCrowd.Partycrowd_chat partycrowd_chat, ArrayList<CrowdMessageItem> crowdMessages, String crowdId) {
        super(context, R.layout.listview_contact_entry, crowdMessages);
        this.context=context;
        this.crowdMessages = crowdMessages;
        this.crowdId = crowdId;
        this.partycrowd_chat = partycrowd_chat;
        // Read in getView for the user's own phone number, which decides whether a message counts
        // as the user's own.
        sharedpreferences = this.context.getSharedPreferences(Globals.PREF, Context.MODE_PRIVATE);
    }

    /**
     * Writes the last downloaded bitmap as a JPEG at quality 100 to a new external image path.
     * Returns null when no bitmap is held or the file can't be written.
     */
    private String saveImage()
    {
        String resultPath = null;

        if(img != null)
        {
            resultPath = MyImage.getNewAbsoluteExternalImagePath();

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(resultPath);
                img.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
                // A null result tells the handler the save failed, so it records nothing in the
                // database.
                resultPath = null;
            } finally {
                // Closing happens in finally, so the stream is released even when compress throws.
                try{
                    if (out != null) {
                        out.close();
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return resultPath;
    }

    private View.OnClickListener imageOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Bound to the main looper, so the database updates and the list refresh run on the UI thread
     * even though the bitmap comes from a download thread.
     */
    private Handler downloadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // The only sender is the runnable in getView, which always puts a
            // DownloadedImageMessage into obj.
            DownloadedImageMessage downloadedImageMessage = (DownloadedImageMessage)message.obj;
            img = downloadedImageMessage.getImg();
            long msg_id = downloadedImageMessage.getMsg_id();

            // A null bitmap marks the message as failed. Its delivery code then changes, the row
            // tag no longer matches, and the rebuilt row shows the error icon.
            if(img == null)
            {
                PartyDB partyDB = new PartyDB();
                partyDB.setDeliveredMessage(getContext(), msg_id, Globals.CROWD_MSG_DELIVERED_FAILED);
                updateDataset();
            }
            else
            {
                int result = MyImage.getExternalStorageState();
                // A nonzero state is used as a string resource id for the toast. In that case
                // nothing is saved and the message record is left unchanged.
                if(result != 0) {
                    Toast.makeText(context, getContext().getResources().getString(result), Toast.LENGTH_LONG).show();
                }
                else
                {
                    String path = null;
                    // check permissions for WRITE_EXTERNAL_STORAGE
                    if(MyPermissions.request(context, null, Manifest.permission.WRITE_EXTERNAL_STORAGE, Globals.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL) == MyPermissions.GRANTED)
                    {
                        path = saveImage();
                    }

                    if(path != null)
                    {
                        // save the path to DB
                        PartyDB partyDB = new PartyDB();
                        partyDB.setImageDownloaded(getContext(), msg_id, path);

                        // update dataset
                        updateDataset();

                        try {
                            // Also adds the saved file to the system gallery, with the title and
                            // description "partymode".
                            MediaStore.Images.Media.insertImage(getContext().getContentResolver(), path, "partymode", "partymode");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    @Override
    @SuppressLint("ViewHolder")
    public View getView(int position, View view, final ViewGroup parent)
    {
        CrowdMessageItem crowdMessageItem = crowdMessages.get(position);

        // With the empty default, no sender matches unless the sender itself is empty.
        String userPhoneNr = sharedpreferences.getString(Globals.SP_OWN_PHONE_NR, "");
        boolean ownMessage = false;

        if(view != null)
        {
            // The tag is the id followed by the delivery code, e.g. id 42 with code 1 gives "421".
            // When the delivery state changes, the tag changes too and the row is rebuilt.
            if(((String)view.getTag()).equals(String.valueOf(crowdMessageItem.getId()) + String.valueOf(crowdMessageItem.getDelivered())))
                return view;
        }

        if(userPhoneNr.equals(crowdMessageItem.getSender()))
            ownMessage = true;

        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.listview_crowd_message_entry, parent, false);

        EmojiconTextView msgTextView = (EmojiconTextView) rowView.findViewById(R.id.msg_text);
        String msgText = crowdMessageItem.getMsg();

        // A null body becomes empty text, so the text, image-path and download-link branches all
        // get a string.
        if(msgText == null)
            msgText = "";

        if(msgTextView != null)
        {
            if(!crowdMessageItem.is_img())
            {
                msgTextView.setText(msgText);
                if(crowdMessageItem.getDelivered() == Globals.CROWD_MSG_DELIVERED_SYSTEM) // it is a system message
                    msgTextView.setTypeface(null, Typeface.ITALIC);
            }
            else
            {
                // For image messages the body is a local file path, decoded at a sampled size of
                // about 200 by 200 pixels.
                Bitmap img = MyImage.decodeSampledBitmapFromPath(msgText, Globals.IMAGE_LARGE, Globals.IMAGE_LARGE);
                if(img != null) {
                    ImageView msgImageView = (ImageView) rowView.findViewById(R.id.msg_img);
                    if (msgImageView != null) {
                        msgImageView.setImageBitmap(img);
                        msgImageView.setVisibility(View.VISIBLE);
                        msgTextView.setVisibility(View.GONE);

                        // add onclick listener
                        msgImageView.setOnClickListener(imageOnClickListener);
                    }
                }
                else
                {
                    // If no bitmap can be decoded, the text shows a loading note while the
                    // download is pending, or a not-displayed note otherwise.
                    if(crowdMessageItem.getDelivered() == Globals.CROWD_MSG_IMG_NOT_DOWNLOADED)
                        msgTextView.setText(R.string.loadingimg);
                    else
                        msgTextView.setText(R.string.imgnotdisplayed);

                    msgTextView.setTypeface(null, Typeface.ITALIC);
                }
            }

            // Own messages are right-aligned, with margins of 10, 5, 10 and 10 pixels.
            if(ownMessage) {
                final RelativeLayout msg_layout = (RelativeLayout)rowView.findViewById(R.id.msg_layout);
                if(msg_layout != null) {
                    msgTextView.setGravity(Gravity.RIGHT);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.RIGHT;
                    params.setMargins(10, 5, 10, 10);
                    msg_layout.setLayoutParams(params);
                }
            }

            // This runs after the own-message block, so on the pictures tab centering replaces
            // right alignment even for the user's own messages.
            if (partycrowd_chat instanceof ActivityCrowd.Partycrowd_pics) {
                final RelativeLayout msg_layout = (RelativeLayout)rowView.findViewById(R.id.msg_layout);
                if(msg_layout != null)
                {
                    msgTextView.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    msg_layout.setLayoutParams(params);
                }
            }
        }

        TextView timeTextView = (TextView) rowView.findViewById(R.id.msg_time);
        final ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.sending_progress);
        // Stored times are in seconds, e.g. 1,500,000,000 becomes 1,500,000,000,000 ms.
        Long time = crowdMessageItem.getTime()*1000L;
        if(timeTextView != null && progressBar != null) {
            switch(crowdMessageItem.getDelivered())
            {
                // Undelivered messages keep the row as inflated, with no time text set.
                case Globals.CROWD_MSG_DELIVERED_NOT:
                    break;
                case Globals.CROWD_MSG_DELIVERED_SUCCESS:
                case Globals.CROWD_MSG_DELIVERED_SYSTEM:
                    Calendar calendarTime = Calendar.getInstance();
                    calendarTime.setTimeInMillis(time);
                    String time_text;
                    if (DateUtils.isToday(time)) {
                        time_text = DateFormat.getTimeFormat(this.context).format(time);
                    } else if (DateUtils.isToday(time + Globals.DAY * 1000L)) { // time is in milliseconds
                        time_text = getContext().getResources().getString(R.string.yesterday) + ", " + DateFormat.getTimeFormat(context).format(time);
                    } else {
                        time_text = DateFormat.getDateFormat(this.context).format(time) + ", " + DateFormat.getTimeFormat(context).format(time);
                    }

                    progressBar.setVisibility(View.GONE);
                    timeTextView.setText(time_text);
                    break;
                // A failed send hides both the progress bar and the time and shows the error image
                // instead.
                case Globals.CROWD_MSG_DELIVERED_FAILED:
                    progressBar.setVisibility(View.GONE);
                    timeTextView.setBackgroundResource(R.drawable.ico_error);
                    timeTextView.setVisibility(View.GONE);
                    ImageView errorImage = (ImageView)rowView.findViewById(R.id.error);
                    if(errorImage != null)
                        errorImage.setVisibility(View.VISIBLE);
                    break;
                case Globals.CROWD_MSG_IMG_NOT_DOWNLOADED:
                    // For an undownloaded image the body is the URL to fetch. The bitmap, which
                    // may be null, is sent to the handler along with the message id.
                    final String link = msgText;
                    Runnable r = new Runnable() {
                        public void run()
                        {
                            Message message = new Message();
                            // The message id travels with the bitmap so the handler updates the
                            // right database row.
                            message.obj = new DownloadedImageMessage(MyImage.getBitmapFromURL(link), crowdMessageItem.getId());
                            downloadHandler.sendMessage(message);
                        }
                    };
                    new Thread(r).start();
                    break;
            }

            if(ownMessage) // set time to the right
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                params.addRule(RelativeLayout.RIGHT_OF, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                RelativeLayout time_error_layout = (RelativeLayout)rowView.findViewById(R.id.time_error_layout);
                if(time_error_layout != null)
                    time_error_layout.setLayoutParams(params);

                // The progress bar is given the same right-aligned layout parameters as the time
                // block.
                progressBar.setLayoutParams(params);
            }
        }

        PartyDB partyDB = new PartyDB();
        ContactItem contact = null;
        if(!ownMessage) // show sender name
        {
            // The sender is looked up by phone number. If the contact has no name, the raw sender
            // string is shown.
            contact = partyDB.getUser(getContext(), crowdMessageItem.getSender());
            String name = contact.getName();
            if(name == null)
                name = crowdMessageItem.getSender();

            TextView nameTextView = (TextView) rowView.findViewById(R.id.sender_name);
            if(nameTextView != null)
                nameTextView.setText(name);
        }

        CircularImageView profileImageView = (CircularImageView) rowView.findViewById(R.id.profile_img);
        if(profileImageView != null)
        {
            if(ownMessage)
                profileImageView.setVisibility(View.GONE);
            else {
                Bitmap profile_img = null;
                String profilPath = null;
                // The party mode picks both the picture and the border color. Any other value
                // leaves the path null, so the layout's default image stays.
                switch (contact.getPmode()) {
                    case Globals.PARTYMODE_OFF: {
                        profilPath = contact.getImgOff();
                        profileImageView.setBorderColor(ContextCompat.getColor(getContext(), R.color.colorRed));
                        break;
                    }
                    case Globals.PARTYMODE_ON: {
                        profilPath = contact.getImgOn();
                        profileImageView.setBorderColor(ContextCompat.getColor(getContext(), R.color.colorGreen));
                        break;
                    }
                    case Globals.PARTYMODE_NA: {
                        profilPath = contact.getImgPending();
                        profileImageView.setBorderColor(ContextCompat.getColor(getContext(), R.color.colorGrey));
                        break;
                    }
                }

                if(profilPath != null)
                    profile_img = MyImage.decodeSampledBitmapFromPath(profilPath, Globals.PROFILE_IMAGE_SMALL, Globals.PROFILE_IMAGE_SMALL);

                if(profile_img != null)
                    profileImageView.setImageBitmap(profile_img);
            }
        }

        // The tag is set last, so the reuse check in the next getView call compares against this
        // row's id and delivery state.
        rowView.setTag(String.valueOf(crowdMessageItem.getId()) + String.valueOf(crowdMessageItem.getDelivered()));

        return rowView;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Every row counts as enabled, whatever the message type.
        return true;
    }

    /**
     * Rebuilds the whole list from the activity's source for this crowd rather than updating a
     * single item.
     */
    public void updateDataset()
    {
        clear();
        addAll(partycrowd_chat.getCrowdMessages(crowdId));
        notifyDataSetChanged();
    }

    /**
     * Carries the downloaded bitmap and its message id from the download thread to
     * downloadHandler.
     */
    private class DownloadedImageMessage
    {
        private Bitmap img = null;
        private long msg_id = 0;

        public DownloadedImageMessage(Bitmap img, long msg_id)
        {
            this.img = img;
            this.msg_id = msg_id;
        }

        public Bitmap getImg() {
            return img;
        }

        public long getMsg_id() {
            return msg_id;
        }
    }
}
