/*
 * Takes the calendar screen through choosing an account when Play services are present but no
 * account has been chosen. The first sync asks for GET_ACCOUNTS and only then starts the account
 * picker. A cancelled pick leaves the calendar empty, while a picked account is saved and synced
 * at once.
 */
package com.au.ralvitra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.au.ralvitra.db.Timeline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CalendarAccountTest extends CalendarTestBase {
  @Test
  public void accountNeedsThePermissionThenThePickerWhoseChoiceIsSavedAndSynced() throws Exception {
    installPlayServices();
    SharedPreferences prefs = app.getSharedPreferences("GoogleCalendarActivity", 0);
    new Timeline(app).addTime("Design", at(0, 9), HOUR);
    GoogleCalendarActivity a = open(null);
    String selecting = a.getString(R.string.google_calendar_selecting_account);

    assertEquals(selecting, sync(a));
    ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    // 1003 is the permission request code; the picker uses 1000.
    assertEquals(1003, asked.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.GET_ACCOUNTS}, asked.requestedPermissions);

    shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    // The permission is granted on the shadow application before the callback runs, so any check
    // the activity makes there passes.
    a.onRequestPermissionsResult(1003, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(1000, picker.requestCode);
    shadowOf(a).receiveResult(picker.intent, Activity.RESULT_CANCELED, null); // cancelled: stops
    settle();
    // After the cancel the note still shows the selecting message and no event was written.
    assertEquals(selecting, note(a));
    assertTrue(calendar().isEmpty());

    // With the permission now held, the next sync is checked for the picker request alone.
    assertEquals(selecting, sync(a));
    picker = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(1000, picker.requestCode);
    shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
    settle();
    assertEquals(ACCOUNT, prefs.getString("accountName", null));
    assertEquals("0 old entries found, 1 added, 0 removed", note(a));
    assertEquals(1, calendar().size());
  }
}
