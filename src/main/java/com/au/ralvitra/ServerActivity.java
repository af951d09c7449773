/*
 * Runs a small HTTP/1.0 server on port 8888 while the activity is in the foreground on wifi,
 * answering with monthly report pages built from the Timeline, a gzip backup download, or a
 * multipart upload that restores the database. onResume starts a ServerThread and onPause closes
 * the socket and stops it, both synchronizing on the activity so that creating and closing the
 * socket never interleave. Access starts with a passkey in the request path. The first client to
 * send it becomes the only address served until the next resume, and the others get a 403.
 */
package com.au.ralvitra;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.au.ralvitra.db.TaskDatabase;
import com.au.ralvitra.db.Timeline;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Respond to server requests
 *
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class ServerActivity extends Activity {

  /** Private token for backups etc */
  private static String token = "a56F8237d7";

  /** Make a token for backup/restore */
  public static String getToken() {
     // The field starts non-null, so a new value is made here only after onResume has cleared it.
     // The result is "f" followed by two base-36 UUID halves and the current milliseconds.
     if (token == null) {
        UUID uuid = UUID.randomUUID();
        token = 'f' + Long.toString(uuid.getMostSignificantBits(),36) +
                      Long.toString(uuid.getLeastSignificantBits(),36) +
                      Long.toString(System.currentTimeMillis());
     }
     return token;
  }

  /** True if new restore request received */
  private boolean isRestoreRequest(String request) {
      // Because onResume clears the token, restore requests are only honored after getToken has
      // been called since the last resume.
      return token != null && request != null && request.contains("restore");
  }

  /** Parse the number of months back from the request line, like
   * GET /?5
   * zero if absent or not a number (means the current month), 5 means five months ago
   *
   * */
  public int parseMonth(String request) {
      int monthsBack = 0;

      if (request != null) {
          // For "GET /?5 HTTP/1.1", mark is 5 and the space found after it is at 7, so the line is
          // cut to "GET /?5" and the text after '?' parses to 5. For "?x", parsing fails and the
          // default 0 stays.
          int mark = request.indexOf('?');
          if (mark >= 0) {
              int end = request.indexOf(' ', mark);
              if (end > 0)
                 request = request.substring(0,end).trim();
              try {
                 monthsBack = Integer.parseInt(request.substring(mark+1).trim());
                 Log.i("overtime.SRV", "Month "+monthsBack);
              }
              catch(NumberFormatException e) {
                 Log.e("overtime.SRV", "Not a number passes ["+request+"]");
              }
          }
      }
      return monthsBack;
   }
   /** The timeline the reports are made from */
   protected Timeline timeline;

   /** Set working status note */
   public void setNote(final CharSequence text) {
      // setNote is called from the server thread, and views may only be changed on the UI thread,
      // so the update is posted there.
      runOnUiThread(new Runnable() {
         public void run() {
           TextView tv = (TextView)findViewById(R.id.note);
           tv.setText(text);
         }
       });
   }

   /** Returns newline separated list of addresses */
   protected String getAddressList() {
     String ip = "";
     try {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
          NetworkInterface network = interfaces.nextElement();

          Enumeration<InetAddress> enumIpAddr = network.getInetAddresses();
              while (enumIpAddr.hasMoreElements()) {
                 InetAddress inetAddress = enumIpAddr.nextElement();
                 // Only site-local addresses are listed, and each becomes a line of the form
                 // host:8888/passkey, which is the URL a client needs for its first request.
                 if (inetAddress.isSiteLocalAddress()) {
                     String ipa = inetAddress.getHostAddress();
                     if (ipa != null && ipa.trim().length()>0) {
                        ip += ipa + ":8888/" + passkey + "\n";
                     }
                 }
             }
        }
     } catch (SocketException ex) {
        Log.e("overtime.SRV", "Failed to get IP address");
     }
     return ip;
   }

   /** Random string to protect from attacks */
   private String passkey = UUID.randomUUID().toString();

   /** Check passkey in the request */
   public boolean isValidPasskey(String request) {
      // The passkey must be a whole path segment right after '/' and followed by a space. "GET
      // /abc HTTP/1.1" passes for passkey abc, while "GET /abc?2 HTTP/1.1" or "GET /xabc HTTP/1.1"
      // do not.
      if (request != null && request.contains(passkey)) {
        int where = request.indexOf(passkey);
        if (where > 0 && request.charAt(where-1) == '/' && request.startsWith(" ", where + passkey.length()))
           return true;
      }
      return false;
   }

   /** Check that wifi is connected */
   boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // Only an active network of type TYPE_WIFI counts, so mobile data leaves the server off.
        return networkInfo != null && networkInfo.isConnectedOrConnecting() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI ;
    }

    /** Check that a backup was requested */
    public boolean isBackupRequest(String request) {
       // This is tested before the restore check in run, so a request line containing both words
       // is served as a backup.
       return request != null && request.contains("backup");
    }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     setContentView(R.layout.server_activity);

     timeline = new Timeline(this);

     // the running entry, as passed by the caller
     Intent intent = getIntent();
     // The running entry and its start time come from the launching intent, and "since" defaults
     // to 0 when absent.
     timeline.setActiveTag(intent.getStringExtra("active"));
     timeline.setSince(intent.getLongExtra("since", 0));
     // This replaces the field's initial UUID with a shorter base-36 key, before getAddressList
     // builds the visible URLs from it.
     passkey = Long.toString(Math.abs(UUID.randomUUID().getLeastSignificantBits()), 36);
     Log.i("overtime.SRV", "Running on IP " + getAddressList());
   }

   @Override
   protected synchronized void onPause() {
        // Closing the socket makes a blocked accept() throw, which ends run's loop through its
        // outer catch. Clearing running covers a thread that has not yet reached the point where
        // it creates the socket.
        if (serverSocket != null)
          try {serverSocket.close();} catch (IOException ie) {Log.i("overtime.SRV", "Server stopped " + ie.getMessage());}
        if (serverThread != null) {
            Log.i("overtime.SRV", "Server stopped");
            serverThread.running = false;
            serverThread = null;
        }
        super.onPause();
   }

   @Override
    protected void onResume() {
        super.onResume();  // Always call the superclass method first
        TextView tv = (TextView)findViewById(R.id.host);
        // Without wifi no thread is started, and the host line is emptied in place of a URL.
        if (!isWifiConnected()) {
           tv.setText(null);
           ((TextView)findViewById(R.id.please_visit)).setText(R.string.no_wireless);
           ((TextView)findViewById(R.id.note)).setText(R.string.wireless_network_required);
        }
        else {
          // Clearing the token makes each resume require a fresh one from getToken before a
          // restore is accepted.
          token = null;       // reset the token, getToken() makes a new one
          try {
             // Each resume gets a new thread, so allowedClient starts empty again and a new client
             // can claim the server with the passkey.
             serverThread = new ServerThread();
             serverThread.start();
             Log.i("overtime.SRV", "Server started");
             tv.setText(getAddressList());
          }
          catch(Exception e) {
              Log.e("overtime.SRV", "Cannot start the server", e);
          }
        }
   }

   /** Server socket */
   protected ServerSocket serverSocket;

   /** Server socket thread */
   protected ServerThread serverThread;

   /** Thread running the server socket */
   private class ServerThread extends Thread {

       /**
        * Written by onPause on the UI thread and read by the loop in run, and checked once under
        * the activity lock before the socket is created.
        */
       boolean running = true;

       /** Address of the only client allowed to connect */
       InetAddress allowedClient;

       /**
        * Receive an uploaded backup and restore from it
        * @param os output stream
        */
      private void serveRestore(InputStream is, OutputStream os, String request)  throws IOException {
         // The 200 header is sent before the upload is read, so any later failure is reported as
         // text inside the page, not as an HTTP status.
         PrintStream ps = new PrintStream(os);

          ps.print("HTTP/1.0 200 \r\n");
          ps.print("Content-Type: text/html; charset=utf-8 \r\n");
          ps.print("\r\n");

          ps.println("<html><body><pre>");

          // skip up until multipart separator
          readUntilBoundary("boundary=".getBytes(), is, null);

          // After "boundary=" in the headers, bytes up to the first whitespace form the multipart
          // boundary value. An early end of stream throws EOFException.
          ByteArrayOutputStream boundaryBytes = new ByteArrayOutputStream(100);
          while(true) {
             int  b = is.read();
             if (b == -1)
                throw new EOFException();
             if (Character.isWhitespace(b))
               break;
             boundaryBytes.write(b);
          }

          byte [] boundary = boundaryBytes.toByteArray();

          // skip up until multipart separator
          Log.i("overtime.SRV", "Boundary ["+new String(boundary)+"]");

          // Skips to the first delimiter. Then the token must appear later in the stream, and the
          // blank line that follows ends that part's headers, so the file body starts right after
          // it.
          readUntilBoundary(boundary, is, null);

          // skip up until the token
          readUntilBoundary(token.getBytes(), is, null);

          // skip until the end of the header
          readUntilBoundary(new byte[]{'\r','\n','\r','\n'}, is, null);

          File saveToFile = new File(getFilesDir(), "download.tmp");
          FileOutputStream fos = new FileOutputStream(saveToFile);

          BufferedOutputStream bos = new BufferedOutputStream(fos, 1000 * 10);

          try {
             // Every byte is copied up to and including the closing boundary, so the file ends
             // with CRLF, "--" and the boundary, which is why 4 extra bytes are removed below.
             readUntilBoundary(boundary, is, bos);
          } finally {
             bos.close();
          }

          // Without this check the truncate length below could be negative.
          if (saveToFile.length() < boundary.length + 4) {
             Log.e("overtime.SRV", "File length less than the boundary");
             throw new IOException();
          }

          // Append mode opens the file without emptying it, which a plain FileOutputStream would
          // do. For 5000 bytes written and a 40-byte boundary, the file is cut to 5000 - 40 - 4 =
          // 4956.
          FileOutputStream appending = new FileOutputStream(saveToFile, true);
          FileChannel f = appending.getChannel();
          f.truncate(saveToFile.length() - boundary.length - 4);
          f.close();

          ps.print("\r\n"+"Processing the backup, please do not close ..\r\n");
          setNote("Restoring backup, do not close ..");
          ps.flush();
          Log.i("overtime.SRV", "Downloaded file size "+saveToFile.length() +" after truncation");
          ps.print("\r\n"+"File uploaded size "+saveToFile.length());
          setNote("File size "+saveToFile.length());
          ps.flush();

          try {
            // Decompressing the whole file before restoring checks that the archive reads to the
            // end. A corrupt gzip throws into the catch below, so restoreBackup is not reached.
            byte [] buffer = new byte[(int)saveToFile.length()/5];
            try (InputStream fs = new FileInputStream(saveToFile); GZIPInputStream bs = new GZIPInputStream(fs)) {
               while (bs.read(buffer) > 0) { }
            }
            Log.i("overtime.SRV", "Reading passes");

            ps.print("\r\n"+"The contents of this backup appear consistent, proceeding ...\r\n");
            ps.flush();
            setNote("Restoring from the backup, file verfied, proceeding ..");
            Log.i("overtime.SRV", "\r\n"+"Restoring data from the backup ...\r\n");
            ps.flush();
            new TaskDatabase(ServerActivity.this).restoreBackup(saveToFile);
            Log.i("overtime.SRV", "Done restore");
            ps.print("\r\n"+"Content restored\r\n");
            setNote("Backup applied");
            // The temporary file is deleted only after a successful restore. After a failure it
            // stays until the next upload overwrites it.
            saveToFile.delete();
            ps.print("<script>window.location = \'/\'</script>");
          } catch(Exception e) {
            // Any exception from checking or restoring is shown to the client, and the page is
            // still finished with a link back to the report.
            ps.print("\r\n" + "Archive broken " + e.getMessage() + "\r\n");
          }
          ps.print("\r\n</pre><p><a href='/'>Back to report</a></body></html>\r\n");
          ps.print("\r\n");
          ps.close();
      }


      /**
       * Serve the backup as a gzip download
       * @param os output stream
       */
      private void serveBackup(OutputStream os, String request)  throws IOException {
        // The download name carries a two-digit year, month, day, hour and minute, so backups
        // taken in different minutes get different names.
        SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd_HH.mm");
        PrintWriter pw = new PrintWriter(os, true);
        pw.print("HTTP/1.0 200 \r\n");
        pw.print("Content-Type: application/gzip \r\n");
        pw.print("Content-Disposition: attachment; filename=backup_"+sdf.format(new Date())+".bin.gz \r\n");
        pw.print("\r\n");
        // The headers are flushed before the backup goes through a separate buffered stream on the
        // same socket, so they reach the client first.
        pw.flush();
        Log.i("overtime.SRV", "Serving backup");
        new TaskDatabase(ServerActivity.this).writeBackup(new BufferedOutputStream(os, 1000 * 10));
        Log.i("overtime.SRV", "Backup served");
      }

      /**
       * Answer 403 and close the connection
       * @param os output stream
       */
      private void rejectConnection(Socket socket, OutputStream os)  throws IOException {
          // Called with the same os that run's try-with-resources closes after the continue, so
          // the stream is closed again after the socket.
          PrintWriter pw = new PrintWriter(os, true);
          pw.print("HTTP/1.0 403 \r\n");
          pw.print("Content-Type: text/html; charset=utf-8 \r\n");
          pw.print("\r\n");
          pw.flush();
          socket.close();
      }

      /** Skip until boundary in content stream */
      private void readUntilBoundary(byte[] boundary, InputStream is, OutputStream os) throws IOException {
          int i;
          // A sliding window as long as the boundary. Each byte read shifts in at the end, and the
          // search stops when the window equals the boundary. Any bytes copied to os include the
          // boundary itself.
          byte[] buf = new byte[boundary.length];
          int buflen = buf.length - 1;
          boolean found = false;

          while (!found) {
              // Shifting left by one drops the oldest byte. For boundary "\r\n", buflen is 1, so
              // only the previous byte is kept.
              System.arraycopy(buf, 1, buf, 0, buflen);
              i = is.read();
              if (i == -1)
                  throw new EOFException();
              buf[buflen] = (byte)i;
              if (os != null)
                 os.write(i);

              found = Arrays.equals(buf, boundary);
          }
      }

      /**
       * Serve the monthly report page
       * @param os output stream
       */
      private void serveReport(OutputStream os, String request) throws UnsupportedEncodingException {
        // The explicit UTF-8 writer matches the charset declared in the header for the exported
        // report text.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
        pw.print("HTTP/1.0 200 \r\n");
        pw.print("Content-Type: text/html; charset=utf-8 \r\n");
        pw.print("\r\n");
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
        Calendar cal = Calendar.getInstance();
        // timespan from 00:00 on the first day of the month some months ago to 00:00 on the first day of the next month
        int month = parseMonth(request);
        // Month 0 is the current month, and its navigation row only offers the previous month, ?1.
        if (month == 0) {
          String nav = String.format("<tr><td>%s</td><td bgcolor='#e6f1ff' colspan='2'> <a href='?1'>&lt;&lt;&lt;</a> Prev</td></tr>",
                                     sdf.format(cal.getTime()));
          timeline.exportMonth(pw, nav);
        }
        else {
          // The clock is set to midnight on day 1 before subtracting, so the range starts exactly
          // at the month's beginning. For month 2, begin is the first of the month two months
          // back, and end is one month later.
          cal.set(Calendar.HOUR_OF_DAY, 0);
          cal.set(Calendar.MINUTE, 0);
          cal.set(Calendar.SECOND, 0);
          cal.set(Calendar.MILLISECOND, 0);
          cal.set(Calendar.DAY_OF_MONTH, 1);
          cal.add(Calendar.MONTH, -month);
          long beginTS = cal.getTimeInMillis();
          String monthTitle = sdf.format(cal.getTime());
          cal.add(Calendar.MONTH, 1);
          long endTS = cal.getTimeInMillis();
          // Next goes one month toward the present and is kept at zero or above. ?0 parses to 0
          // and shows the current month.
          int next = month - 1;
          if (next < 0)
            next = 0;
          String nav = String.format("<tr><td>%s</td><td bgcolor='#e6f1ff'> <a href='?%d'>&lt;&lt;&lt;</a> Prev</td>" +
                                     "<td bgcolor='#e6f1ff' style='text-align:right'> <a href='?%d'>&gt;&gt;&gt;</a>Next</td></tr>",
                                     monthTitle, month + 1, next);
          timeline.exportRange(pw, beginTS, endTS, nav);
        }
        pw.print("\r\n");
        pw.close();
        Log.i("overtime.SRV", "Finished serving report");
      }


      public void run() {
           try {
               // Under onPause's lock: onPause either closes this socket or has already stopped the thread
               synchronized (ServerActivity.this) {
                  // Under onPause's lock, onPause either closes this socket or has already stopped
                  // the thread.
                  if (running)
                     serverSocket = new ServerSocket(8888);
               }
               while (running) {
                   // Only the first request line is read here, up to CRLF. Each connection is
                   // served in turn on this thread, so a slow client holds up the others.
                   Socket socket = serverSocket.accept();
                   InputStream socketInput = socket.getInputStream();
                   try {
                     try (InputStream is = new BufferedInputStream(socketInput, socket.getReceiveBufferSize())) {
                	  try (OutputStream os = socket.getOutputStream()) {
                         // get request line
                           ByteArrayOutputStream bb = new ByteArrayOutputStream();
                           // The copied bytes include the trailing CRLF, which trim() removes.
                           readUntilBoundary("\r\n".getBytes(), is, bb);
                           String request = new String(bb.toByteArray()).trim();

                           InetAddress cli = socket.getInetAddress();
                           // The first connection must carry the passkey. Once it is accepted,
                           // later requests from that address are served without it, for example
                           // "?1" links.
                           if (allowedClient == null && cli != null) {
                               Log.i("overtime.SRV", "Passkey "+request);
                               if (!isValidPasskey(request)) {
                                  setNote("Connection attempt was made with invalid passkey");
                                  rejectConnection(socket, os);
                                  continue;
                               }
                               allowedClient = cli;
                               setNote(getText(R.string.serving_only_to) + cli.toString());
                           }
                           else if (!allowedClient.equals(cli)) {
                             // Any other address is refused for the life of this thread, even with
                             // a valid passkey.
                             setNote(cli.toString() + getText(R.string.rejected)+"." + getText(R.string.serving_only_to)+allowedClient);
                             rejectConnection(socket, os);
                             continue;
                           }

                           Log.i("overtime.SRV", "Request: " + request + " ip " + socket.getInetAddress());
                           if (isBackupRequest(request))
                              serveBackup(os, request);
                           else if (isRestoreRequest(request)) {
                              // The upload is the only request read past its first line, so a
                              // 10-second read timeout stops a stalled upload. The resulting
                              // exception is caught below.
                              socket.setSoTimeout(10*1000);
                              serveRestore(is, os, request);
                           }
                           else
                              serveReport(os, request);
                           is.close();
                           socket.close();
                            Log.i("overtime.SRV", "Service ends, next loop");
                      }
                     }
                   }
                   catch (IOException ie) {
                       // Errors while serving one connection only close that socket, and the loop
                       // goes on accepting. Errors from accept end the thread through the outer
                       // catch.
                       Log.e("overtime.SRV", "Failed to deliver", ie);
                       // client might disconnect while serving
                       if (socket != null)
                          socket.close();
                   }
               }
           } catch (IOException ie) {
               Log.e("overtime.SRV", "Server stopped: " + ie.getMessage());
           }
       }
   }
}
