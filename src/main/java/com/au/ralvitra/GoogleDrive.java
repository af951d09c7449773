/*
 * Runs a single Google Drive backup upload or download, chosen by the intent's command extra:
 * "download" downloads, and any other value uploads. Both paths look in the Drive root for an item
 * titled by getBackupTitle. Upload creates that folder when it is absent, deletes same-named files
 * and hands new contents to NewContentsCallback, which leads to the Drive create-file screen.
 * Download copies the lexically last child with the title prefix into the file named by the data
 * extra. Every step is an asynchronous callback on the shared apiClient, which onResume connects,
 * onPause disconnects and onConnected drives once a connection exists.
 */
package com.au.ralvitra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi.DriveContentsResult;
import com.google.android.gms.drive.DriveApi.MetadataBufferResult;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveFolder.DriveFolderResult;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Perform the interaction with the GoogleDrive API.
 */

public class GoogleDrive extends Activity implements ConnectionCallbacks, OnConnectionFailedListener
{
	/**
	 * Built once in onResume and reused across pauses; NewContentsCallback also reads it to build
	 * the create-file intent.
	 */
	GoogleApiClient apiClient;
	
	// connected up in xml
	private TextView fileNameView;
	private TextView noteView;
	private Button driveButton;
	private TextView commandView;
	
	/**
	 * Shows the note message; if called not in UI thread would ignore displaying the note.
	 * @param resId
	 */
	private void showNote(int resId)
	{
		// Updates from any other thread are silently dropped, as are calls made before onCreate
		// has found the view.
		if (noteView != null && isOnMainThread())
			noteView.setText(resId);
	}
	
	/**
	 * Lists folderId's children, deletes the first whose title equals name and passes the delete
	 * Status to callback; with no match callback receives null, so callbacks must accept a null
	 * Status.
	 */
	void deleteOldVersion(final DriveId folderId, final String name, final ResultCallback<Status> callback) 
	{
		 folderId.asDriveFolder().listChildren(apiClient)
		 .setResultCallback(new ResultCallback(){

			@Override
			public void onResult(Result arg0)
			{
				 MetadataBufferResult r = (MetadataBufferResult)arg0;
				 MetadataBuffer metadata = r.getMetadataBuffer();
				 DriveId drive = null;
				 for(int i = 0; i < metadata.getCount(); i++)
				 {
					 Metadata m = metadata.get(i);
					 if (name.equals(m.getTitle()))
					 {
						 drive = m.getDriveId();
						 break;
					 }
				 }
				 // The buffers are released once the match is chosen; only the DriveId is kept
				 // past this point.
				 metadata.release();
				 r.release();
				 if (drive != null)
				 {
					 showStatus("Overriding the previous version of " + name);
					 Log.i("overtime.drive", "File " + name + " exists, deleting the old version");
					 drive.asDriveFile().delete(apiClient).setResultCallback(callback);
				 } else
				 {	 
					 Log.i("overtime.drive", "First upload for " + name);
					 callback.onResult(null);
				 }	 
			}
			 
		 });
	}
	
	private void downloadFile(DriveFile file)
	{
		// Opens read-only and reports progress in the status line as bytes downloaded over bytes
		// expected.
		file.open(apiClient, 
				DriveFile.MODE_READ_ONLY, 
				new DriveFile.DownloadProgressListener() {
			        @Override
			        public void onProgress(long bytesDownloaded, long bytesExpected) 
			        {
			            showStatus(bytesDownloaded + " / " + bytesExpected);
			        }
			    })
		.setResultCallback(new ResultCallback(){

			@Override
			public void onResult(Result arg0)
			{
				DriveContentsResult driveContentsResult = (DriveContentsResult)arg0;
				if (!driveContentsResult.getStatus().isSuccess())
				{
					showStatus(getString(R.string.failed_to_read_the_backup));
				} else
				{
					showStatus(getString(R.string.backup_downloaded));
			        DriveContents driveContents = driveContentsResult.getDriveContents();
			        
			        // can use this buffer to read from the input stream
			        byte[] buf = new byte[10000];
			        // Overwrites the local file named by the data extra; if that extra is absent,
			        // the null File makes the stream constructor throw, and the catch below
			        // handles it.
			        try (OutputStream w = new FileOutputStream(getFileExtra("data"));
			             InputStream in = driveContents.getInputStream())
			        {
			        	int r;
			        	while ((r = in.read(buf)) > 0)
						{
							w.write(buf, 0, r);
						} 
			        	w.close();
			        	showStatus(getString(R.string.applying_backup));
			        	// completing succesfully, set the result
			        	setResult(3000);
			        	finish();
			        } catch (Exception e)
			        {
						Log.e("overtime.drive", "Unable to write file contents.", e);
						// Failure also finishes, but without the 3000 result that a full copy
						// sets.
						finish();
					}	
			        finally
			        {
				        // Runs on success and failure alike, so the opened contents are released.
				        driveContents.discard(apiClient);
			        }
				}	
				
			}
		});	
	} 
	
