package com.draritro.ardiscatalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchesOfflineWithDisabledButtonsAndSearch() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getSupportActionBar().isShowing());
        for (int id : new int[]{R.id.ImageButton1, R.id.ImageButton2, R.id.ImageButton3,
                R.id.ImageButton4, R.id.ImageButton5}) {
            Button button = activity.findViewById(id);
            assertFalse(button.isEnabled());
            assertFalse(button.getText().toString().isEmpty());
        }
        assertEquals(activity.getString(R.string.needconnection), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.mSearchView);
        assertTrue(activity.mSearchView instanceof SearchView);
    }
}
