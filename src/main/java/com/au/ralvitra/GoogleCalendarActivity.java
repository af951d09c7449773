/*
 * Syncs the invoice rows of a report built by the base activity into the user's primary Google
 * Calendar. proceed() checks Google Play Services, then a chosen account, then the network. Each
 * failed check either shows a message or opens a dialog, permission request or account picker, and
 * their results come back through the permission callbacks or onActivityResult, which call
 * proceed() again. Once every check passes it starts a SyncTask, which lists the calendar's
 * "overtime" events in the report window, inserts missing rows and deletes events no row produced.
 * Progress and results go to noteView and progressDialog, which onCreate creates before any sync
 * can run.
 */
package com.au.ralvitra;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.au.ralvitra.export.InvoiceRow;
import com.au.ralvitra.export.PdfRow;
import com.au.ralvitra.export.Report;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class GoogleCalendarActivity extends BaseReportActivity
        implements EasyPermissions.PermissionCallbacks {

    /**
     * Shared by the activity and every SyncTask; its selected account name comes from saved
     * preferences in chooseAccount() or from the account picker result in onActivityResult().
     */
    GoogleAccountCredential credential;

    /**
     * Runs the sync off the main thread and reports progress strings. A failure is stored in
     * exception and routed to onCancelled() rather than onPostExecute().
     */
    private class SyncTask extends AsyncTask<Void, String, String> {
        private com.google.api.services.calendar.Calendar service = null;

        private Exception exception = null;

        /**
         * The root URL can be overridden through the "calendar.root_url" system property;
         * otherwise the library's default endpoint is used.
         */
        SyncTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            service = new com.google.api.services.calendar.Calendar.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(getString(R.string.app_name))
                    .setRootUrl(System.getProperty("calendar.root_url", com.google.api.services.calendar.Calendar.DEFAULT_ROOT_URL))
                    .build();
        }

        /**
         * Makes one listing call, then one insert call per new row, then one delete call per stale
         * id. An IOException from any of them stops the rest and reaches runSyncTask().
         */
        private String syncWithCalendar() throws IOException {
            publishProgress("Building request ..");
            Report report = buildReport();

            publishProgress("Fetching existing entries from Calendar ..");

            // Fetch existing ids.
            Set<String> existingIds = fetchOvertimeEventIds(report);

            // Perform sync.
            final Set<String> deviceIds = new HashSet<>();
            // Counts only successful inserts, so the summary reflects calendar writes and not the
            // number of rows.
            int inserted = 0;

            // Insert.
            for (PdfRow row : report.getRows()) {
                // Only InvoiceRow entries become events; other PdfRow kinds neither insert events
                // nor protect existing ones from deletion.
                if (row instanceof InvoiceRow) {
                    InvoiceRow in = (InvoiceRow)row;
                    String eventId = buildEventId(in);
                    // The id is recorded before the getId check, so a calendar event matching a
                    // row with getId() <= 0 is kept rather than deleted.
                    deviceIds.add(eventId);

                    // Only rows with a positive getId() whose id is not yet in the calendar are
                    // inserted; every other row falls to the "already exists" log.
                    if (in.getId() > 0 && !existingIds.contains(eventId)) {
                        Log.d("overtime.gcalendar", "Add " + in.getName() + " " + in.getId());
                        insertEvent(in, eventId);
                        ++inserted;
                    }
                    else {
                        Log.d("overtime.gcalendar", in.getName() + " id " + eventId + " already exists");
                    }
                }
            }

            // Delete old elements.
            existingIds.removeAll(deviceIds);

            // After removeAll, existingIds holds only the stale ids, so the first number in the
            // summary equals removed.
            int removed = 0;
            for (String id: existingIds) {
                Log.d("overtime.gcalendar", id + " no longer on device, removing");
                // The count is published before each delete, so three stale ids show progress 0, 1
                // and 2 of 3.
                publishProgress(getString(R.string.deleting_from_calendar, removed, existingIds.size()));
                deleteEvent(id);
                removed++;
            }

            return getString(R.string.entry_summary, existingIds.size(), inserted, removed);
        }

        /**
         * A negative id or duration formats as two's-complement hex, and
         * Math.abs(Integer.MIN_VALUE) stays negative and prints as "80000000". All of these stay
         * within 0-9 and a-f.
         */
        private String buildEventId(InvoiceRow in) {
            // Event ids must use only the characters 0-9 and a-v; "overtime", the "u" separators
            // and the hex digits all fit, and "u" never appears in hex, so the fields stay apart.
            // Example: id 26, duration 3600000 and a name hash of 255 give
            // "overtimeu1au36ee80uff".
            return String.format("%su%xu%xu%x", "overtime",
                    in.getId(), in.getDuration(), Math.abs(in.getName().hashCode()));
        }

        /**
         * The report's id and timestamp are read as epoch milliseconds and bound the listing
         * window. Only events in that window can be found and later deleted.
         */
        private Set<String> fetchOvertimeEventIds(Report report) throws IOException {
            Set<String> result = new HashSet<>();
            DateTime minTime = new DateTime(report.getReportId());
            DateTime maxTime = new DateTime(report.getTimestamp());

            // Only this single response page is read, at most 2500 events. Ordering by startTime
            // needs singleEvents(true), which expands recurring events into instances.
            Events events = service.events().list("primary")
                    .setMaxResults(2500)
                    .setTimeMin(minTime)
                    .setTimeMax(maxTime)
                    .setOrderBy("startTime").setSingleEvents(true).execute();

            for (Event ev: events.getItems()) {
                String eid = ev.getId();
                // The prefix keeps events the user made by hand out of the set, so they are never
                // deleted. Any event whose id starts with "overtime" is treated as one this sync
                // created.
                if (eid.startsWith("overtime")) {
                    result.add(eid);
                }
            }

            Log.d("overtime.gcalendar", "Event ids " + result);
            return result;
        }

        private void deleteEvent(String eventId) throws IOException {
            service.events().delete("primary", eventId).execute();
        }

        /**
         * Any exception is logged, kept in exception, and followed by cancel(true). AsyncTask then
         * calls onCancelled() instead of onPostExecute(), so the returned message is never shown.
         */
        protected String runSyncTask(Void... unused) {
            try {
                return syncWithCalendar();
            } catch (Exception eek) {
                Log.e("overtime.gcalendar", "Error", eek);
                exception = eek;
                cancel(true);
                return eek.getMessage();
            }
        }

        /**
         * The event uses the precomputed id, so a later sync recognises it in
         * fetchOvertimeEventIds() and does not insert it again. The description reads "name,
         * description to value".
         */
        protected void insertEvent(InvoiceRow r, String eventId) throws IOException {
            // Insert event.
            Event event = new Event()
                    .setId(eventId)
                    .setSummary(r.getName())
                    .setDescription(
                            r.getName() + ", " + r.getDescription() + " to " + r.getValue());

            DateTime startDateTime = new DateTime(r.getStart());
            EventDateTime sdt = new EventDateTime()
                    .setDateTime(startDateTime);
            event.setStart(sdt);

            // The end time is the start plus r.getDuration(), in milliseconds; the same
            // value is part of the event id.
            DateTime endDateTime = new DateTime(r.getStart() + r.getDuration());
            EventDateTime edt = new EventDateTime()
                    .setDateTime(endDateTime);
            event.setEnd(edt);

            // The attendee list is set explicitly to an empty list.
            event.setAttendees(Arrays.<EventAttendee>asList());

            // Used only for the progress text, with the pattern taken from a string resource.
            java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(getString(R.string.date_format));

            publishProgress(r.getName() + " " + dateFormat.format(new java.util.Date(r.getStart())));

            event = service.events().insert("primary", event)
                    .execute();

            Log.d("overtime.gcalendar", String.format("Event created: %s", event.getHtmlLink()));
        }

        /**
         * Runs on the main thread after a successful sync and shows the summary from
         * syncWithCalendar().
         */
        protected void showResult(String result) {
            progressDialog.hide();
            noteView.setText(result);
            setDoneLabel();
        }

        /**
         * When several progress values arrive together, only the last one is shown. A null or
         * empty array leaves the dialog message unchanged.
         */
        protected void showProgress(String...progressText) {
            if (progressText != null && progressText.length > 0) {
                progressDialog.setMessage(progressText[progressText.length - 1]);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return runSyncTask(voids);
        }

        @Override
        protected void onCancelled() {
            // A null exception means cancel() was called from outside runSyncTask(). Play Services
            // errors open the resolution dialog under 1002, and recoverable auth errors open the
            // consent screen under 1001, whose RESULT_OK reruns proceed().
            progressDialog.hide();
            if (exception != null) {
                if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesError(
                            ((GooglePlayServicesAvailabilityIOException) exception)
                                    .getConnectionStatusCode());
                } else if (exception instanceof UserRecoverableAuthIOException) {
                    // Request code for authorization
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) exception).getIntent(),
                            1001);
                } else {
                    noteView.setText("Error:\n"
                            + exception.getMessage());
                }
            } else {
                noteView.setText("Request cancelled.");
            }

            setDoneLabel();
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            noteView.setText("");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            showProgress(values);
        }
    }

    /**
     * The full calendar scope is needed because the sync both inserts and deletes events.
     */
    private static final String[] SCOPES = {CalendarScopes.CALENDAR};

    TextView noteView;
    ProgressDialog progressDialog;

    @Override
    protected int layoutId() {
        return R.layout.activity_google_calendar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Progress and result text from the sync task and proceed() are written to this view.
        noteView = (TextView)findViewById(R.id.note);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.calling_Google_Calendar_app));

        // Initialize credentials.
        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
    }

    // 1003: request code for the contacts/accounts permission
    @AfterPermissionGranted(1003)
    private void chooseAccount() {
        // With @AfterPermissionGranted(1003), EasyPermissions calls this method again once
        // GET_ACCOUNTS is granted through the request below, so the flow resumes without further
        // calls.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            // The saved name lets later runs skip the picker and go straight to proceed().
            String accountName = settings.getString("accountName", null);

            if (accountName != null) {
                credential.setSelectedAccountName(accountName);
                proceed();
            } else {
                // Start a dialog from which the user can choose an account
                startActivityForResult(
                        credential.newChooseAccountIntent(),
                        1000);
            }
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.google_calendar_need_contacts_acc),
                    1003,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Respond to requests for permissions at runtime.
     *
     * @param requestCode  The request code passed in
     * @param permissions  String[]  The requested permissions.
     * @param grantResults  int[] The grant results for the corresponding permissions
     *     which is either PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers the @AfterPermissionGranted method and
        // the two callbacks below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Nothing happens on denial; noteView keeps the text that proceed() set.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    protected void shiftToPreviousMonth() {
        // Moves the inherited calendar back by one week.
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
    }

    /**
     * Checks whether the device currently has a network connection.
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo() returns null when no network is active, which counts as
        // unavailable.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     * @return true if Google Play Services is available and up to
     *     date on this device; false otherwise.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private void checkPlayServices() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);

        // Only user-resolvable codes get a dialog; other failures leave just the message set in
        // proceed().
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesError(connectionStatusCode);
        }
    }

    @Override
    public void proceed() {
        try {
            if (!isPlayServicesAvailable()) {
                noteView.setText(R.string.google_calendar_no_services);
                checkPlayServices();
            } else if (credential.getSelectedAccountName() == null) {
                noteView.setText(R.string.google_calendar_selecting_account);
                chooseAccount();
            } else if (!isNetworkAvailable()) {
                noteView.setText(R.string.need_internet_for_Google_drive);
            } else {
                noteView.setText(R.string.uploading);
                // A fresh task is created on every call because an AsyncTask instance can run only
                // once.
                new SyncTask(credential).execute();
            }
        } catch (Exception eek) {
            Log.e("overtime.gcalendar", "Failed: " + eek);
            noteView.setText(eek.getMessage());
        }
    }

    void showPlayServicesError(int connectionStatusCode) {
        // 1002: request code for Google Play Services resolution
        GoogleApiAvailability.getInstance().getErrorDialog(
                this,
                connectionStatusCode,
                1002).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code matches a screen opened earlier: 1002 the Play Services dialog, 1000
        // the account picker and 1001 the auth consent. A cancelled picker or consent leaves the
        // activity waiting with its current note.
        switch (requestCode) {
            case 1002: // Google Play Services resolution
                if (resultCode != Activity.RESULT_OK) {
                    noteView.setText("This app requires Google Play Services. Please install "
                            + getString(R.string.play_services_required));
                } else {
                    proceed();
                }
                break;
            case 1000: // account picker
                // A picker result without extras or without an account name is ignored, so the
                // credential stays without an account.
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName = data.getStringExtra(
                            AccountManager.KEY_ACCOUNT_NAME);
                    // Saving before calling proceed() lets chooseAccount() skip the picker on later
                    // runs.
                    if (accountName != null) {
                        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("accountName", accountName);
                        editor.apply();
                        credential.setSelectedAccountName(accountName);
                        proceed();
                    }
                }
                break;
            case 1001: // authorization
                if (resultCode == Activity.RESULT_OK) {
                    proceed();
                }
                break;
        }
    }
}