	private void downloadLatestBackup(final DriveId folderId)
	{
		folderId.asDriveFolder().listChildren(apiClient)
		 .setResultCallback(new ResultCallback(){

			@Override
			public void onResult(Result arg0)
			{
				MetadataBufferResult r = (MetadataBufferResult)arg0;
				// Only the last path segment of the remote_title extra is used as the title
				// prefix.
				String pref = getFileExtra("remote_title").getName();
				MetadataBuffer metadata = r.getMetadataBuffer();
				 // Keyed by title, so two children with the same title collapse to the one listed
				 // later.
				 Map<String, DriveId> items = new HashMap<String, DriveId>();
				 for(int i = 0; i < metadata.getCount(); i++)
				 {
					 Metadata m = metadata.get(i);
					 Log.i("overtime.drive", "Probing " + m.getTitle() + " for prefix " + pref);
					 if (m.getTitle().startsWith(pref))
					 {
						 items.put(m.getTitle(), m.getDriveId());
					 }
				 }
				 // the last title in sorted order is taken as the latest backup
				 ArrayList<String> keys = new ArrayList<String>(items.keySet());
				 // Sorting is lexical: with prefix b, the titles b-01, b-09 and b-10 sort so that
				 // b-10 is downloaded, but b-9 would sort after b-10.
				 Collections.sort(keys);
				 Log.i("overtime.drive", "K " + keys);
				 if (!keys.isEmpty())
				 {
					 String last = keys.get(keys.size() - 1);
					 DriveId id = items.get(last);
					 showStatus("Downloading " + last);
					 downloadFile(id.asDriveFile());
				 }
				 else
				 {
					 Log.i("overtime.drive", "Not found " + pref);
					 showStatus("No backup found. Navigate 'back' to exit");
					 showCommandText("No backup");
				 }	 
				 // Released after downloadFile is started; only the DriveId taken from the buffer
				 // is used there.
				 metadata.release();
				 r.release();
			}
			 
		 });
	} 
	
	/**
	 * Removes a child titled exactly name, then uploads the local file whose path is stored under
	 * the intent extra of that same name; NewContentsCallback later also deletes any child titled
	 * like that file.
	 */
	private void uploadBackup(final DriveId folderId, final String name, final int version)
	{
		// The delete Status is ignored, so the upload goes on even when deletion failed.
		deleteOldVersion(folderId, name, new ResultCallback(){

			@Override
			public void onResult(Result arg0)
			{
				createAndUpload(folderId, name, version);
			}
		});
		
	}
	
	/**
	 * Always logs; the view is updated only from the main thread, as in showNote.
	 */
	private void showStatus(String status)
	{
		Log.d("overtime.drive", status);
		if (noteView != null && isOnMainThread())
			noteView.setText(status);
	}
	
	/**
	 * Uses the same main-thread guard as showNote, applied to the command line view.
	 */
	private void showCommand(int resId)
	{
		if (commandView != null && isOnMainThread())
			commandView.setText(resId);

	}
	
	
	private void createAndUpload(final DriveId folderId, final String fileName, final int version) 
	{
		Log.i("overtime.drive", "Creating new contents.");
		final File file = getFileExtra(fileName);
		// Without a data extra nothing is uploaded and no further status is shown; getFileExtra
		// only logs it.
		if (file != null)
		{
			fileNameView.setText(file.getName());
		
			// Creates empty Drive contents; NewContentsCallback receives them together with the
			// target folder and the source file.
			Drive.DriveApi.newDriveContents(apiClient)
			.setResultCallback(new NewContentsCallback(this, folderId, file)); 
		}	
    }
	
	private void showCommandText(String str)
	{
		Log.d("overtime.drive", str);
		if (commandView != null && isOnMainThread())
			commandView.setText(str);
	}

	/**
	 * Returns null when the key is missing; the path is wrapped as given, without checking that
	 * the file exists.
	 */
	private File getFileExtra(final String key)
	{
		File file;
		String fileName = getIntent().getExtras().getString(key);
		if (fileName == null)
		{
			file = null;
			Log.i("overtime.drive", key + " not provided");
		} else
		{
			file = new File(fileName);
		}
		return file;
	}
	
