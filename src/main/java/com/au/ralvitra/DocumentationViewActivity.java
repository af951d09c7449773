/*
 * Shows the bundled help page: the WebView in the help layout loads help.html from the app's
 * assets folder.
 */
package com.au.ralvitra;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class DocumentationViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
					
		WebView view = (WebView)findViewById(R.id.help); 
		view.loadUrl("file:///android_asset/help.html");
	}

}
