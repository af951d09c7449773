/*
 * Exercises ServerActivity's report server through real sockets to port 8888 on HOST.
 * serverFromMenu starts Progress, taps its first button, fakes an active connected network of the
 * given type, picks the server menu item and builds ServerActivity from the intent that was
 * started. One test checks the screen without Wi-Fi. Another drives a whole session: passkey
 * check, two monthly pages, backup download, multipart restore and refusal of a different client,
 * then stops the server and checks that its thread ended. A third calls the passkey and month
 * parsers directly.
 */
package com.au.ralvitra;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Job 8: the report server on port 8888, asked from this machine only. */
public class ServerActivityTest extends ReportTestBase {
  /**
   * The server.host system property can override the address; loopback is the default.
   */
  static final String HOST = System.getProperty("server.host", "127.0.0.1");

  static String request(String request) throws IOException {
    // One connection per request: readAllBytes returns only at end of stream, so each reply is
    // complete only once the server closes the socket.
    try (Socket socket = new Socket(HOST, 8888)) {
      socket.getOutputStream().write(request.getBytes(ISO_8859_1));
      return new String(socket.getInputStream().readAllBytes(), ISO_8859_1);
    }
  }

  static ActivityController<ServerActivity> serverFromMenu(int network) {
    Progress p = progress();
    p.findViewById(R.id.button1).performClick();
    // The shadow reports this network as the active, connected one; its type decides whether the
    // Wi-Fi path is taken.
    shadowOf(p.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, network, 0, true, NetworkInfo.State.CONNECTED));
    menu(p, R.id.server);
    // getNextStartedActivity returns the intent the server menu item launched.
    return Robolectric.buildActivity(ServerActivity.class, shadowOf(p).getNextStartedActivity()).setup();
  }

  @Test
  public void withoutWifiTheScreenSaysAWirelessNetworkIsNeeded() {
    ServerActivity s = serverFromMenu(ConnectivityManager.TYPE_MOBILE).get();
    assertEquals(s.getString(R.string.no_wireless) + s.getString(R.string.wireless_network_required),
        text(s, R.id.please_visit) + text(s, R.id.note));
    assertEquals(null, s.serverThread);
  }

  @Test
  public void servesReportsBackupAndRestoreToTheFirstClientWithThePasskey() throws Exception {
    recordDays();
    ActivityController<ServerActivity> c = serverFromMenu(ConnectivityManager.TYPE_WIFI);
    ServerActivity s = c.get();
    Thread server = s.serverThread;
    try {
      // The server socket is set on the server thread, so no request is sent until it exists.
      waitFor(() -> s.serverSocket != null);
      String key = ReflectionHelpers.getField(s, "passkey");
      // The passkey followed by one extra character must get 403, and the note must report the
      // invalid passkey.
      assertTrue(request("GET /" + key + "x HTTP/1.0\r\n").startsWith("HTTP/1.0 403"));
      waitFor(() -> text(s, R.id.note).equals("Connection attempt was made with invalid passkey"));

      String page = request("GET /" + key + " HTTP/1.0\r\n");
      // The current month's page must name the month, link to the previous month as ?1, show the
      // tag with a capital first letter, the 10:30 figure and a plus cell, and leave out the
      // previous month's Old entry.
      assertTrue(page, page.startsWith("HTTP/1.0 200") && page.contains(new SimpleDateFormat("MMMM yyyy").format(new Date()))
          && page.contains("href='?1'") && page.contains("N-Office work") && page.contains(">10:30<")
          && page.contains("+</td>") && !page.contains("Old"));
      waitFor(() -> text(s, R.id.note).equals("Serving only to /" + HOST));
      // The same client needs no passkey from now on.
      String previous = request("GET /?1 HTTP/1.0\r\n");
      // Offset 1 shows only the Old entry with 09:45, links both ways with ?2 and ?0, and contains
      // no 1970 date.
      assertTrue(previous, previous.contains(">Old<") && previous.contains(">09:45<") && previous.contains("href='?2'")
          && previous.contains("href='?0'") && !previous.contains("Office") && !previous.contains("1970"));

      String backup = request("GET /backup HTTP/1.0\r\n");
      // The gzip body starts after the blank line that ends the headers. ISO-8859-1 maps every
      // byte to one char and back, so encoding the string again recovers the compressed bytes.
      String gz = backup.substring(backup.indexOf("\r\n\r\n") + 4);
      assertTrue(backup.contains("filename=backup_")
          && new GZIPInputStream(new ByteArrayInputStream(gz.getBytes(ISO_8859_1))).readAllBytes().length > 0);

      // The entry is recorded after the backup was taken, so the restore is checked against a
      // database that differs from the backup.
      record("Later", at(0, 3, 9), 10);
      // The form field name is cut from the first page: it starts 18 characters after the match,
      // the length of type='file' name=', and ends at the last quote before '>'.
      String token = page.substring(page.indexOf("type='file' name='") + 18, page.lastIndexOf("'>"));
      String body = "--FormBoundary7MA4YWxkTrZu0gW\r\nContent-Disposition: form-data; name=\"" + token
          + "\"; filename=\"b.bin.gz\"\r\n\r\n" + gz + "\r\n--FormBoundary7MA4YWxkTrZu0gW--\r\n";
      // Content-Length is body.length(), which equals the byte count because ISO-8859-1 writes
      // each char as one byte.
      String restored = request("POST /restore HTTP/1.0\r\nContent-Type: multipart/form-data; "
          + "boundary=FormBoundary7MA4YWxkTrZu0gW\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
      assertTrue(restored, restored.contains("Content restored"));
      assertEquals(BackupTest.RECORDED, BackupTest.total());
      waitFor(() -> text(s, R.id.note).equals("Backup applied"));
      // Once another client is served (only its address is set here), this one is refused, passkey or not.
      Object first = ReflectionHelpers.getField(server, "allowedClient");
      // Replacing the server thread's allowedClient with another loopback address makes this
      // machine count as a different client.
      ReflectionHelpers.setField(server, "allowedClient", java.net.InetAddress.getByAddress("other", new byte[] {127, 0, 0, 2}));
      assertTrue(request("GET /" + key + " HTTP/1.0\r\n").startsWith("HTTP/1.0 403"));
      // The note must start with the previously allowed client followed by the rejected text.
      waitFor(() -> text(s, R.id.note).startsWith(first + s.getString(R.string.rejected)));
    } finally {
      // Pausing, stopping and destroying the activity must end the server thread; join waits up to
      // five seconds before the liveness check below.
      c.pause().stop().destroy();
      server.join(5000);
    }
    assertFalse(server.isAlive());
  }

  @Test
  public void passkeyMustBeTheWholePathAndTheMonthFollowsTheMark() {
    ServerActivity s = Robolectric.buildActivity(ServerActivity.class).create().get();
    String key = ReflectionHelpers.getField(s, "passkey");
    assertTrue(s.isValidPasskey("GET /" + key + " HTTP/1.1"));
    // The passkey must be the whole path: a trailing character or a leading ? makes it invalid.
    assertFalse(s.isValidPasskey("GET /" + key + "0 HTTP/1.1") || s.isValidPasskey("GET /?" + key + " HTTP/1.1"));
    // parseMonth reads the number after ?, with or without a trailing protocol; a non-number, a
    // path without ? and null are summed and must total 0.
    assertEquals(5, s.parseMonth("GET /?5 HTTP/1.1"));
    assertEquals(12, s.parseMonth("GET /?12"));
    assertEquals(0, s.parseMonth("GET /?abc HTTP/1.1") + s.parseMonth("GET / HTTP/1.1") + s.parseMonth(null));
  }
}
