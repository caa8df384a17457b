package psm.advertising.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the landing page of a clicked ad (extra "url", put by PsmSimpleAdView). Web pages are
 * shown here; any other scheme (market:, tel:, intent targets) is handed to the system and this
 * screen closes.
 */
public class PsmClickAdActivity extends Activity {

	private static final String TAG = "PsmClickAdActivity";

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		PsmLog.d(TAG, "click url " + url);
		if (url == null) {
			finish();
			return;
		}
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openOutside(url);
			}
		});
		setContentView(webView);
		if (!openOutside(url)) {
			webView.loadUrl(url);
		}
	}

	private boolean openOutside(String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return false;
		}
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			PsmLog.e(TAG, "no activity for " + url, e);
		}
		finish();
		return true;
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
}
