/*
 * Tests the support tab. After sign-in it shows sober and aftercare day counts, a dotted divider
 * sized to the screen, and the backend's contacts in their order. Each row shows only the call,
 * text and mail buttons its data allows. A tap sends out a call intent, or a wrapped sms-view or
 * send-mail intent. The second test reverses the contacts' order in the backend, clears the
 * current user and relaunches. It then checks that the counts still show and the rows follow the
 * new order. The helpers read row text and capture the intent each tap sends.
 */
package com.solvitra.soberlivingsync.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvitra.soberlivingsync.AppHelper;
import com.solvitra.soberlivingsync.AppTestBase;
import com.solvitra.soberlivingsync.MainActivity;
import com.solvitra.soberlivingsync.R;

import org.junit.Test;

import stub.backend.Data;

public class SupportTabTest extends AppTestBase {

    @Test
    public void theSupportTabShowsTheCountsTheDividerAndContactsWhoseButtonsReachThem() {
        MainActivity main = signIn();
        main.findViewById(R.id.tab_support).performClick();
        // Steps once before any of the tab's views are read.
        host.step();

        assertEquals("200", text(main, R.id.soberDaysView));
        assertEquals("21", text(main, R.id.aftercareDaysView));
        // 320 px screen, 16 px dots: 20 fit, 19 drawn
        assertEquals(304, main.findViewById(R.id.dividingLine).getLayoutParams().width);
        // Request code 400 is the call-phone request, and the permission ends up granted, so
        // ACTION_CALL can go out directly.
        assertEquals(400, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.CALL_PHONE));

        ListView list = main.findViewById(R.id.supportListView);
        // Each row reads as name then title, in the backend's contact order.
        assertEquals("Maria Lopez Sponsor David Chen Counselor Linda Park Family", rows(list));
        // Row 1 has no phone, so call and text are hidden while mail shows.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.phoneBtn).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.smsBtn).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.mailBtn).getVisibility());
        // Row 2 can be texted but has no mail button.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.smsBtn).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.mailBtn).getVisibility());

        Intent call = tap(list, 0, R.id.phoneBtn);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:602-555-0141", call.getDataString());
        // Text and mail come wrapped, with the intent itself carried under EXTRA_INTENT of the one
        // sent out.
        Intent sms = tap(list, 2, R.id.smsBtn).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:602-555-0178", sms.getDataString());
        Intent mail = tap(list, 1, R.id.mailBtn).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"d.chen@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void rowsFollowTheContactsOrderAndAfterARestartTheCountsComeFromPreferences() {
        synchronized (backend.data) {
            // With seed orders 1, 2 and 3, 4 minus the order maps 1 to 3, 2 to 2 and 3 to 1, which
            // reverses the list.
            for (Data.Contact c : backend.data.contacts) c.order = 4 - c.order;
        }
        signIn();
        AppHelper.setCurrentUser(null);
        // The launch starts with no user in memory, yet the counts must match the first test's.
        MainActivity main = (MainActivity) host.launch();
        main.findViewById(R.id.tab_support).performClick();
        host.step();

        assertEquals("200", text(main, R.id.soberDaysView));
        assertEquals("21", text(main, R.id.aftercareDaysView));
        ListView list = main.findViewById(R.id.supportListView);
        assertEquals("Linda Park Family David Chen Counselor Maria Lopez Sponsor", rows(list));
        // After the reversal, row 0 is the contact that row 2 texted in the first test.
        assertEquals("tel:602-555-0178", tap(list, 0, R.id.phoneBtn).getDataString());
        Intent mail = tap(list, 2, R.id.mailBtn).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"maria.lopez@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /**
     * Clicks a row's button, steps once, and returns the newest intent in host.outside. Rows are
     * taken by child index, so only rows laid out as children can be tapped.
     */
    private Intent tap(ListView list, int row, int button) {
        list.getChildAt(row).findViewById(button).performClick();
        host.step();
        return host.outside.get(host.outside.size() - 1);
    }

    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are joined as name, space, title, with single spaces between rows and no
            // leading space.
            s.append(s.length() == 0 ? "" : " ").append(text(list.getChildAt(i), R.id.sponsorName)).append(' ').append(text(list.getChildAt(i), R.id.sponsorTitle));
        }
        return s.toString();
    }

    private static String text(Object parent, int id) {
        // Accepts either a view or the activity, since MainActivity is not a View. Any other type
        // fails the cast.
        return ((TextView) (parent instanceof View ? ((View) parent).findViewById(id) : ((MainActivity) parent).findViewById(id))).getText().toString();
    }
}
