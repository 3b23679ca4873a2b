package com.caldavex.categowiz;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

/**
 * Info Screen Class
 * This screen displays the encyclopedia article of the word
 * passed in the "word" extra (MainGame's show answers)
 */
public class InfoView extends Activity {

	// encyclopedia address, the word is appended
	static final String INFO_URI = "https://en.m.wikipedia.org/wiki/";

	// info web view
	private WebView webView;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		// get the word extra if exist
		String word = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("word") != null) {
			word = extras.getString("word");
		}

		// setup content for the ui (the same screen as help)
		setContentView(R.layout.instructions);

		webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl(INFO_URI + Uri.encode(word.trim().replace(' ', '_')));

		// setup continue button
		Button continueButton = (Button) findViewById(R.id.continueButton);
		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
