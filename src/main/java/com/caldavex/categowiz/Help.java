package com.caldavex.categowiz;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

/**
 * Help Screen Class
 * This screen displays appropriate help according
 * to the passed extra in the intent
 * General Help Page (default)
 * Bluetooth Help Page for host or slave 
 */
public class Help extends Activity {
	
	// instruction web view
	private WebView webView;
	
	// holds the type of help (instructions,bt)
	private int m_helpType = GENERAL_HELP_TYPE;
	
	//constants
	public static final int GENERAL_HELP_TYPE = 0;
	/**
	 * Values of the "helptype" extra; GameMenu sends BT_HELP_TYPE.
	 */
	public static final int BT_HELP_TYPE = 1;
	
	// context
    private Context context;

	@Override
    public void onCreate(Bundle b) {
		super.onCreate(b);
		
		// reference this context
		context = this;
		
		// get help type extra if exist
	    Bundle extras = getIntent().getExtras();
	    if(extras != null) {
	    	// If the key is absent, getInt returns 0, which is GENERAL_HELP_TYPE.
	    	m_helpType = extras.getInt("helptype");
	   	} 

	    // setup content for the ui
		setContentView(R.layout.instructions);
		
		// sets up and renders the webview
		setupWebView();
		
		// set the appropriate help to be displayed
		if(m_helpType == GENERAL_HELP_TYPE) {
			// Pages are loaded from assets/help. A help type matching neither constant leaves the
			// web view empty.
			displayHelpPage("help.html");
		} else if(m_helpType == BT_HELP_TYPE) {
			displayHelpPage("bt_help.html");
		}
		
		// setup continue button
		Button continueButton = (Button) findViewById(R.id.continueButton);
		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing always reports RESULT_CANCELED.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
	}
	
	/**
	 * sets up and renders the webview
	 */
	private void setupWebView() {
		// setup web view
		webView = (WebView)findViewById(R.id.webview);
		webView.setBackgroundColor(0xFF000000);
	}
	
	/**
	 * Loads the html webpage into the web view
	 * @param helpFile : the file html page
	 */
	private void displayHelpPage(String helpFile) {
		// load page from the assets/help directory
		webView.loadUrl("file:///android_asset/help/"+helpFile);
	}
}
