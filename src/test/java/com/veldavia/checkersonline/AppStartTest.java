/*
 * Starts the app with the server setting on port 1, where no server is started. It then checks the
 * first screen: the title, a seven-item drawer that shows Enter but not Logout, the guest name and
 * an offline status.
 */
package com.veldavia.checkersonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsWithToolbarDrawerAndGuestAndShowsOfflineWithoutServer() {
        AppTestBase.prefs().edit().putString("server", "ws://127.0.0.1:1").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Checkers Online", toolbar.getTitle().toString());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(7, menu.size());
        assertFalse(menu.findItem(R.id.nav_logout).isVisible());
        assertTrue(menu.findItem(R.id.nav_enter).isVisible());
        assertEquals("Guest", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        // Checked immediately after setup, with no waiting on the looper.
        assertEquals("offline", ((TextView) activity.findViewById(R.id.user_status)).getText().toString());
        // Torn down here because this class has no shared tearDown to do it.
        controller.pause().stop().destroy();
    }
}
