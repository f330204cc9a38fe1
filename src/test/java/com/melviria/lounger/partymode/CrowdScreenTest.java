/*
 * Drives the crowd screen against the stub backend. A text message goes from pending to delivered,
 * or to failed when the backend is unreachable. A pushed message shows in the chat, and a picture
 * picked from the gallery shows on both the pictures and chat pages. A received picture downloads
 * once its row is shown, and accepting or declining an invitation updates the crowd and the own
 * member row. Each test logs a number in, creates the crowd at the backend and mirrors it in the
 * local database before opening the screen.
 */
package com.melviria.lounger.partymode;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CrowdScreenTest extends AppTest {

    /**
     * Seconds since the epoch, as crowd and message times use; crowds are set an hour ahead.
     */
    private final long now = System.currentTimeMillis() / 1000;

    /** A crowd at the backend and in the app, opened on its screen; owner "" is the own one. */
    private ActivityCrowd openCrowd(String phoneNr, String owner, int status) throws Exception {
        login(phoneNr);
        // The crowd is created at the backend first, so the local row below reuses the id the
        // backend gave.
        String id = backend.answer(new JSONObject().put("action", "create_crowd").put("sid", prefs.getString("sid", ""))
                .put("uid", prefs.getString("uid", "")).put("title", "Party").put("location", "Bar")
                .put("time", now + Globals.HOUR).put("invite_friends", false).put("color", 0)
                .put("members", new org.json.JSONArray())).getString("id");
        // Owner and status come from the caller: a foreign owner with pending status makes an
        // invitation.
        new PartyDB().upsertCrowd(app, id, "Party", "Bar", owner, false, status, 0, now + Globals.HOUR);
        Intent intent = new Intent(app, ActivityCrowd.class).putExtra("crowd_id", id);
        // setup takes the activity through create, start and resume, so the pages have their
        // views.
        return Robolectric.buildActivity(ActivityCrowd.class, intent).setup().get();
    }

    private ListView messageList(ActivityCrowd crowd, Class<?> page) {
        // Finds the page by its class among the attached fragments. It returns null when that page
        // isn't attached, and callers then fail on the null.
        for (android.support.v4.app.Fragment fragment : crowd.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == page) return fragment.getView().findViewById(R.id.msg_list);
        }
        return null;
    }

    private CrowdMessageItem last(ListView list) {
        // The newest message is the adapter's last item.
        return (CrowdMessageItem) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
    }

    private void send(ActivityCrowd crowd, String text) {
        ((EditText) crowd.findViewById(R.id.msg_input)).setText(text);
        crowd.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void textMessageGoesFromPendingToDeliveredOrFailed() throws Exception {
        ActivityCrowd crowd = openCrowd("+436640000040", "", 1);
        ListView chat = messageList(crowd, ActivityCrowd.Partycrowd_fullChat.class);
        send(crowd, "Who brings drinks?");
        // Right after the click, before any service runs, the message is already listed as not
        // delivered.
        assertEquals(Globals.CROWD_MSG_DELIVERED_NOT, last(chat).getDelivered());
        runServices();
        assertEquals(Globals.CROWD_MSG_DELIVERED_SUCCESS, last(chat).getDelivered());
        // The backend kept the text as the crowd's first message.
        assertEquals("Who brings drinks?", backend.crowds.get(crowd.crowdId).messages.get(0).getString("msg"));

        // The finally block resets the flag, so later steps and tests reach the backend again.
        backend.unreachable = true;
        try {
            send(crowd, "Hello?");
            runServices();
        } finally {
            backend.unreachable = false;
        }
        assertEquals("Hello?", last(chat).getMsg());
        // The second message stays listed with its text but is marked failed.
        assertEquals(Globals.CROWD_MSG_DELIVERED_FAILED, last(chat).getDelivered());
    }

    @Test
    public void receivedMessageShowsAfterThePush() throws Exception {
        ActivityCrowd crowd = openCrowd("+436640000041", "", 1);
        // The push comes from a number that is already a member of the crowd.
        new PartyDB().upsertCrowdMember(app, crowd.crowdId, "+436641000020", null, 1);
        Bundle data = new Bundle();
        data.putString("action", "send_msg");
        data.putString("phone_nr", "+436641000020");
        data.putString("id", crowd.crowdId);
        data.putString("msg", "On my way");
        data.putString("msgtime", String.valueOf(now));
        // The keys are those of a message push, with the time as a string, as pushes carry it.
        new PushTest.Fcm().receive(data);
        // Idling the main looper delivers the local broadcast to the open screen; no service needs
        // to run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("On my way", last(messageList(crowd, ActivityCrowd.Partycrowd_fullChat.class)).getMsg());
    }

    @Test
    public void sentPictureIsListedOnThePicturesAndChatPages() throws Exception {
        ActivityCrowd crowd = openCrowd("+436640000042", "", 1);
        // A 60x60 JPEG in the cache folder serves as the picture picked from the gallery.
        File picture = new File(app.getCacheDir(), "gallery.jpg");
        android.graphics.Bitmap.createBitmap(60, 60, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picture));
        crowd.findViewById(R.id.add_pic).performClick();
        // add_pic starts an activity for a result, which the test answers with the file's Uri as
        // the picked picture.
        Intent chooser = shadowOf(crowd).getNextStartedActivityForResult().intent;
        shadowOf(crowd).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // runServices runs the upload and delivers the result to both pages.
        runServices();
        CrowdMessageItem message = last(messageList(crowd, ActivityCrowd.Partycrowd_pics.class));
        assertTrue(message.is_img());
        assertEquals(Globals.CROWD_MSG_DELIVERED_SUCCESS, message.getDelivered());
        // The text of a picture message is the path of the local file.
        assertTrue(new File(message.getMsg()).exists());
        CrowdMessageItem chatMessage = last(messageList(crowd, ActivityCrowd.Partycrowd_fullChat.class));
        assertEquals(message.getMsg(), chatMessage.getMsg());
        assertEquals(Globals.CROWD_MSG_DELIVERED_SUCCESS, chatMessage.getDelivered());
        // The backend keeps the picture as a link under the API address.
        assertTrue(backend.crowds.get(crowd.crowdId).messages.get(0).getString("msg").startsWith(Globals.API_LINK));
    }

    /** The phone's gallery, whose picture decoding Robolectric's legacy graphics lack. */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        @Implementation
        protected static String insertImage(ContentResolver cr, String imagePath, String name, String description) {
            // Hands back the file's own Uri without decoding the picture.
            return Uri.fromFile(new File(imagePath)).toString();
        }
    }

    /** Showing the row starts its download; waits until the last row is no longer loading. */
    private void showAndAwaitDownload(ListView pics, int position) throws Exception {
        // Binding the row starts its download.
        pics.getAdapter().getView(position, null, pics);
        // Waits up to 50 times 100 ms, which is 5 seconds, while the download runs on a real
        // thread. Each pass idles the main looper so a result posted back to it is applied.
        for (int i = 0; i < 50 && last(pics).getDelivered() == Globals.CROWD_MSG_IMG_NOT_DOWNLOADED; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    @Config(shadows = Gallery.class)
    public void receivedPictureIsDownloadedAndShown() throws Exception {
        ActivityCrowd crowd = openCrowd("+436640000044", "", 1);
        // The permission and a mounted state let the app save into the public Pictures folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JSONObject sender = backend.answer(new JSONObject().put("action", "login").put("phone_nr", "+436641000022"));
        // The sender posts a picture message, and the backend replaces the base64 with a link that
        // the push below carries.
        backend.answer(new JSONObject(sender.toString()).put("action", "send_msg").put("id", crowd.crowdId)
                .put("msg", jpegBase64(40)).put("isimg", true));
        new PartyDB().upsertCrowdMember(app, crowd.crowdId, "+436641000022", null, 1);
        new PushTest.Fcm().receive(PushTest.push("action", "send_msg", "phone_nr", "+436641000022", "id", crowd.crowdId,
                "msg", backend.crowds.get(crowd.crowdId).messages.get(0).getString("msg"), "isimg", "true",
                "msgtime", String.valueOf(now)));
        // Delivers the push's broadcast so the message lands on the pictures page.
        shadowOf(Looper.getMainLooper()).idle();
        ListView pics = messageList(crowd, ActivityCrowd.Partycrowd_pics.class);
        showAndAwaitDownload(pics, 0);
        assertEquals(Globals.CROWD_MSG_DELIVERED_SUCCESS, last(pics).getDelivered());
        assertTrue(new File(last(pics).getMsg()).length() > 0);

        // A picture that can't be downloaded shows as failed.
        new PushTest.Fcm().receive(PushTest.push("action", "send_msg", "phone_nr", "+436641000022", "id", crowd.crowdId,
                "msg", Globals.API_LINK + Globals.API_IMAGES + "gone.jpg", "isimg", "true", "msgtime", String.valueOf(now + 1)));
        shadowOf(Looper.getMainLooper()).idle();
        showAndAwaitDownload(pics, 1);
        // The download fails, so the row must be marked failed.
        assertEquals(Globals.CROWD_MSG_DELIVERED_FAILED, last(pics).getDelivered());
    }

    @Test
    public void acceptAndDeclineChangeTheCrowdAndTheMemberRow() throws Exception {
        // A foreign owner with pending status makes the crowd an invitation to the own number.
        ActivityCrowd crowd = openCrowd("+436640000043", "+436641000021", Globals.CROWD_STATUS_PENDING);
        crowd.findViewById(R.id.accept).performClick();
        runServices();
        PartyDB partyDB = new PartyDB();
        assertEquals(Globals.CROWD_STATUS_ACCEPTED, partyDB.getCrowd(app, crowd.crowdId).getStatus());
        // Accepting must also set the own member row.
        assertEquals(Globals.CROWD_STATUS_ACCEPTED, partyDB.getCrowdUserStatus(app, crowd.crowdId, "+436640000043"));

        crowd = openCrowd("+436640000043", "+436641000021", Globals.CROWD_STATUS_PENDING);
        crowd.findViewById(R.id.decline).performClick();
        // Decline opens a confirm dialog, and idling shows it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the decline.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServices();
        assertEquals(Globals.CROWD_STATUS_DECLINED, partyDB.getCrowd(app, crowd.crowdId).getStatus());
        // The backend's member map must hold 2 for the own number after the decline.
        assertEquals(2, (int) backend.crowds.get(crowd.crowdId).members.get("+436640000043"));
    }
}
