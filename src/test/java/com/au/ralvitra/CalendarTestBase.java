/*
 * Shared setup for the calendar tests. Each test starts its own calendar server, publishes its URL
 * in the calendar.root_url system property, and routes AsyncTasks to a paused executor, so
 * background work runs only inside settle. The helpers build times relative to four days ago, open
 * GoogleCalendarActivity, press proceed and read the note. They also list the server's events
 * through a client built on the same URL.
 */
package com.au.ralvitra;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.calendar.CalendarServer;

/** Calendar tests share a Calendar stand-in server, background tasks run on demand, and days counted from 4 days ago. */
abstract class CalendarTestBase {
  static final String ACCOUNT = "ann@example.com";
  static final long HOUR = 3600000L;
  /**
   * Tasks queued here run only when runAll is called, so a test can assert between steps.
   */
  final PausedExecutorService background = new PausedExecutorService();
  Application app;
  CalendarServer server;

  @Before
  public void startServer() throws Exception {
    app = RuntimeEnvironment.getApplication();
    server = CalendarServer.start();
    // The property is cleared again in stopServer, so no later test sees this server's URL.
    System.setProperty("calendar.root_url", server.rootUrl());
    ShadowPausedAsyncTask.overrideExecutor(background);
  }

  @After
  public void stopServer() {
    System.clearProperty("calendar.root_url");
    server.stop();
    // shutdownNow drops any tasks still queued when the test ends.
    background.shutdownNow();
  }

  /** The given hour of the day that is `day` days after 4 days ago. */
  static long at(int day, int hour) {
    Calendar c = Calendar.getInstance();
    // Worked example: at(0, 9) is 09:00 four days ago, at(4, 9) is 09:00 today, and at(-7, 9) is
    // 09:00 eleven days ago.
    c.add(Calendar.DAY_OF_YEAR, day - 4);
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    // Minutes, seconds and milliseconds are zeroed, so two calls for the same day and hour return
    // equal values.
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  void installPlayServices() {
    PackageInfo gms = new PackageInfo();
    gms.packageName = "com.google.android.gms";
    gms.applicationInfo = new ApplicationInfo();
    gms.applicationInfo.packageName = gms.packageName;
    shadowOf(app.getPackageManager()).installPackage(gms);
    // An account of type com.google is added on the device alongside the Play services package.
    shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
  }

  /** Play services, the account on the device, the accounts permission and the account chosen earlier. */
  void signedIn() {
    installPlayServices();
    shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    // The same key the picker test expects to be saved once an account is chosen.
    app.getSharedPreferences("GoogleCalendarActivity", Context.MODE_PRIVATE).edit().putString("accountName", ACCOUNT).commit();
  }

  GoogleCalendarActivity open(Intent intent) {
    GoogleCalendarActivity a = Robolectric.buildActivity(GoogleCalendarActivity.class, intent).setup().get();
    settle();
    return a;
  }

  /** Runs the main looper and the queued background tasks until nothing is left (bounded). */
  void settle() {
    // At most 10 rounds; if tasks keep queuing new work, settle stops after the tenth round
    // without failing.
    for (int i = 0; i < 10; i++) {
      shadowOf(getMainLooper()).idle();
      // runAll returns how many tasks it ran, so 0 after an idle looper means nothing is left.
      if (background.runAll() == 0) {
        return;
      }
    }
  }

  String sync(GoogleCalendarActivity a) {
    a.findViewById(R.id.proceed).performClick();
    settle();
    return note(a);
  }

  static String note(GoogleCalendarActivity a) {
    return ((TextView) a.findViewById(R.id.note)).getText().toString();
  }

  com.google.api.services.calendar.Calendar client() {
    // A fixed bearer header is sent, and the client talks to this test's server URL.
    return new com.google.api.services.calendar.Calendar.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
        r -> r.getHeaders().setAuthorization("Bearer test")).setRootUrl(server.rootUrl()).setApplicationName("test").build();
  }

  static Event event(String id, String summary, long start, long end) {
    return new Event().setId(id).setSummary(summary).setStart(new EventDateTime().setDateTime(new DateTime(start)))
        .setEnd(new EventDateTime().setDateTime(new DateTime(end)));
  }

  /** The calendar's events by id. */
  Map<String, Event> calendar() throws Exception {
    Map<String, Event> events = new HashMap<>();
    // Only the first page is read, up to 2500 events.
    for (Event e : client().events().list("primary").setMaxResults(2500).execute().getItems()) {
      // Keyed by event id; if two events shared an id, the later one in the list would win.
      events.put(e.getId(), e);
    }
    return events;
  }
}
