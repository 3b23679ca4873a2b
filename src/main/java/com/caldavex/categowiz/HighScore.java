package com.caldavex.categowiz;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows the local top five of each level. Its static methods read and write all scores in the
 * "cats_score" preferences and can be called from other activities.
 */
public class HighScore extends Activity
{
 
	// constants
	static final int NUM_PLACES = 5;
	static final int FRIENDS_NUM_PLACES = 10;
	static final int NUM_LEVELS = 5;
	/**
	 * The order follows the level index, which is the first subscript of scores and the button
	 * order in GameMenu.
	 */
	static final String levels[] = {"Practice", "Easy", "Medium", "Hard", "Extreme"};
	
	// private vars
	private SharedPreferences preferences;
	private boolean m_tabsInitialized = false;
	Typeface m_tf;
	boolean ads = false;
	
	private double m_Xfactor = 1;
    private double m_Yfactor =  1;
    private double m_XRfactor = 1;
    private double m_YRfactor =  1;
    
	// score data holding
	private static class ScoreData {
		String name;
		String comment;
		String date;
		long   score;
	}
	static final String SCORE_STORE = "cats_score";
	/**
	 * Shared static storage, indexed [level][place]. Each level's entries are sorted by descending
	 * score, and empty (null) slots only follow the last entry. readScore reallocates every row
	 * from storage.
	 */
	private static ScoreData[][] scores = new ScoreData[NUM_LEVELS][];
	/**
	 * Stays null until readFriendsScore runs; addToMultiScores depends on it.
	 */
	private static ScoreData[] friendsScores;
	
	private int newScore = 0;
	private int newPlace = 0;

	
	// ------ activity and ui related functions ----
	/**
	 * Creates and sets up the score tabs
	 */
	@Override
    public void onCreate(Bundle b) {
		super.onCreate(b);
		
        m_tf = Typeface.createFromAsset (getAssets (), "fonts/architectsdaughter.ttf");
		
        initializeScaling();        
        startUI();
        // Must precede updateTable, because the score rows are only allocated by readScore.
        readScore(this);
        updateTable();
	} // end oncreate
	