	/**
	 * Compares the current thread with the main looper's thread; the show helpers use this guard,
	 * while onConnectionFailed and createAndUpload set text directly.
	 */
	private boolean isOnMainThread()
	{
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
	
	/**
	 * Upload and download both use this title, so they meet only within the same calendar year:
	 * the overtime_control string, a space, then the four-digit current year.
	 */
	public String getBackupTitle()
	{
		String year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
		return getString(R.string.overtime_control) + " " + year;
	}
	
	/**
	  * Upload the backup to the Google Drive 
	  * @see DriveFolder#listChildren(GoogleApiClient)
	  */
	 
	public void uploadToDrive()
	{
		// Matches the root child by title alone, whether or not it is a folder, and takes the
		// first match.
		Drive.DriveApi.getRootFolder(apiClient)
		.listChildren(apiClient)
			 .setResultCallback(new ResultCallback(){

				@Override
				public void onResult(Result arg0)
				{
					 MetadataBufferResult r = (MetadataBufferResult)arg0;
					 MetadataBuffer metadata = r.getMetadataBuffer();
					 DriveId drive = null;
					 final String title = getBackupTitle();
					 for(int i = 0; i < metadata.getCount(); i++)
					 {
						 Metadata m = metadata.get(i);
						 Log.i("overtime.drive", "meta " + m.isFolder() + " " + m.getTitle());
						 if (title.equals(m.getTitle()))
						 {
							Log.i("overtime.drive", "Folder exists");
							showStatus("Uploading to existing folder " + title);
							drive = m.getDriveId();
							break;
						 }
					}
					metadata.release();
					r.release();
					
					// With no match, a folder with the title is created in the root; if creation
					// fails, nothing is uploaded.
					if (drive == null)
					{

						Log.i("overtime.drive", "No folder " + title + ", creating");
						showStatus("Creating new folder " + title + " ..");
					    MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(title).build();
					    Drive.DriveApi.getRootFolder(GoogleDrive.this.apiClient)
					    .createFolder(GoogleDrive.this.apiClient, changeSet).setResultCallback(
					    	new ResultCallback() 
					    	{
					            @Override
					            public void onResult(Result arg0) 
					            {
					            	DriveFolderResult r = (DriveFolderResult)arg0;
					            	if (r.getStatus().isSuccess())
									{
										showStatus("Folder " + title + " created ..");
										Log.i("overtime.drive", "Created a folder: " + r.getDriveFolder().getDriveId());
										// The data argument is the intent-extra key naming the
										// local file, and it is also the title deleted first.
										uploadBackup(r.getDriveFolder().getDriveId(), "data", 1000);
									} else
									{
										showStatus("Cannot create folder " + title);
									}
					            }
					        });
					} else
					{
						Log.i("overtime.drive", "Storing to existing folder");
						uploadBackup(drive, "data", 1000);
					}	
				}	
		 });		
	}
	
	/**
	  * Download the backup from Google Drive 
	  * @see DriveFolder#listChildren(GoogleApiClient)
	  */
	 
	public void downloadFromDrive()
	{
		// Mirrors the root lookup in uploadToDrive but never creates the folder.
		Drive.DriveApi.getRootFolder(apiClient)
		 .listChildren(apiClient)
		 .setResultCallback(new ResultCallback() {

			@Override
			public void onResult(Result arg0)
			{
				 MetadataBufferResult r = (MetadataBufferResult)arg0;
				 MetadataBuffer metadata = r.getMetadataBuffer();
				 DriveId folder = null;
				 String title = getBackupTitle();
				 for(int i = 0; i < metadata.getCount(); i++)
				 {
					 Metadata m = metadata.get(i);
					 Log.i("overtime.drive", "meta " + m.isFolder() + " " + m.getTitle());
					 if (title.equals(m.getTitle()))
					 {
						Log.i("overtime.drive", "Folder exists");
						showStatus("Found data folder " + title);
						folder = m.getDriveId();
						break;
					 }
				}
				metadata.release();
				r.release();
				
				// A missing folder ends the flow here; the activity stays open until the user
				// leaves.
				if (folder == null)
				{
					showStatus("Sorry, the backup seems never applied or maybe manually deleted.");
				} else
				{
					Log.i("overtime.drive", "Reading file");
					downloadLatestBackup(folder);
				}	
			}	
		 });
		
	}
	/**
	* Returns whether the network is available; assumes it is if the check itself fails.
	*/
	boolean isNetworkAvailable() 
	{
		// Starts true, so an exception during the check reports the network as available.
		boolean res = true;
	    try
	    {
	    	ConnectivityManager connectivityManager;
	    	connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	        // False when there is no active network or it is not connected.
	        res = ! (networkInfo == null || ! networkInfo.isConnected());
        } catch (Exception e) { }
        return res;
	}	
	
	/**
	 * When the login activity is finished, keep going uploading or downloading
	 */
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Called when returning from the resolution activity (typically user login)
		Log.d("overtime.drive", "On activity result request " + requestCode + " result " + resultCode);
		// Code 3 comes from startResolutionForResult in onConnectionFailed; onResume then
		// reconnects and, once connected, repeats the requested command. The resultCode is not
		// checked.
		if (requestCode == 3)
		{	
			showCommand(R.string.resolved);
			onResume();
		} else	
		{
			// Any other code, such as 1001 from the create-file screen started by
			// ContentsWriteCallback, ends the activity.
			showStatus(getResources().getString(R.string.done));
			finish();
		}	
	}
	

	
	 /**
	  * Once connected, performs the download or upload requested by the intent's command.
	  */

