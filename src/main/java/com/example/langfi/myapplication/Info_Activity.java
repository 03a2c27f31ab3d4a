/*
 * Loads one map marker row from a SQL Server table, shows it in a form, and lets the user save
 * edits, approve the marker or delete it before returning to the previous screen. onCreate reads
 * the marker id from the launching intent, then load_data queries the row over a direct jTDS JDBC
 * connection opened by CONN, fills the controls and sets the ADMIN_DEVICE and DELETE_ENABLED
 * flags. The save, approve and delete handlers build SQL text from the form and those flags and
 * pass it to DBConnection.execute. Because those flags decide what a save writes and whether
 * delete runs, load_data must run before any handler.
 */
package com.example.langfi.myapplication;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Info_Activity extends AppCompatActivity {

    /**
     * Set true in load_data only when the loaded row's status is "P"; otherwise it keeps its
     * default of false.
     */
    boolean PROBATION;
    /**
     * True only after load_data finds a row whose deviceid matches this device's ANDROID_ID, or
     * when this is an admin device; it gates deletion and picks the full or the limited update in
     * save_clicked.
     */
    boolean DELETE_ENABLED;
    /**
     * Row id of the marker shown; 0 means no id was passed, and load_data replaces it with the ID
     * of the row actually loaded.
     */
    public int markerid;
    /**
     * Compared against Settings.Secure.ANDROID_ID in onCreate and load_data; any match marks the
     * device as admin.
     */
    String ADMIN_DEVICE1 = "77e20890260c81aa";
    String ADMIN_DEVICE2 = "c84acfcbefabf5e";
    String ADMIN_DEVICE3 = "2420165d0412113f";
    String ADMIN_DEVICE4 = "ae6682515ea9e3de";

    public Boolean ADMIN_DEVICE = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_);

        try
        {
            // The default passed is the field itself, still 0 here, so a missing extra also gives
            // 0 and load_data falls back to this device's newest marker.
            markerid = getIntent().getIntExtra("MARKER_ID",markerid);
        }
        catch (Exception e)
        {
            markerid = 0;
        }
        EditText et_name = (EditText) findViewById(R.id.txtTitle);
        // The id is only a placeholder; load_data overwrites the title with the row's Name when a
        // row is found.
        et_name.setText(String.valueOf(markerid));
        et_name.setEnabled(false);

        load_data();

        String deviceid = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Only admin devices keep the approve button; this check runs even if load_data has
        // already closed the screen.
        if(deviceid.equals(ADMIN_DEVICE1) || deviceid.equals(ADMIN_DEVICE2) ||deviceid.equals(ADMIN_DEVICE3)||deviceid.equals(ADMIN_DEVICE4)){
            ADMIN_DEVICE = true;
        }
        else{
            View b1 = findViewById(R.id.btnApprove);
            b1.setVisibility(View.GONE);
        }
    }


    public void save_clicked(View view){
        // Unticked flags are stored as a single space and ticked ones as "Y"; the type defaults to
        // "F".
        String markertype = "F";
        String open95 = " ";
        String open247 = " " ;
        String broken = " ";

        Toast.makeText(this, "Marker Saving...",
                Toast.LENGTH_SHORT).show();


        EditText et_name = (EditText) findViewById(R.id.txtTitle);
        String namestring = et_name.getText().toString();

        EditText et_desc = (EditText) findViewById(R.id.txtDesc);
        String descstring = et_desc.getText().toString();

        EditText et_ldesc = (EditText) findViewById(R.id.txtNotes);
        String notesstring = et_ldesc.getText().toString();

        // Used for Radio Buttons
        RadioButton rb_water = (RadioButton)findViewById(R.id.rb_water);
        RadioButton rb_toilet = (RadioButton)findViewById(R.id.rb_toilet);
        RadioButton rb_parkrun = (RadioButton)findViewById(R.id.rb_parkrun);

        // Used for Check boxes

        CheckBox cb_247 = (CheckBox)findViewById(R.id.cb_247);
        CheckBox cb_95 = (CheckBox)findViewById(R.id.cb_95);
        CheckBox cb_broken = (CheckBox)findViewById(R.id.cb_broken);

        //double up single quotes
        namestring = namestring.replace("'","''");
        notesstring = notesstring.replace("'","''");
        descstring = descstring.replace("'","''");

        String updatestring = "";

        // Check radio buttons and check boxes status

        if (rb_parkrun.isChecked())
            markertype = "P";
        if (rb_toilet.isChecked())
            markertype = "T";
        if (rb_water.isChecked())
            markertype = "F";
        if (cb_95.isChecked())
            open95 = "Y";
        if (cb_247.isChecked())
            open247 = "Y";
        if (cb_broken.isChecked())
            broken = "Y";


        // Owners and admins rewrite every editable column, giving e.g. "update tb_map set  name =
        // 'Tap',... markertype = 'F' where id =42".
        if (DELETE_ENABLED){
            updatestring = "update tb_map set ";

            updatestring = updatestring + " name = '" + namestring + "',";
            updatestring = updatestring + " description = '" + descstring + "',";
            updatestring = updatestring + " longdesc = '" + notesstring + "',";

            updatestring = updatestring + " open247 = '" + open247 + "',";
            updatestring = updatestring + " open95 = '" + open95 + "',";

            updatestring = updatestring + " broken = '" + broken + "',";

            updatestring = updatestring + " markertype = '" + markertype + "'";
        }

        // Other users may change only the notes and the broken flag; e.g. notes "Tap's dry",
        // broken ticked and id 42 give "update tb_map set  longdesc = 'Tap''s dry', broken = 'Y'
        // where id =42".
        if (!DELETE_ENABLED){
            updatestring = "update tb_map set ";

            updatestring = updatestring + " longdesc = '" + notesstring + "',";
            updatestring = updatestring + " broken = '" + broken + "'";
        }
        // The id is an int, so it is appended without quotes.
        updatestring = updatestring + " where id =" + markerid;


        try {
            DBConnection myconnection = new DBConnection(this);
            // Only an exception thrown from here shows the failure dialog; otherwise the screen
            // closes straight after the call.
            myconnection.execute(updatestring);

            //gotta go back to main screen
            Info_Activity.super.onBackPressed();
        }
        catch (Exception e){
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle("RunningWater");
            dlgAlert.setMessage("Save Failed");
            dlgAlert.setPositiveButton("OK", null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
    }

    public void approve_clicked(View view){
        Toast.makeText(this, "Marker Saving...",
                Toast.LENGTH_SHORT).show();


        // Sets the status to 'A' for this marker; the button that calls this is hidden on
        // non-admin devices in onCreate.
        String updatestring = "update tb_map set ";
        updatestring = updatestring + " status = 'A'";

        updatestring = updatestring + " where id =" + markerid;


        try {
            DBConnection myconnection = new DBConnection(this);
            myconnection.execute(updatestring);

            //gotta go back to main screen
            Info_Activity.super.onBackPressed();
        }
        catch (Exception e){
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle("RunningWater");
            dlgAlert.setMessage("Save Failed");
            dlgAlert.setPositiveButton("OK", null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }
    }


    /**
     * Opens the donation page in whatever app handles ACTION_VIEW for a web address.
     */
    public void Donate_Clicked(View view){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=YOUR_PAYPAL_BUSINESS_ID&lc=AU&item_name=RunningWater&currency_code=AUD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted"));
        startActivity(browserIntent);
    }

    public void cancel_clicked(View view){
        Info_Activity.super.onBackPressed();
    }

    public void delete_clicked(View view){
        // Deletion needs the owner or admin rights worked out in load_data; without them only an
        // explanatory dialog is shown.
        if (DELETE_ENABLED){
            try {

                String updatestring = "delete from tb_map ";

                updatestring = updatestring + " where id =" + markerid;

                DBConnection myconnection = new DBConnection(this);
                myconnection.execute(updatestring);

                //gotta go back to main screen
                Info_Activity.super.onBackPressed();
            }
            catch (Exception e){
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setTitle("RunningWater");
                dlgAlert.setMessage("Delete Failed");
                dlgAlert.setPositiveButton("OK", null);
                dlgAlert.setCancelable(true);
                dlgAlert.create().show();
            }
        }
        else{
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle("RunningWater");
            dlgAlert.setMessage("Sorry ou don't have access to delete");
            dlgAlert.setPositiveButton("OK", null);
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }

    }

    /**
     * Fills the form from one tb_map row and decides edit rights; if no row is found or anything
     * throws, it shows a toast and leaves the screen.
     */
    public void load_data()
    {
        String querystring ;
        String deviceid = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Without a marker id, load this device's most recent marker
        if (markerid != 0)
            querystring = "select * from  tb_map where id =" + markerid;
        else
            querystring = "select top 1 * from tb_map where deviceid = '" + deviceid + "' order by id desc";


        Connection connect = null;
        try{
            String user = "DB_USER";
            String password = "DB_PASSWORD" ;
            String server = "db.example";
            String db = "DB_NAME";
            // CONN returns null on failure, so createStatement then throws and the catch below
            // reports "Load Failed".
            connect = CONN(user, password, db, server);
            Statement stmt = connect.createStatement();
            ResultSet rs = stmt.executeQuery(querystring);
            // Repeated here because onCreate sets ADMIN_DEVICE only after load_data returns, and
            // the access decision below already needs it.
            if (deviceid.equals(ADMIN_DEVICE1) || deviceid.equals(ADMIN_DEVICE2) ||deviceid.equals(ADMIN_DEVICE3)||deviceid.equals(ADMIN_DEVICE4)){
                ADMIN_DEVICE = true;
            }
            if (rs.next()) {

                RadioButton rb_water = (RadioButton)findViewById(R.id.rb_water);
                RadioButton rb_toilet = (RadioButton)findViewById(R.id.rb_toilet);
                RadioButton rb_parkrun = (RadioButton)findViewById(R.id.rb_parkrun);

                CheckBox cb_247 = (CheckBox)findViewById(R.id.cb_247);
                CheckBox cb_95 = (CheckBox)findViewById(R.id.cb_95);
                CheckBox cb_broken = (CheckBox)findViewById(R.id.cb_broken);

                // getString returns null for a SQL NULL, and the equals calls below would then
                // throw, which ends in "Load Failed".
                String open95 = rs.getString("open95");
                String open247 = rs.getString("open247");
                String broken = rs.getString("broken");
                String markertype = rs.getString("markertype");

                // "P" selects parkrun, "F" water and "T" toilet; any other value, like anything
                // but "Y" for the flags, leaves the control as the layout set it.
                if (markertype.equals("P")) rb_parkrun.setChecked(Boolean.TRUE);
                if (markertype.equals("F")) rb_water.setChecked(Boolean.TRUE);
                if (markertype.equals("T")) rb_toilet.setChecked(Boolean.TRUE);

                if (broken.equals("Y")) cb_broken.setChecked(true);
                if (open247.equals("Y")) cb_247.setChecked(true);
                if (open95.equals("Y")) cb_95.setChecked(true);


                // Needed when the query picked this device's newest row, so later updates and
                // deletes target that row rather than id 0.
                markerid = rs.getInt("ID");

                EditText et_name = (EditText) findViewById(R.id.txtTitle);
                et_name.setText(rs.getString("Name"));

                EditText et_desc = (EditText) findViewById(R.id.txtDesc);
                et_desc.setText(rs.getString("Description"));

                EditText et_ldesc = (EditText) findViewById(R.id.txtNotes);
                et_ldesc.setText(rs.getString("LongDesc"));



                if ("P".equals(rs.getString("status"))){
                    PROBATION = true;
                }

                // Delete, enable and disable functions
                if (deviceid.equals(rs.getString("deviceid")) || ADMIN_DEVICE){

                    DELETE_ENABLED = true;
                    et_desc.setEnabled(true);
                    et_name.setEnabled(true);
                }
                else
                {
                    // Everyone else can still edit the notes and the broken box, matching the
                    // limited update that save_clicked builds.
                    DELETE_ENABLED = false;
                    rb_parkrun.setEnabled(false);
                    rb_water.setEnabled(false);
                    rb_toilet.setEnabled(false);
                    cb_95.setEnabled(false);
                    cb_247.setEnabled(false);
                    View b1 = findViewById(R.id.btnDelete) ;
                    b1.setVisibility(View.GONE);
                }

                // The finally block closes the connection again; closing an already closed JDBC
                // connection has no effect.
                rs.close();
                connect.close();
            }
            else{
                // Reached when the id no longer exists or, for id 0, when this device has no
                // markers.
                Toast.makeText(this, "Marker already deleted",
                        Toast.LENGTH_SHORT).show();
                // The screen starts finishing, but onCreate still runs its remaining steps after
                // this returns.
                Info_Activity.super.onBackPressed();
            }

        }

        catch(Exception e){
            Toast.makeText(this, "Load Failed",
                    Toast.LENGTH_SHORT).show();
            Info_Activity.super.onBackPressed();
        }
        finally {
            // Runs on every path so the connection is released even after a failure; a close error
            // is ignored.
            if (connect != null) try { connect.close(); } catch (SQLException e) { }
        }

    }

    /**
     * Allowing everything on the thread policy lets this network call run on the main thread,
     * which Android otherwise rejects; any failure is only logged and the method returns null.
     */
    private Connection CONN(String _user, String _pass, String _DB,
                            String _server) {
       final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Connection conn = null;
        String ConnURL = null;
        try {
            // Loading the jTDS driver class registers it so DriverManager can resolve the
            // jdbc:jtds URL.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
           // Server, database and login are passed as semicolon-separated properties in the URL.
           ConnURL = "jdbc:jtds:sqlserver://" + _server + ";"
                    + "databaseName=" + _DB + ";user=" + _user+ ";password="
                    + _pass + ";";
            conn = DriverManager.getConnection(ConnURL);
        } catch (SQLException se) {
            Log.e("ERRO", se.getMessage());
        } catch (ClassNotFoundException e) {
            Log.e("ERRO", e.getMessage());
        } catch (Exception e) {
            Log.e("ERRO", e.getMessage());
        }
        return conn;
    }

}
