/*
 * Tests the address-book path end to end against the stub backend. A sync must list app users as
 * party people and the others as contacts, and save a friend's picture. A later sync keeps that
 * file, and only an update push fetches a new picture. Users must be stored even with a picture
 * time that isn't a number, and a forced refresh must name a user known only from a crowd.
 */
package com.melviria.lounger.partymode;

import android.Manifest;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTest {

    /**
     * Uploads a profile whose on picture is a blank JPEG of the given width. It works on a copy of
     * the session, so the caller's object keeps its fields.
     */
    private void uploadPicture(JSONObject session, int width) throws Exception {
        backend.answer(new JSONObject(session.toString()).put("action", "send_profile").put("partyname", "").put("firstname", "")
                .put("lastname", "").put("address", "").put("email", "").put("birthday", 0).put("gender", -1)
                .put("img_on", jpegBase64(width)));
    }

    @Test
    public void syncMakesAppUsersPartyPeopleWithTheirPictures() throws Exception {
        // The friend logs in directly at the backend, without the app under test.
        JSONObject session = backend.answer(new JSONObject().put("action", "login").put("phone_nr", "+436641111111"));
        uploadPicture(session, 40);
        // The phone's own login comes last, so the stored session belongs to this number.
        login("+436640000010");
        AddressBook.register(new String[] {"Anna", "0664 1111111"}, new String[] {"Bert", "0664 2222222"});
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        // Opening the main screen starts the contact sync; runServices then runs it and the
        // services it starts, the picture download among them.
        Robolectric.setupActivity(ActivityMain.class);
        runServices();

        // A new activity reads the list from the stored data: the party-people header, the app
        // user, the contacts header, then the other contact.
        ListView list = Robolectric.setupActivity(ActivityMain.class).findViewById(R.id.contact_list);
        assertEquals(app.getString(R.string.partypeople), ((ContactItem) list.getAdapter().getItem(0)).getName());
        assertEquals("Anna", ((ContactItem) list.getAdapter().getItem(1)).getName());
        assertEquals(app.getString(R.string.contacts), ((ContactItem) list.getAdapter().getItem(2)).getName());
        assertEquals("Bert", ((ContactItem) list.getAdapter().getItem(3)).getName());
        // The friend's on-picture column must now name a saved, non-empty file.
        assertTrue(new File(new PartyDB().getUser(app, "+436641111111").getImgOn()).length() > 0);
        assertTrue(prefs.getLong(Globals.SP_CONTACTS_LAST_SENT, 0) > 0);

        // The next sync, with the picture unchanged, keeps the saved file.
        String picture = new PartyDB().getUser(app, "+436641111111").getImgOn();
        // Resetting the send time lifts the rate limit, so the second sync runs.
        prefs.edit().putLong(Globals.SP_CONTACTS_LAST_SENT, 0).commit();
        Robolectric.setupActivity(ActivityMain.class);
        runServices();
        assertEquals(picture, new PartyDB().getUser(app, "+436641111111").getImgOn());

        // A new picture comes with the friend's update_img push.
        uploadPicture(session, 80);
        // An update_img push with img_on "true" makes the app fetch the friend's on picture again.
        new PushTest.Fcm().receive(PushTest.push("action", "update_img", "phone_nr", "+436641111111", "img_on", "true"));
        runServices();
        // A width of 80 proves the file now holds the second upload.
        assertEquals(80, ImageIO.read(new File(new PartyDB().getUser(app, "+436641111111").getImgOn())).getWidth());
    }

    @Test
    public void usersAreStoredWhenAPictureTimeIsNoNumber() throws Exception {
        login("+436640000012");
        // Upserts directly: one user has an empty picture time, the other has no picture fields,
        // and both must be stored.
        new PartyDB().upsertUsers(app, new JSONObject()
                .put("+436644444444", new JSONObject().put("name", "Dana").put("img_on", "on.jpg").put("img_on_lc", ""))
                .put("+436645555555", new JSONObject().put("name", "Egon")));
        assertEquals("Dana", new PartyDB().getUser(app, "+436644444444").getName());
        assertEquals("Egon", new PartyDB().getUser(app, "+436645555555").getName());
    }

    @Test
    public void placeholderUserTakesAddressBookNameOnForcedRefresh() throws Exception {
        login("+436640000011");
        // A refresh time of now means only a forced refresh can run.
        prefs.edit().putLong(Globals.SP_NAMES_LAST_REFRESHED, System.currentTimeMillis() / 1000).commit();
        AddressBook.register(new String[] {"Carla", "+43 664 3333333"});
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The test relies on adding an unnamed crowd member to queue a forced name refresh, which
        // runServices then runs.
        new PartyDB().upsertCrowdMember(app, "7", "+436643333333", null, 0);
        runServices();
        ContactItem user = new PartyDB().getUser(app, "+436643333333");
        assertEquals("Carla", user.getName());
        // The name must come from the address book, with the user marked as in it.
        assertTrue(user.getInAddressbook());
    }
}
