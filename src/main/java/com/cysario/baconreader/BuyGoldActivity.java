/*
 * Shows the gold purchase page in a WebView, keeps every navigation inside it and reveals the page
 * once progress reaches 100. On finish it hands back the post it was given, as RESULT_OK, so the
 * caller can continue with that post.
 */
package com.cysario.baconreader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cysario.baconreader.utils.Utils;

public class BuyGoldActivity extends ToolbarActivity {

	public static final String EXTRA_POST = "post";

	/**
	 * Fixed page for buying a single unit; this is the only URL loaded directly.
	 */
	private final String url = "https://www.reddit.com/gold?goldtype=creddits&num_creddits=1";
	private ProgressBar progressBar;
	private RelativeLayout spinner;
	private WebView webView;
	private Parcelable postExtra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.buy_gold_activity);
		createToolbar();
		setToolbarTitle("Buy Reddit Gold");
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		spinner = (RelativeLayout)findViewById(R.id.spinner);
		webView = (WebView)findViewById(R.id.webView);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new OAuthWebViewClient());
		webView.setWebChromeClient(new OAuthWebChromeClient());
		webView.loadUrl(url);

		Bundle extras = getIntent().getExtras();
		// The starting intent must carry extras; the post is kept unchanged and returned by
		// finish.
		postExtra = extras.getParcelable(EXTRA_POST);

		// The dialog tells the user to return by going back once payment is made.
		Utils.getAlertBuilder(this).setTitle("How to buy Gold")
				.setMessage("Make payment and return to previous screen to continue")
				.setPositiveButton(android.R.string.ok, null)
				.create().show();
	}

	@Override
	public void finish() {
		// Every way out reports RESULT_OK with the post, whether or not a payment was made.
		Intent intent = new Intent();
		intent.putExtra(EXTRA_POST, postExtra);
		setResult(RESULT_OK, intent);

		super.finish();
	}

	@Override
	public void onBackPressed() {
		// Back steps through the WebView history first and leaves the activity only when none
		// remains.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	private class OAuthWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading every link here keeps navigation inside this WebView.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Shows the error description as a long toast, then runs the default handling.
			Toast.makeText(BuyGoldActivity.this, description, Toast.LENGTH_LONG).show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	private class OAuthWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			progressBar.setProgress(newProgress);

			// The spinner is hidden and the WebView shown only at 100; below that the progress bar
			// stays visible.
			if (newProgress == 100) {
				progressBar.setVisibility(View.INVISIBLE);
				spinner.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}
}
