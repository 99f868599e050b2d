/*
 * Covers the sign-in screen. Good credentials store the user in memory and in preferences, then
 * open the main screen asking for the first location fetch. Wrong credentials show an error and
 * keep no user. The showDialog extra makes the screen open with a dialog saying the server signed
 * the account out.
 */
package com.solvitra.soberlivingsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends AppTestBase {

    @Test
    public void signingInKeepsTheUserAndOpensTheMainScreenWithTheFirstFetch() {
        LoginActivity login = (LoginActivity) host.launch(new Intent(app, LoginActivity.class));
        // type, from the base class, enters the e-mail and password on the login screen.
        type(login, "sam@example.com", "sober123");
        host.await("the main screen", () -> host.top() instanceof MainActivity);

        // The main screen is started with fetchLocations set, which is what triggers the first
        // location fetch.
        assertTrue(host.top().getIntent().getBooleanExtra("fetchLocations", false));
        assertEquals(7, AppHelper.getCurrentUser().getId());
        // The token saved for later launches is the same one the in-memory user holds.
        assertEquals(AppHelper.getCurrentUser().getAuth_token(), preferences().getString("auth_token", ""));
        assertEquals(7, preferences().getInt("client_id", 0));
        assertEquals("Sam", preferences().getString("first_name", ""));
        assertEquals(90, preferences().getInt("program_length", 0));
        // The program start is saved as a timestamp at midnight, ending in "T00:00:00.000".
        assertTrue(preferences().getString("program_start", "").endsWith("T00:00:00.000"));
    }

    @Test
    public void wrongCredentialsSaySoAndKeepNoUser() {
        LoginActivity login = (LoginActivity) host.launch(new Intent(app, LoginActivity.class));
        type(login, "sam@example.com", "wrong");
        TextView error = login.findViewById(R.id.loginError);
        // The error view starts hidden and becomes visible only once the rejected answer comes
        // back.
        host.await("the error", () -> error.getVisibility() == View.VISIBLE);

        assertEquals("Wrong e-mail or password", error.getText().toString());
        assertNull(AppHelper.getCurrentUser());
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void theShowDialogExtraSaysTheServerSignedTheAccountOut() {
        // No sign-in happens here. The dialog comes from the extra alone.
        host.launch(new Intent(app, LoginActivity.class).putExtra("showDialog", true));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("signed out by the server"));
    }
}
