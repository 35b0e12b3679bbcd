package com.mivorio.dev519044.app753594;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void works() {
        assertEquals("Mivorio Audio", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        AppCompatActivity a = Robolectric.setupActivity(AppCompatActivity.class);
        new AlertDialog.Builder(a).setMessage("x").create().show();
    }
}
