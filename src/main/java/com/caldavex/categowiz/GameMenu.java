/*
 * Menu screen where the player picks a difficulty, enters a name and starts the main game, with an
 * optional banner ad. The chosen level index and the player name are stored in the
 * "CategoriesMain" preferences. They are read when the screen is created and rewritten on each
 * level click or name edit. startGame reads them back and passes mode, level and name to MainGame.
 * initializeScaling must run before the ad block, since a short screen clears the ads flag that
 * decides whether an AdView is built. When the game returns, the menu finishes itself with result
 * 1.
 */
package com.caldavex.categowiz;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GameMenu extends Activity
{
	// constants
	final static int MAINGAME_ACT = 1;
	
	//vars
	private Typeface m_tf;
	AdView adView = null;
	
	/**
	 * When true, rtlReplace reverses the level text before inserting it; it is loaded from the
	 * "fixheb" preference at creation.
	 */
	private boolean m_fixHeb = false;
	/**
	 * Cleared by a display under 440 pixels tall or when Play services are unavailable; adView is
	 * created only while this stays true.
	 */
	boolean ads = true;
	
	/**
	 * Indexed 0 to 4, from practice to extreme; the index is the value stored as DefLevel and sent
	 * to MainGame as the level extra.
	 */
	ImageButton[] levelsArray= new ImageButton[5];
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.game_menu);
        
        m_tf = Typeface.createFromAsset (getAssets (), "fonts/architectsdaughter.ttf"); 
        
        // connect the buttons that represent the levels and their actions
        levelsArray[0] = (ImageButton) findViewById(R.id.level_practice);
        levelsArray[1] = (ImageButton) findViewById(R.id.level_easy);
        levelsArray[2] = (ImageButton) findViewById(R.id.level_medium);
        levelsArray[3] = (ImageButton) findViewById(R.id.level_hard);
        levelsArray[4] = (ImageButton) findViewById(R.id.level_extreme);
        
		// Must come before the ad block, because it may turn ads off.
		initializeScaling();
		
	    SharedPreferences  pref = getSharedPreferences("CategoriesMain", MODE_PRIVATE); 
	    m_fixHeb = pref.getBoolean("fixheb", false);
	        
	    this.getWindow().setSoftInputMode (
	    	      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	    // add category button
        ImageButton start_g = (ImageButton) findViewById(R.id.start_time_game);    
        start_g.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	initiateStartGame(MainGame.REGULAR_MODE);
            }
        });  
        
		// request the free banner!
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) !=
				ConnectionResult.SUCCESS)
			ads = false;

		// create the AdView and load a request.
		if (ads) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("YOUR_AD_UNIT_ID");
			// The ad container is made visible only here, after the banner has been attached to
			// it.
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout_gamemenu);
			adLayout.addView(adView);
			adLayout.setVisibility(LinearLayout.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		
		// initialize levels selection
		initLevelButtons();
        // check who's the username
        EditText nameEdit = (EditText) findViewById(R.id.nameEdit);
        nameEdit.setTypeface(m_tf);
        // An empty stored name leaves the field's layout text unchanged.
        String defUserName = pref.getString("DefUser", "");
        if (defUserName.length() > 0)
        	nameEdit.setText(defUserName);

        // event when the user changes its name - to save as default and remember.
        nameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit, down to a single keystroke, commits the whole current text as
				// DefUser synchronously.
				SharedPreferences pref = getSharedPreferences(
				"CategoriesMain",
				MODE_PRIVATE);
			    SharedPreferences.Editor mEditor = pref.edit();
			    mEditor.putString("DefUser",s.toString());
			    mEditor.commit();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			});
    }
    
    
   
    /*
     * start the help file
     */
    private void initiateBTHelp(){
    	Intent intent = new Intent(GameMenu.this, Help.class);
        intent.putExtra("helptype", Help.BT_HELP_TYPE);
        startActivityForResult(intent, 99);
    }
    
    private String rtlReplace (String orig, String holder)
    {
    	// Example: holder "Easy" with m_fixHeb set becomes "ysaE", which then replaces every "###"
    	// in orig.
    	if (m_fixHeb) holder = new StringBuffer(holder).reverse().toString();
    	return orig.replace("###", holder);
    }
    
    private void updateDifficultyText(ImageButton selectedButton)
    {
        TextView mainGameDifficulty = (TextView) findViewById(R.id.time_info);
        mainGameDifficulty.setTypeface(m_tf);
        // The tag is cast to String, so each level button needs a String tag. Tags longer than 4
        // characters are shown as they are; shorter ones are inserted into diff_levels through
        // rtlReplace.
        String bText = (String) selectedButton.getTag(); 
        if (bText.length() > 4)
        	mainGameDifficulty.setText(bText);
    	else {
        	String orig =  getResources().getString(R.string.diff_levels);
        	mainGameDifficulty.setText(rtlReplace(orig, bText));
    	}
    }
    
    /*
     * initialize the level buttons 
     */
    private void initLevelButtons() {
        SharedPreferences  pref = getSharedPreferences("CategoriesMain", MODE_PRIVATE);
        // Defaults to 1, the easy button; the stored value must lie in 0..4 to index levelsArray.
        int defLevel = pref.getInt("DefLevel", 1);
        ImageButton selectedButton = levelsArray[defLevel];
        selectedButton.setSelected(true);
        updateDifficultyText(selectedButton);

 
        for (int i=0;i<levelsArray.length;++i)
        	levelsArray[i].setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			handleLevelClicked(v);
        		}
        	});
    }
    /*
     * handle a selection of difficulty level (and save as default)
     */
    private void handleLevelClicked(View v) {
    	SharedPreferences  pref = getSharedPreferences("CategoriesMain", MODE_PRIVATE);
	    SharedPreferences.Editor mEditor = pref.edit();
    	// Buttons are compared by identity with the clicked view. Every other button is
    	// deselected, and the clicked one's index is committed as DefLevel and its text shown.
    	for (int i=0;i<levelsArray.length;++i) {
    		ImageButton b = levelsArray[i];
    		if (b != v) b.setSelected(false);
    		else {
        		b.setSelected(true);
        		mEditor.putInt("DefLevel", i);
        		mEditor.commit();
        		updateDifficultyText(b);
    		}
    	}	
    }
        
    /*
     * starting the main game (no bluetooth)
     */
    public void initiateStartGame(int gameMode){
    	startGame(gameMode);
    }
    
    /*
     * start the main game activity
     */
    public void startGame(int gameMode){
    	Intent intent = new Intent(GameMenu.this, MainGame.class);
        intent.putExtra("mode", gameMode);
        SharedPreferences pref = getSharedPreferences("CategoriesMain", MODE_PRIVATE);
        // The level comes from preferences rather than from the buttons, so it is the last clicked
        // index, or 1 if none was ever saved.
        int defLevel = pref.getInt("DefLevel", 1);
        intent.putExtra("level", defLevel);
        EditText et = (EditText) findViewById(R.id.nameEdit);
        intent.putExtra("player", et.getText().toString());
        // MAINGAME_ACT lets onActivityResult tell this return apart from the help screen's request
        // code 99.
        startActivityForResult(intent, MAINGAME_ACT);
    }
    
    /*
     * close the menu when the main game returns
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)    {
        // Any return from the game closes the menu with result 1, whatever its resultCode; other
        // request codes, such as 99, are ignored.
        if (requestCode == MAINGAME_ACT)
        {
        	setResult(1, null);
        	finish();
        }
    }
    
    public void onResume() {
    	super.onResume();
    }
    
 
    @Override
	public void onPause() {
       super.onPause();
    }

    @Override
	public void onDestroy() {
		// adView is non-null only when the ad block in onCreate ran.
		if (ads && adView != null)
			adView.destroy();
		super.onDestroy();
	}
    
	private void initializeScaling()
	{
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int height = metrics.heightPixels;
	    
	    // Uses the pixel height in the current orientation; for example, a 320-pixel-tall display
	    // turns the banner off.
	    if (height < 440) 
			ads = false;
	}
}
