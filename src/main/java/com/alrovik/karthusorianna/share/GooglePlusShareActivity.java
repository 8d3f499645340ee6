/*
 * Shares the app's share text through the Google+ app or, if Google Play services is not
 * available, shows an error dialog instead. Every path ends the activity: a result from the share
 * or the error dialog, cancelling the dialog, or failing to start the target app.
 */
package com.alrovik.karthusorianna.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.sharing.ShareUtils;

public class GooglePlusShareActivity extends FragmentActivity implements DialogInterface.OnCancelListener {
	
	/**
	 * Request code for the Play services error dialog; onActivityResult does not check codes and
	 * finishes for this one and for the share alike.
	 */
	private static final int REQUEST_CODE = 3;
	private static final int ERROR_DIALOG_ID = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS){
			// The dialog is built in onCreateDialog, which reads the availability status again.
			showDialog(ERROR_DIALOG_ID);
		} else {
			shareWithGooglePlus();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case ERROR_DIALOG_ID:
			// The status is read again here because showDialog only carries the dialog id.
			final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (errorCode == ConnectionResult.SUCCESS) {
		        return null;
		      }
			// Recoverable errors get Play services' own dialog, which reports back under
			// REQUEST_CODE. Other errors get a plain cancellable message, and cancelling it ends
			// the activity.
			if(GooglePlayServicesUtil.isUserRecoverableError(errorCode)){
				return GooglePlayServicesUtil.getErrorDialog(errorCode, this, REQUEST_CODE, this);
			} else {
				return new AlertDialog.Builder(this)
					.setMessage(R.string.plus_generic_error)
					.setCancelable(true)
					.setOnCancelListener(this)
					.create();
			}
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Finishes whatever the request or result code.
	    finish();
	}
	
	private void shareWithGooglePlus() {
		try {
			String shareText = ShareUtils.buildShareText(this, true);
			Intent shareIntent = ShareCompat.IntentBuilder.from(this)
		              .setText(shareText)
		              .getIntent();
			// Aims the intent at one named component of another app instead of a chooser, so a
			// missing or blocked app shows up as the exceptions caught below.
			shareIntent.setClassName("com.google.android.apps.plus",
					"com.google.android.libraries.social.gateway.GatewayActivity");
			startActivityForResult(shareIntent, 0);
		} catch (ActivityNotFoundException | SecurityException e) {
			Toast.makeText(getApplicationContext(), R.string.plus_generic_error , Toast.LENGTH_LONG).show();
			e.printStackTrace();
			finish();
		}
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}
}
