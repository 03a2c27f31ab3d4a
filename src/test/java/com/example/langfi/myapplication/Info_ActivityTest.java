package com.example.langfi.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Info_ActivityTest {

    @Test
    public void otherDeviceWithoutServerHasNoApproveAndCloses() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Info_Activity activity = Robolectric.buildActivity(Info_Activity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.btnApprove).getVisibility());
        assertTrue(activity.isFinishing());
    }
}
