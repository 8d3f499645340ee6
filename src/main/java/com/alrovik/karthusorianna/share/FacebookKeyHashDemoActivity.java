/*
 * Computes a Base64 SHA digest of each certificate the app package is signed with and shows it in
 * a text view that fills the screen.
 */
package com.alrovik.karthusorianna.share;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FacebookKeyHashDemoActivity extends FragmentActivity{

	TextView hashText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hashText = new TextView(this);
		setContentView(hashText);
		try {
	         PackageInfo info = getPackageManager().getPackageInfo(
	                 getPackageName(), 
	                 PackageManager.GET_SIGNATURES);
	        // Each signature overwrites the text, so with several signatures only the last digest
	        // stays visible.
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            // Base64.DEFAULT adds a trailing newline to the encoded digest.
	            String message = Base64.encodeToString(md.digest(), Base64.DEFAULT);
	            hashText.setText(message);
	            }
	    } catch (PackageManager.NameNotFoundException e) {
	        // On either error only a stack trace is printed and the text view stays empty.
	        e.printStackTrace();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	}
}
