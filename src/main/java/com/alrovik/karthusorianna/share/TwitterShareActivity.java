/*
 * Loads a Twitter share page from the SHARE_URL extra into a WebView and watches its navigation. A
 * loading overlay shows while each page loads. When the tweet-complete page is requested, the
 * activity shows a success toast, sets RESULT_OK and finishes.
 */
package com.alrovik.karthusorianna.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alrovik.karthusorianna.R;

/**
 * 分享到Twitter的活动界面
 *
 */
public class TwitterShareActivity extends FragmentActivity {
	private WebView webView;
	private View loadingLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("SHARE_URL");
		// A missing or empty URL ends the activity before any layout or views are created.
		if(TextUtils.isEmpty(url)){
			finish();
		}else{
			setContentView(R.layout.activity_twitter_share);
			webView = (WebView) findViewById(R.id.web_view);
			webView.setWebViewClient(new TwitterWebViewClient());
	        loadingLayout = findViewById(R.id.loading_layout);
	        webView.loadUrl(url);
		}
	}
	
	/**
	 * Inner class so it can reach the activity's loading view, strings, setResult and finish.
	 */
	class TwitterWebViewClient extends WebViewClient{
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loadingLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingLayout.setVisibility(View.INVISIBLE);
        }
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A substring match catches the completion page whatever query string follows it.
			// Returning true stops the WebView from loading that page.
			if (url.contains("twitter.com/intent/tweet/complete")) {
                Toast.makeText(getApplicationContext(), getString(R.string.share_success), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
            } else {
                // Any other URL loads normally inside this WebView.
                return false;
            }
		}
	}

}
