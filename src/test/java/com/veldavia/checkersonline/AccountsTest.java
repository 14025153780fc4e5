package com.veldavia.checkersonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AccountsTest extends AppTestBase {
    /**
     * Looked up on each call because launch builds a new activity.
     */
    private Menu menu() {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void loginShowsTheNameSwapsEnterForLogoutAndIsRememberedForTheNextStart() throws Exception {
        peer().account("ann", "secret");
        launch();
        enter("", "");
        // After blank fields are submitted, the Enter button must still be enabled.
        assertTrue(activity.findViewById(R.id.enter_button).isEnabled());

        enter("ann", "wrong");
        waitUntil(() -> text(R.id.enter_error).equals("Wrong login or password"));
        assertFalse(activity.user.isAuth());

        enter("ann", "secret");
        waitUntil(() -> text(R.id.user_name).equals("ann"));
        assertFalse(menu().findItem(R.id.nav_enter).isVisible());
        assertTrue(menu().findItem(R.id.nav_logout).isVisible());
        int id = activity.user.getId();

        // Destroying the activity and launching again with the same shared preferences checks that
        // the login survives a restart: the same account id returns without the password being
        // entered again.
        controller.pause().stop().destroy();
        launch();
        waitUntil(() -> text(R.id.user_name).equals("ann"));
        assertEquals(id, activity.user.getId());
    }

    @Test
    public void registrationChecksTheNameRefusesATakenOneAndLogsInANewOne() throws Exception {
        peer().account("bob", "pw");
        launch();
        navigate(R.id.nav_enter);
        click(R.id.registration_text);
        ((EditText) activity.findViewById(R.id.reg_password_value)).setText("pw2");
        ((EditText) activity.findViewById(R.id.reg_email_value)).setText("x@example.org");
        EditText login = activity.findViewById(R.id.reg_login_value);
        // This name is seventeen characters, over the 15 limit. This check and the space check are
        // asserted right after the click, unlike the taken-name reply below, which has to be
        // awaited.
        login.setText("a_name_of_sixteen");
        click(R.id.registration_button);
        assertEquals("The name must be at most 15 characters", text(R.id.registration_error));
        login.setText("two words");
        click(R.id.registration_button);
        assertEquals("The name must not contain spaces", text(R.id.registration_error));
        assertTrue(activity.findViewById(R.id.registration_button).isEnabled());

        login.setText("bob");
        click(R.id.registration_button);
        waitUntil(() -> text(R.id.registration_error).equals("This name is taken"));

        login.setText("carol");
        click(R.id.registration_button);
        waitUntil(() -> text(R.id.user_name).equals("carol"));
        assertTrue(activity.user.isAuth());
    }

    @Test
    public void logoutReturnsToAGuestAndDeleteAccountRemovesTheAccount() throws Exception {
        peer().account("dan", "pw");
        launch();
        enter("dan", "pw");
        waitUntil(() -> activity.user.isAuth());
        int accountId = activity.user.getId();

        navigate(R.id.nav_logout);
        // The wait relies on guest ids being above 1000000000 to know that logout has finished.
        waitUntil(() -> activity.user.getId() > 1000000000);
        assertEquals("Guest", text(R.id.user_name));
        assertTrue(menu().findItem(R.id.nav_enter).isVisible());
        assertFalse(menu().findItem(R.id.nav_logout).isVisible());
        assertNotEquals(accountId, activity.user.getId());

        navigate(R.id.nav_settings);
        assertEquals(View.GONE, activity.findViewById(R.id.delete_acc_link).getVisibility());
        activity.onBackPressed();
        idleFor(100);
        enter("dan", "pw");
        waitUntil(() -> activity.user.isAuth());
        navigate(R.id.nav_settings);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete_acc_link).getVisibility());
        click(R.id.delete_acc_link);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> activity.user.getId() > 1000000000);
        assertFalse(activity.user.isAuth());

        // A fresh protocol client confirms the deletion on the server side: logging in with the
        // old password hash must now be refused.
        Peer check = peer();
        check.send("enter&dan&" + Utils.md5("pw"));
        check.next("login_error");
    }
}
