/*
 * Runs Info_Activity under Robolectric through Start.open, against the database that SqlServerStub
 * serves. Before every test that database is wiped and refilled from the schema and sample files,
 * so edits made by one test never reach the next. The helpers read the screen, press buttons by
 * their label and read rows back, so each test checks both what is shown and what was written.
 */
package com.example.langfi.myapplication;

import static com.example.langfi.myapplication.Start.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import stubs.SqlServerStub;

// Sample markers (stubs/markers.sql): 1 fountain and 3 parkrun of OWNER, 2 toilet of OTHER
@RunWith(RobolectricTestRunner.class)
public class Info_ActivityTest {

    /**
     * OWNER and OTHER own the sample markers; ADMIN is the ID for which the activity shows Approve
     * and enables the fields.
     */
    static final String OWNER = "0123456789abcdef", OTHER = "fedcba9876543210", ADMIN = "77e20890260c81aa";
    Connection db;

    @Before
    public void startServer() throws Exception {
        // Keeps the H2 connection that start returns, so column() and the table drop in
        // failingServerShowsDialogsAndCloses act on the data the activity reads.
        db = SqlServerStub.start("src/main/sql/tb_map.sql", "stubs/markers.sql");
    }

    static void click(Info_Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text matches the label; if nothing matches, get(0) throws
        // IndexOutOfBoundsException.
        found.get(0).performClick();
    }

    static String text(Info_Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean checked(Info_Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    static String dialog() {
        // Reads the message of the most recent AlertDialog, so a dialog must have been shown
        // first.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    String column(int id, String name) throws Exception {
        PreparedStatement st = db.prepareStatement("select * from tb_map where id = ?");
        st.setInt(1, id);
        ResultSet rs = st.executeQuery();
        // Returns null when no row has that id, which is how ownerDeletes tells that the row is
        // gone.
        return rs.next() ? rs.getString(name) : null;
    }

    @Test
    public void showsMarkerById() {
        // Marker 2 belongs to OTHER, so what is shown does not depend on the viewer owning the
        // marker.
        Info_Activity a = open(OWNER, 2);
        assertEquals("station toilet|platform 1|key at the kiosk",
                text(a, R.id.txtTitle) + "|" + text(a, R.id.txtDesc) + "|" + text(a, R.id.txtNotes));
        assertTrue(checked(a, R.id.rb_toilet) && checked(a, R.id.cb_95) && checked(a, R.id.cb_broken));
        assertFalse(checked(a, R.id.rb_water) || checked(a, R.id.rb_parkrun) || checked(a, R.id.cb_247));
    }

    @Test
    public void showsThisDevicesNewestMarker() {
        // With no marker extra the activity picks this device's newest marker: OWNER has 1 and 3,
        // so it must land on 3.
        Info_Activity a = open(OWNER, null);
        assertEquals("parkrun start", text(a, R.id.txtTitle));
        assertEquals(3, a.markerid);
    }

    @Test
    public void rightsFollowOwnerAndAdmin() {
        // Each open writes its own ANDROID_ID before building, so the three activities on marker 1
        // get owner, other and admin rights.
        Info_Activity owner = open(OWNER, 1), other = open(OTHER, 1), admin = open(ADMIN, 1);
        assertTrue(owner.findViewById(R.id.txtTitle).isEnabled() && owner.findViewById(R.id.btnDelete).isShown());
        assertFalse(owner.findViewById(R.id.btnApprove).isShown());
        assertFalse(other.findViewById(R.id.txtTitle).isEnabled() || other.findViewById(R.id.btnDelete).isShown());
        assertFalse(other.findViewById(R.id.rb_water).isEnabled() || other.findViewById(R.id.cb_95).isEnabled());
        assertTrue(admin.findViewById(R.id.txtTitle).isEnabled() && admin.findViewById(R.id.btnApprove).isShown());
    }

    @Test
    public void ownerSavesEveryFieldAsTyped() throws Exception {
        Info_Activity a = open(OWNER, 1);
        ((TextView) a.findViewById(R.id.txtTitle)).setText("Joe's Tap");
        ((TextView) a.findViewById(R.id.txtDesc)).setText("Drop-in centre");
        ((CompoundButton) a.findViewById(R.id.rb_toilet)).setChecked(true);
        ((CompoundButton) a.findViewById(R.id.cb_247)).setChecked(false);
        click(a, "Save");
        assertEquals("Joe's Tap", column(1, "name"));
        assertEquals("Drop-in centre", column(1, "description"));
        // The toilet radio button is stored as "T", and an unchecked 24/7 box is stored as a
        // single space rather than null.
        assertEquals("T", column(1, "markertype"));
        assertEquals(" ", column(1, "open247"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void otherDeviceSavesOnlyNotesAndBroken() throws Exception {
        Info_Activity a = open(OTHER, 1);
        ((TextView) a.findViewById(R.id.txtDesc)).setText("changed");
        ((TextView) a.findViewById(R.id.txtNotes)).setText("Tap is dry");
        ((CompoundButton) a.findViewById(R.id.cb_broken)).setChecked(true);
        click(a, "Save");
        // OTHER's edit to the description is dropped, while the notes go to longdesc and the
        // broken flag is stored as "Y".
        assertEquals("by the playground", column(1, "description"));
        assertEquals("Tap is dry", column(1, "longdesc"));
        assertEquals("Y", column(1, "broken"));
    }

    @Test
    public void adminApproves() throws Exception {
        Info_Activity a = open(ADMIN, 1);
        click(a, "Approve");
        assertEquals("A", column(1, "status"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void ownerDeletes() throws Exception {
        Info_Activity a = open(OWNER, 1);
        click(a, "Delete");
        assertNull(column(1, "name"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void otherDeviceMayNotDelete() throws Exception {
        open(OTHER, 1).delete_clicked(null); // its button is hidden
        // The message is compared exactly as the activity writes it, and the row must still hold
        // its sample name.
        assertEquals("Sorry ou don't have access to delete", dialog());
        assertEquals("park fountain", column(1, "name"));
    }

    @Test
    public void donateOpensTheDonationPage() {
        Info_Activity a = open(OWNER, 1);
        click(a, "Donate");
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("www.paypal.com", intent.getData().getHost());
    }

    @Test
    public void cancelClosesWithoutWriting() throws Exception {
        Info_Activity a = open(OWNER, 1);
        ((TextView) a.findViewById(R.id.txtNotes)).setText("not saved");
        click(a, "Cancel");
        assertTrue(a.isFinishing());
        // The edited notes never reach the row, so longdesc keeps its sample value.
        assertEquals("cold water", column(1, "longdesc"));
    }

    @Test
    public void missingMarkerClosesWithToast() {
        // Marker 9 is not in the sample data, so the activity closes during setup and shows a
        // toast.
        assertTrue(open(OWNER, 9).isFinishing());
        assertEquals("Marker already deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failingServerShowsDialogsAndCloses() throws Exception {
        Info_Activity a = open(OWNER, 1);
        // Dropping tb_map makes later statements fail, and the stub reports each failure back as
        // an SQL error; Save and Delete must each show their own failure dialog.
        db.createStatement().execute("drop table tb_map");
        click(a, "Save");
        assertEquals("Save Failed", dialog());
        click(a, "Delete");
        assertEquals("Delete Failed", dialog());
        assertTrue(open(OTHER, 1).isFinishing());
    }
}
