/*
 * Builds Info_Activity under Robolectric for a chosen device and marker and reports the result as
 * text. open is shared with Info_ActivityTest. start loads the sample data, opens the screen and
 * prints any toast, then either notes that the screen closed or prints the view tree through show.
 */
package com.example.langfi.myapplication;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.SqlServerStub;

/** The start: mvn -B test -Dtest=Start [-Dmarker=ID] [-Ddevice=ANDROID_ID] opens Info_Activity under
 *  Robolectric against the server stand-in with the sample markers and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The ANDROID_ID must be written before setup(), which runs onCreate, so that the activity
     * reads the requested device; a null marker leaves MARKER_ID out altogether.
     */
    static Info_Activity open(String device, Integer marker) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, device);
        Intent intent = new Intent();
        if (marker != null) intent.putExtra("MARKER_ID", marker);
        return Robolectric.buildActivity(Info_Activity.class, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        SqlServerStub.start("src/main/sql/tb_map.sql", "stubs/markers.sql");
        String marker = System.getProperty("marker");
        // The default device matches OWNER in Info_ActivityTest, so a run with no options shows
        // that device's newest marker, 3.
        Info_Activity activity = open(System.getProperty("device", "0123456789abcdef"),
                marker == null ? null : Integer.valueOf(marker));
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        if (activity.isFinishing())
            System.out.println("the screen closed");
        else
            show(activity.findViewById(android.R.id.content));
    }

    static void show(View view) {
        // Walks the tree depth-first and prints only TextView leaves, which include buttons and
        // check boxes; containers print nothing themselves.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                show(((ViewGroup) view).getChildAt(i));
        else if (view instanceof TextView) {
            TextView v = (TextView) view;
            String box = v instanceof CompoundButton ? ((CompoundButton) v).isChecked() ? "[x] " : "[ ] " : "";
            // Hidden takes precedence over disabled, so a checked, disabled CheckBox with no hint
            // prints as "[x] ", then its text, then " (disabled)".
            String state = !v.isShown() ? " (hidden)" : v.isEnabled() ? "" : " (disabled)";
            System.out.println(box + (v.getHint() == null ? "" : v.getHint() + ": ") + v.getText() + state);
        }
    }
}
