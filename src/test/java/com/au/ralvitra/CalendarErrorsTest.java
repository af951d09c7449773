/*
 * Checks how the calendar screen reports failures: missing Play services, no network, a server
 * conflict, and a token that needs the user's consent first. Each case syncs through the
 * CalendarTestBase helpers and reads the note or the started intent. The consent case then shows
 * that a RESULT_OK return runs the sync again.
 */
package com.au.ralvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.au.ralvitra.db.Timeline;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.calendar.CalendarScopes;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CalendarErrorsTest extends CalendarTestBase {
  @Test
  public void withoutPlayServicesTheNoteSaysSoAndTheResolutionDialogShows() {
    // Neither signedIn nor installPlayServices is called, so Play services are absent.
    GoogleCalendarActivity a = open(null);
    assertEquals(a.getString(R.string.google_calendar_no_services), sync(a));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Google Play services", shadowOf(dialog).getTitle().toString());
  }

  @Test
  public void withoutNetworkTheNoteSaysSo() {
    signedIn();
    // A null active network makes the connectivity check fail before any calendar call.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    GoogleCalendarActivity a = open(null);
    assertEquals(a.getString(R.string.need_internet_for_Google_drive), sync(a));
  }

  @Test
  public void serverErrorShowsErrorAndTheMessage() throws Exception {
    signedIn();
    new Timeline(app).addTime("Design", at(0, 9), HOUR);
    // Its event was moved in the calendar out of the range, so the sync inserts the same id again.
    client().events().insert("primary", event(CalendarSyncTest.DESIGN, "Design", at(-30, 9), at(-30, 10))).execute();
    String note = sync(open(null));
    // The note is the assertion message, so a failing run shows the whole text; it must begin with
    // Error and the 409 status line and hold the server's message.
    assertTrue(note, note.startsWith("Error:\n409 Conflict") && note.contains("The requested identifier already exists."));
  }

  @Test
  public void authorizationErrorStartsItsIntentAndOkSyncsAgain() throws Exception {
    signedIn();
    new Timeline(app).addTime("Design", at(0, 9), HOUR);
    GoogleCalendarActivity a = open(null);
    Intent consent = new Intent("com.google.android.gms.auth.CONSENT");
    // Play services refuse the first token until the user allows the app on their screen.
    a.credential = new GoogleAccountCredential(app, "oauth2:" + CalendarScopes.CALENDAR) {
      // A flag per credential object, so only the first getToken call throws and every later call
      // fetches a real token.
      boolean asked;

      @Override
      public String getToken() throws IOException, GoogleAuthException {
        if (!asked) {
          asked = true;
          // The exception carries the consent intent, which the activity must start for a result
          // with code 1001.
          throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        return super.getToken();
      }
    }.setSelectedAccountName(ACCOUNT);

    sync(a);
    ShadowActivity.IntentForResult auth = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(1001, auth.requestCode);
    assertEquals(consent.getAction(), auth.intent.getAction());
    // Nothing is inserted while consent is still pending.
    assertTrue(calendar().isEmpty());
    // RESULT_OK from the consent screen makes the activity sync again, and this time getToken
    // succeeds.
    shadowOf(a).receiveResult(auth.intent, Activity.RESULT_OK, null);
    settle();
    assertEquals("0 old entries found, 1 added, 0 removed", note(a));
    assertEquals(1, calendar().size());
  }
}
