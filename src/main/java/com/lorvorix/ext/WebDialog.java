/*
 * Shows a URL in a WebView inside a CommonDialog, with a loading spinner, and watches page loads
 * to close the dialog or extract an access token. show() builds the spinner, WebView and dialog
 * only once, so later calls reuse them without reloading the page. WeiboWebViewClient shows the
 * spinner when a page starts, hides it and reveals the WebView when a page finishes, and on a
 * Facebook login_success URL passes the token and mFlag to the native onWebCallback.
 */
package com.lorvorix.ext;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvorix.rts.BattleAlert;

public class WebDialog {
	private String mUrl = null;
	public static String loading = "Loading...";
	private String mFlag = null;
	private ProgressDialog mSpinner = null;
	private WebView mWebView = null;
	private CommonDialog mDialog = null;
	private Context theContext = null;

	public WebDialog(Context context, String url, String flag) {
		mUrl = url;
		mFlag = flag;
		theContext = context;
	}

	/************** call native ****************/
	public native void onWebCallback(String token, String flag);

	/************** show dialog ***************/
	public void show() {
		if (mSpinner == null) {
			mSpinner = new ProgressDialog(theContext);
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSpinner.setMessage(loading);
		}
		if (mWebView == null) {
			mWebView = new WebView(theContext);
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.getSettings().setJavaScriptEnabled(true);//JSを有効にする
			mWebView.setWebViewClient(new WeiboWebViewClient());
			// Loading starts before the dialog is shown; the WebView stays invisible until
			// onPageFinished.
			mWebView.loadUrl(mUrl);
			mWebView.setLayoutParams(CommonDialog.FILL);
			mWebView.setVisibility(View.INVISIBLE);
		}
		if (mDialog == null) {
			mDialog = new CommonDialog(theContext, mWebView);
		}
		mDialog.show();
	}

	/************** handler ****************/
	final Handler handler = new Handler();
	/**
	 * Posted after a load error so the error text stays on the spinner for one second before the
	 * dialog closes.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(this);
			mDialog.dismiss();
		}
	};

	/************** class WeiboWebViewClient ****************/
	private class WeiboWebViewClient extends WebViewClient {
		private String m_baseUrl = null;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			BattleAlert.log("Redirect URL: " + url);
			try {
				// Skip Data
				if (url.indexOf("elex://") >= 0
						|| url.indexOf("http://elex//") >= 0) {
					mDialog.dismiss();
					return true;
				}
			} catch (Exception Ex) {
				mDialog.dismiss();
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// If the spinner is still up, the error description replaces its text before the
			// delayed close; otherwise the dialog closes at once.
			if (mSpinner.isShowing()) {
				mSpinner.setMessage(description);
				handler.postDelayed(runnable, 1000);
			} else {
				mDialog.dismiss();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			m_baseUrl = mUrl.substring(0, 15);
			super.onPageStarted(view, url, favicon);
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mSpinner.isShowing()) {
				mSpinner.dismiss();
			}
			mWebView.setVisibility(View.VISIBLE);
			// Close
			if (url.indexOf("m.facebook.com/dialog/app_requests/submit") != -1) {
				mDialog.dismiss();
			}
			// Redirect
			else if (url.indexOf("www.facebook.com") != -1
					&& url.indexOf("login_success.html") != -1
					&& url.indexOf("#access_token") != -1) {
				// Adding 14 skips "#access_token=" (13 characters plus "="), so
				// "...#access_token=ABC&expires_in=60" yields "ABC".
				int nPosStart = url.indexOf("#access_token") + 14;
				int nPosEnd = url.indexOf("&expires_in");
				// Without "&expires_in" the token runs to the end of the URL.
				nPosEnd = nPosEnd == -1 ? url.length() : nPosEnd;
				String token = url.substring(nPosStart, nPosEnd);
				// Return Callback
				onWebCallback(token, mFlag);
				mDialog.dismiss();
			}
		}
	}
}
