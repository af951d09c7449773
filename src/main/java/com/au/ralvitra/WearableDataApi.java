/*
 * Forwards listener registration and data item writes to the Wearable DataApi with the caller's
 * GoogleApiClient. The listener type is fixed to MainActivityWear. putDataItem hands back the
 * PendingResult without waiting, so the caller collects the outcome.
 */
package com.au.ralvitra;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

public class WearableDataApi {

	public void addListener(GoogleApiClient mGoogleApiClient,
			MainActivityWear listener) {
		Wearable.DataApi.addListener(mGoogleApiClient, listener);
	}

	public void removeListener(GoogleApiClient mGoogleApiClient,
			MainActivityWear listener) {
		Wearable.DataApi.removeListener(mGoogleApiClient, listener);

	}

	public PendingResult<DataApi.DataItemResult> putDataItem(
			GoogleApiClient mGoogleApiClient, PutDataRequest putDataReq) {
		return Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
	}
	
}
