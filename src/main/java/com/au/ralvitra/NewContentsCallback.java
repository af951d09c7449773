package com.au.ralvitra;

import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;

/*
 * Helper callback that takes the new contents and then calls to delete
 * the old contents as needed and then initiates writing the file.
 */

class NewContentsCallback implements ResultCallback 
{
	final GoogleDrive drive;
	final DriveId folderId;
	final File file;

	NewContentsCallback(final GoogleDrive drive, final DriveId folderId, final File file)
	{
		this.drive = drive;
		this.folderId = folderId;
		this.file = file;
	}	
	/**
	 * @return the intent sender for the create-file activity
	 */
	public IntentSender createIntentSender(final File file, final DriveApi.DriveContentsResult result)
	{
		MetadataChangeSet.Builder metaBuilder = new MetadataChangeSet.Builder();
		String fileTitle = file.getName();
		
		 // The MIME type is chosen by file extension: only ".html" and ".gz" are recognized, and
		 // any other name is sent as octet-stream.
		 if(fileTitle.endsWith(".html"))
			 metaBuilder.setMimeType("text/html");
		 else if(fileTitle.endsWith(".gz"))
			 metaBuilder.setMimeType("application/gzip");
		 else
			 metaBuilder.setMimeType("application/octet-stream");
		 
	    // The Drive title is the local file's name, which is the same name deleteOldVersion
	    // matches on.
	    metaBuilder.setTitle(fileTitle);

	    // The create-file activity opens in the year folder with the prepared contents, and the
	    // user confirms the save there.
	    return Drive.DriveApi.newCreateFileActivityBuilder()
	        .setInitialMetadata(metaBuilder.build())
	        .setInitialDriveContents(result.getDriveContents())
	        .setActivityTitle(drive.getString(R.string.app_name))
	        .setActivityStartFolder(folderId)
	        .build(drive.apiClient);
	}
	
	
	
	/**
	  * This callback delete the old file version, if any, 
	  * then creates the new file and write the new contents
	  */

	
    public void onContentsResult(final DriveApi.DriveContentsResult result) 
    {
       // If the operation was not successful, we cannot do anything and must fail.
       if (!result.getStatus().isSuccess()) {
           // Returns without showing any status, and the activity stays open.
           Log.i("overtime.drive", "Failed to create new contents.");
           return;
       }
       // Deletes by the local file's name before writing, and the result of that delete is passed
       // on to ContentsWriteCallback.
       drive.deleteOldVersion(folderId, file.getName(), new ContentsWriteCallback(this, result));
    }

	@Override
	public void onResult(final Result arg0)
	{
		onContentsResult((DriveApi.DriveContentsResult)arg0);
	}
}