	 @Override
	 public void onConnected(Bundle connectionHint)
	 {
		 Log.i("overtime.drive", "API client connected.");
		 showStatus(getString(R.string.google_drive_connected));
		 // Exceptions thrown while starting either command are only logged.
		 try
		 {
		     // If resolving the failed connection has worked, perform the operation the user requested
			 if ("download".equals(getIntent().getStringExtra("command")))
			 {	 
				 showCommand(R.string.downloading);
				 downloadFromDrive();
			 } else	
			 {
				 showCommand(R.string.uploading);
				 uploadToDrive();
			 }	 
		 } catch (Exception e)
		 {
			 Log.e("overtime.drive", "Problem", e);
		 }	 
	 }
	 
	 
	/**
	 * Called when there are connection issues; if such occurs and there is a resolution
	 * (perhaps a login dialog) launch it and wait for the result.
	 */

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		// Set directly, without the main-thread guard that the show helpers use.
		noteView.setText(R.string.google_drive_unreachable);
		Log.i("overtime.drive", "GoogleApiClient connection failed: " + result.toString());
		// Without a resolution, the Play services error dialog is shown and the activity stays
		// open; with one, its result returns to onActivityResult under request code 3.
		if (!result.hasResolution())
		{
			Log.i("overtime.drive", "Result seems having no resolution");
			showCommand(R.string.connection_failed);
			// show the localized error dialog.
			GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0).show();
		} else
		{
			try
		    {
		    	Log.i("overtime.drive", "Starting resolution");
		        result.startResolutionForResult(this, 3);
		    } catch (IntentSender.SendIntentException e)
		    {
		        Log.e("overtime.drive", "Exception while starting resolution activity", e);
		    }
		}    
	}

	@Override
	public void onConnectionSuspended(int arg0)
	{
		Log.i("overtime.drive", "GoogleApiClient connection suspended");
	}	
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_drive_activity);
        
        fileNameView = (TextView)findViewById(R.id.uploading);
        noteView = (TextView)findViewById(R.id.gdnote);
        commandView = (TextView)findViewById(R.id.command);
		driveButton = (Button)findViewById(R.id.driveButton);
		// The button only closes the activity; it starts disabled.
		driveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});	
		driveButton.setEnabled(false);
	}	
	
	@Override
    protected void onPause()
	{
        // Disconnecting on each pause means onResume reconnects, and each new connection runs
        // onConnected, which starts the command again.
        if (apiClient != null)
        	apiClient.disconnect();
        super.onPause();
    }
	
	/**
	 * When this activity has been resumed, try connecting to the drive
	 */
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Without a network only the messages are set, and no client is created or connected.
		if (!isNetworkAvailable())
		{
			showCommand(R.string.NO_NETWORK);
			showNote(R.string.need_internet_for_Google_drive);
		} else
		{	
			if ("download".equals(getIntent().getStringExtra("command")))
			{	
				showCommand(R.string.downloading);
			} else
			{
				showCommand(R.string.uploading);
			}	
			// Built once, requesting file-level Drive scope, with this activity as the connection
			// and failure listener.
			if (apiClient == null)
			{
				apiClient = new GoogleApiClient.Builder(this)
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_FILE)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
			}
			// When already connected, onConnected is called directly with a null hint; otherwise
			// connect leads to onConnected or onConnectionFailed.
			if (apiClient.isConnected())
			{
				onConnected(null);
				
			} else	
				apiClient.connect();
		}
	}

}
