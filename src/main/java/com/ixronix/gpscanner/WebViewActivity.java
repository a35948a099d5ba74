/*
 * Shows a page in a WebView with JavaScript enabled, taking the window title and URL from the
 * launching intent's extras. When the shared GPSMain's m_RequestActivity equals REQUEST_MAP_VIEW,
 * page alerts go through the app's own dialog instead.
 */
package com.ixronix.gpscanner;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras holding both keys.
        String title = getIntent().getExtras().getString(GPSMain.EXTRA_REQUEST_TITLE);
        String url = getIntent().getExtras().getString(GPSMain.EXTRA_REQUEST_URL);
        
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle(title);
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_web_view);
        
        WebView web = (WebView)findViewById(R.id.webview_id);
        web.getSettings().setJavaScriptEnabled(true);
		// ストリートビュー表示要求時は、データなしのアラートをダイアログで表示する
		if(MainActivity.mGPSMain.m_RequestActivity == GPSMain.REQUEST_MAP_VIEW)
			web.setWebChromeClient(
				new WebChromeClient() {
				    @Override
				    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				    	MainActivity.mDialog.show(view.getContext(),0,"画像のGPSデータ位置に対するストリートビュデータがありません。\nマップ表示に切り替えます。");
				    	// confirm() releases the page's pending alert call. Returning true tells
				    	// the WebView the alert was handled, so its default box is not shown.
				    	result.confirm();
				    	return true;
				    }
				}
			);
        
        web.loadUrl(url);
    }
}