	private void startUI() {
		if (!m_tabsInitialized) {
			// setup content for the ui
			setContentView(R.layout.highscore);
	        TextView list_title = (TextView) findViewById(R.id.highscores_title);
	        list_title.setTextColor(Color.RED);
	        list_title.setTextSize(20);
	        list_title.setTypeface(m_tf,Typeface.BOLD);
	        
	        // setup done button
			Button doneButton = (Button) findViewById(R.id.accept);
			doneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setResult(1, null);
					finish();
				}
			});
		} 
		
	}

	
	/**
	 * Updates the score table with appropriate score data
	 */
	private void updateTable() {
        TableLayout stats_table = (TableLayout) findViewById(R.id.scoreboard_timegame);
        // Null when the layout has no scoreboard table.
        if (stats_table == null) return;
        
        stats_table.removeAllViews();
        
        boolean hasLevel;
        
        newPlace = 0;
        
        // display score data for each level
        for (int i=0;i<NUM_LEVELS;++i) {
        	// credit the level
        	appendTitle(stats_table,levels[i]);
        	
        	// Remains true while no entry has been found for this level, and then triggers the "no
        	// results" row.
        	hasLevel = true;
        	
        	// display all level entries with valid score 
        	for (int j=0;j<NUM_PLACES;++j) {
        		if (scores[i][j] != null) {
        			appendRow(stats_table,j,scores[i][j],false);
        			hasLevel = false;
        		}
        	}
        	
        	// if no local scores for this level - inform user
        	if (hasLevel) 
        		appendEmptyLevel(stats_table);
        }
	}

	/**
	 * Notifies an user that we have no local info for the specific level
	 * @param tl
	 */
	private void appendEmptyLevel( TableLayout tl) {
        TableRow tr = new TableRow(this);
        tr.setPadding(0, 2, 0, 2);
        tr.setGravity(Gravity.CENTER);
        tr.setBackgroundColor(0x00000000);
       
        // create the info - no scores yet!
        TextView tv = new TextView(this);
        tv.setText(getResources().getString(R.string.no_results_yet));
        tv.setTextSize(20);
        tv.setTypeface(m_tf,Typeface.BOLD);
        tv.setTextColor(Color.BLUE);
        tv.setGravity(Gravity.CENTER);
        tr.addView(tv,new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        // add score table
        tl.addView(tr,new TableLayout.LayoutParams());
		
	}


	/**
	 * Appends a new title (level)
	 * @param tl
	 * @param levName
	 */
	private void appendTitle(TableLayout tl, String levName) {
        TableRow tr = new TableRow(this);
        tr.setPadding(0, 2, 0, 2);
        tr.setGravity(Gravity.CENTER);
        tr.setBackgroundColor(0x33999999);
       
        // title for the specific level
        TextView tv = new TextView(this);
        tv.setText(levName);
        tv.setTextSize(20);
        tv.setTypeface(tv.getTypeface(),Typeface.BOLD);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.CENTER);
        tr.addView(tv,new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        // add level title - hold for the scores to be filled up
        tl.addView(tr,new TableLayout.LayoutParams());		
	}


	/**
	 * Appends a new row with score data
	 * @param tableLayout : the layout to append the row to
	 * @param place : the row's place to append
	 * @param sd : the score data of the row
	 * @param scrollTo : whether the row should take the focus
	 */
	private void appendRow(TableLayout tableLayout, int place, ScoreData sd, boolean scrollTo) {
		
		long score = sd.score;
		String name = sd.name;
		String date = sd.date;
		String comment = sd.comment;
		
        setProgressBarVisibility(false);
        // prepare score table row
        TableRow tr = new TableRow(this);
        tr.setGravity(Gravity.CENTER);
        tr.setBackgroundColor(0x00000000);
       
        // place
        TextView tv = new TextView(this);
        tv.setTypeface(m_tf);
        tv.setTextColor(Color.BLUE);
        // Only places below 10 are numbered, so all five local places get a number.
        if (place < FRIENDS_NUM_PLACES) tv.setText(Integer.toString(place+1)+". ");
        // The current pixel size is scaled by 1.2, truncated and set in pixels, e.g. 14.0 gives 16.
        float sz = (int) (tv.getTextSize()* (1.2));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
        tv.setGravity(Gravity.CENTER);
        tr.addView(tv,new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        TextView tv1 = new TextView(this);
        tv1.setTextColor(Color.BLUE);
        tv1.setTypeface(m_tf);
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
        // name
        tv1.setText(new StringBuffer(name).append("   ").toString(), TextView.BufferType.SPANNABLE);
        tv1.setPadding(10 , 3, 10 , 3);
        tr.addView(tv1,new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        
        // score
        TextView tv2 = new TextView(this);
		// A negative score leaves the cell blank.
		String scr = score >= 0 ? Long.toString(score) : "";
        tv2.setText(scr);
        tv2.setTypeface(m_tf);
        tv2.setPadding(10 , 3, 15 , 3);
        tv2.setTextColor(Color.BLUE);
        tv2.setGravity(Gravity.RIGHT);
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
        tr.addView(tv2,new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        
        // add score table
        tableLayout.addView(tr,new TableLayout.LayoutParams());
        
        if (scrollTo) {
        	tr.setFocusableInTouchMode(true);
        	tr.requestFocus();
        }
		
	}

    /**
     * sets name and date into the text view component
     * @param tv
     * @param name
     * @param date
     */
    private void setNameDateComments(TextView tv, String name, String date, String comments) {
        StringBuffer sb = new StringBuffer(name).append("   ").append(date);
        // set text
        tv.setText(sb.toString(),TextView.BufferType.SPANNABLE);
        // make name bold
        ((Spannable)tv.getText()).setSpan(new StyleSpan(Typeface.BOLD),0,  name.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tv.setPadding(0 , 3, 0 , 3);
    }
	
	// ---------------- storage functions -------------------
    /**
     * Adds a score to the list
     */
    public static void addScore(Context context, String name, String comment, int score, int level) {
    	// The date uses the device's short date format.
    	String currentDateTimeString = DateFormat.getDateFormat(context.getApplicationContext()).format(new Date());
		readScore(context);
		
		int place = -1;
		for (int i=0;i<NUM_PLACES;++i) {
			// The place is the first slot that is empty or holds a lower score, so ties rank after
			// existing equal scores. Example: with 50, 40, 30 stored, a new 40 takes place 2.
			if ((scores[level][i] == null) || (score > scores[level][i].score)) {
				place = i;
				break;
			}
		}
		// A score that beats none of the five places changes nothing and writes nothing.
		if (place < 0) { 
			return;
		}
		
		ScoreData sdTmp = new ScoreData();
		sdTmp.name = name; sdTmp.comment = comment; sdTmp.date = currentDateTimeString; sdTmp.score = score;
		
		// Shifts entries down from place onward; the entry in the last place is dropped. Example:
		// inserting at place 1 moves old places 1..3 to 2..4, and old place 4 falls off.
		for (int i=place;i<NUM_PLACES;++i) {
			ScoreData sdNext = scores[level][i];
			scores[level][i] = sdTmp;
			sdTmp = sdNext;
		}
		
		writeScore(context);
    }
    
    /**
     * add score for top 10
     * @param context
     * @param name
     * @param score
     */
    private static void addToMultiScores(Context context, String name, int score) { 
    	// Same ranking as addScore, but on the ten-place friends list. It does not persist
    	// anything; the caller writes the list.
    	int place = -1;
		for (int i=0;i<FRIENDS_NUM_PLACES;++i) {
			if ((friendsScores[i] == null) || (score > friendsScores[i].score)) {
				place = i;
				break;
			}
		}
		if (place < 0) { 
			return;
		}
		
		String currentDateTimeString = DateFormat.getDateFormat(context.getApplicationContext()).format(new Date());
		
		ScoreData sdTmp = new ScoreData();
		sdTmp.name = name; sdTmp.comment = ""; sdTmp.date = currentDateTimeString; sdTmp.score = score;
		for (int i=place;i<FRIENDS_NUM_PLACES;++i) {
			ScoreData sdNext = friendsScores[i];
			friendsScores[i] = sdTmp;
			sdTmp = sdNext;
		}
    }
    
    /**
     * add score for both players of a vs game
     * @param context
     * @param dest
     * @param destScore
     * @param myName
     * @param myScore
     */
    public static void addMultiScore(Context context, String dest, int destScore, String myName, int myScore) {
    	// One read, two inserts and one write, so the second insert already sees the first.
    	readFriendsScore(context);
		addToMultiScores(context,dest,destScore);
		addToMultiScores(context,myName,myScore);
		writeFriendsScore(context);
    }

    /**
     * reads the scores list stored in shared preferences
     * the scores list includes: place name date and comments.
     */
    public static void readScore(Context context) {
 		SharedPreferences scoreBoardPrefs = context.getSharedPreferences(SCORE_STORE, MODE_PRIVATE);
		for (int i=0;i<NUM_LEVELS;++i) {
			scores[i] = new ScoreData[NUM_PLACES];
			
			for (int j=0;j<NUM_PLACES;++j) {
				// The key suffix is "place,level", e.g. place 2 of level 3 gives "2,3" and the key
				// "score2,3".
				String id = Integer.toString(j)+","+Integer.toString(i);
				// The default -1 marks an empty slot; only scores >= 0 are loaded.
				long score = scoreBoardPrefs.getLong("score"+id,-1);
			
	        	if (score >= 0) {
	        		scores[i][j] = new ScoreData();
	        		scores[i][j].name = scoreBoardPrefs.getString("name"+id, "No Name");
	        		scores[i][j].comment = scoreBoardPrefs.getString("comment"+id, "---");
	        		scores[i][j].date = scoreBoardPrefs.getString("date"+id, "12/12/12");
	        		scores[i][j].score = score;
	        	}
			}
		}
    }
    
    /**
     * reads the top 10 list stored in shared preferences
     * the scores list includes: place name date and comments.
     */
    public static void readFriendsScore(Context context) {
    	
 		SharedPreferences scoreBoardPrefs = context.getSharedPreferences(SCORE_STORE, MODE_PRIVATE);
		friendsScores = new ScoreData[FRIENDS_NUM_PLACES];

		for (int j=0;j<FRIENDS_NUM_PLACES;++j) {
			// Friends keys carry only the place, with an "f" prefix, e.g. "fscore7".
			String id = Integer.toString(j);
			long score = scoreBoardPrefs.getLong("fscore"+id,-1);
			
        	if (score >= 0) {
        		friendsScores[j] = new ScoreData();
        		friendsScores[j].name = scoreBoardPrefs.getString("fname"+id, "No Name");
        		friendsScores[j].comment = scoreBoardPrefs.getString("fcomment"+id, "---");
        		friendsScores[j].date = scoreBoardPrefs.getString("fdate"+id, "12/12/12");
        		friendsScores[j].score = score;
        	}
		}
    }
  

    /**
     * write score into the preferences file
     */
    public static void writeScore(Context context) {
 		SharedPreferences scoreBoardPrefs = context.getSharedPreferences(SCORE_STORE, MODE_PRIVATE);
		// Enter the place into the preferences file
        SharedPreferences.Editor scoreEditor = scoreBoardPrefs.edit();
		for (int i=0;i<NUM_LEVELS;++i) {
			for (int j=0;j<NUM_PLACES;++j) {
				String id = Integer.toString(j)+","+Integer.toString(i);
				ScoreData sd = scores[i][j];
				// Once filled, a slot never becomes empty again, because addScore only shifts
				// entries downward. So null slots never leave keys that need removing.
				if (sd != null) {
					scoreEditor.putString("name"+id, sd.name);
					scoreEditor.putString("comment"+id, sd.comment);
					scoreEditor.putString("date"+id, sd.date);
					scoreEditor.putLong("score"+id, sd.score);
				}
			}
		}
		scoreEditor.commit();	    	
    }   
    
    /**
     * write friends topScore into the preferences file
     */
    public static void writeFriendsScore(Context context) {
 		SharedPreferences scoreBoardPrefs = context.getSharedPreferences(SCORE_STORE, MODE_PRIVATE);
		// Enter the place into the preferences file
        SharedPreferences.Editor scoreEditor = scoreBoardPrefs.edit();
		for (int j=0;j<FRIENDS_NUM_PLACES;++j) {
			String id = Integer.toString(j);
			ScoreData sd = friendsScores[j];
			if (sd != null) {
				scoreEditor.putString("fname"+id, sd.name);
				scoreEditor.putString("fcomment"+id, sd.comment);
				scoreEditor.putString("fdate"+id, sd.date);
				scoreEditor.putLong("fscore"+id, sd.score);
			}
		}
		scoreEditor.commit();	    	
    }   

    //-----------------------------
    /**
     * gets the score for the requested level
     */
    public static int getScore(Context context, String level, int phase) {  
	    return 0;
    }
 
    // calibration
	 // scaling 
    private int X(int value) {
    	// Each scaling helper multiplies by its factor and truncates. For example, with a 480 px
    	// width, X(100) = 150.
    	return  (int) (value*m_Xfactor);
    }
    private int XR(int value) {
    	return  (int) (value*m_XRfactor);
    }
    private int Y(int value) {
    	return  (int) (value*m_Yfactor);
    }
    
    private int YR(int value) {
    	return  (int) (value*m_YRfactor);
    }
    
    private int F(int value) {
    	return  (int) (value*m_Xfactor);
    }
    
	 
	 private void initializeScaling()
	 {
		 
		// for the ads banner - we need more space on top
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int height = metrics.heightPixels;
	    int width = metrics.widthPixels;

	    // With ads forced off, no 50 px is reserved for a banner in the height factor.
	    ads = false;
	    // Factors are relative to a 320 x 483 reference. For example, 480 x 800 gives X 1.5 and Y
	    // about 1.656. XR and YR keep these values before the clamping below.
	    m_Xfactor = ( width/320.0);
	    m_XRfactor = m_Xfactor;
	    m_YRfactor = m_Yfactor = ( (height-(ads ? 50 : 0))/483.0);
	    
	    if (m_Xfactor < 0.65) m_Xfactor = 0.65;
	    // Values above 1.68 become 1.67.
	    if (m_Xfactor > 1.68) m_Xfactor = 1.67;
	    
	    // The Y factor is clamped to 0.6..1.6, so the 800 px example becomes 1.6.
	    if (m_Yfactor < 0.6) m_Yfactor = 0.6;
	    if (m_Yfactor > 1.6) m_Yfactor = 1.6;
	 }

} // end main class
