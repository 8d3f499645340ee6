/*
 * Opens a Facebook share dialog for content passed in the launching intent and closes itself once
 * the share succeeds, is cancelled, fails, or cannot be shown. The callback manager created here
 * receives the dialog's result through onActivityResult and passes it on to the callback
 * registered in onCreate.
 */
package com.alrovik.karthusorianna.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.ShareDialog;
import com.alrovik.karthusorianna.R;
import com.lordavia.common.util.Logger;

/**
 * 分享到FaceBook的活动界面
 *
 */
public class FacebookShareActivity extends FragmentActivity{
	
	/**
	 * Created in onCreate and used in onActivityResult, so it must exist before the share dialog
	 * returns.
	 */
	CallbackManager callbackManager = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callbackManager = CallbackManager.Factory.create();
		ShareDialog shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onSuccess(Sharer.Result result) {
                // The success toast appears only when a post id comes back; a success without one
                // still finishes silently.
                if (!TextUtils.isEmpty(result.getPostId())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.share_success), Toast.LENGTH_SHORT).show();
                }
                FacebookShareActivity.this.finish();
            }

            @Override
            public void onCancel() {
                FacebookShareActivity.this.finish();
            }

            @Override
            public void onError(FacebookException error) {
            	Logger.error("FacebookShareActivity", "facebook share error ", error);
                Toast.makeText(getApplicationContext(), getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
                FacebookShareActivity.this.finish();
            }
        });
		// The caller must put a ShareContent parcelable under this key.
		ShareContent sharecontent = getIntent().getParcelableExtra("EXTRA_SHARECONTENT");
		// If this content type cannot be shown, the activity ends with no message.
		if(ShareDialog.canShow(sharecontent.getClass())){
			ShareDialog.show(this, sharecontent);
		} else {
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Passing the result on is what delivers onSuccess, onCancel or onError to the callback
	    // above.
	    callbackManager.onActivityResult(requestCode, resultCode, data);
	}

}
