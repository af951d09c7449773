/*
 * Copies the local backup file into new Drive contents, then opens the Drive create-file screen
 * for them. NewContentsCallback creates this callback and hands it to
 * GoogleDrive.deleteOldVersion, which runs it after deleting a same-named file, or at once with
 * null when none exists.
 */
package com.au.ralvitra;

import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveApi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
  * Helper callback that writes the contents and then calls to start
  * the intent for saving
  */

class ContentsWriteCallback implements ResultCallback
{
	final NewContentsCallback parent;
	final DriveApi.DriveContentsResult result;

	ContentsWriteCallback(NewContentsCallback parent, DriveApi.DriveContentsResult result)
	{
		this.parent = parent;
		this.result = result;
	}	
	
	public void onResult(Status r)
	{
		Log.i("overtime.drive", "Starting intent sender");
		OutputStream outputStream = result.getDriveContents().getOutputStream();
       
        // Copies in chunks of up to 10000 bytes; an IOException logs and returns before any screen
        // opens.
        byte[] buf = new byte[10000];
        int read;
        try (outputStream; FileInputStream in = new FileInputStream(parent.file))
        {
			while ((read = in.read(buf)) > 0)
			{
				outputStream.write(buf, 0, read);
			} 
			outputStream.close();
		} catch (IOException e)
		{
			Log.e("overtime.drive", "Unable to write file contents.", e);
			return;
		}

	    IntentSender intentSender = parent.createIntentSender(parent.file, result);
	    if (intentSender == null)
	    {
	    	Log.i("overtime.drive", "No intent sender?");
	    } else
	    {
		    try
		    {
		        // Request code 1001 comes back through GoogleDrive.onActivityResult, which treats
		        // any code but 3 as done and finishes.
		        parent.drive.startIntentSenderForResult(
		                intentSender, 1001, null, 0, 0, 0);
		    } 
		    catch (IntentSender.SendIntentException e)
		    {
		        Log.e("overtime.drive", "Failed to start the intent sender");
		    }
	    }
	}

	@Override
	public void onResult(Result arg0)
	{
		// The Status is never read, so a failed delete or a null argument still proceeds.
		onResult((Status)arg0);
	}
}
