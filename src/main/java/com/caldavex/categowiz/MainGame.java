/*
 * Runs a single game screen for a letter-and-categories word game. A letter is chosen by tapping a
 * spinning letter, or arrives from outside through letterSelectedByOther. The player then fills
 * eight category boxes with words starting with that letter, typing on an in-app keyboard.
 * onCreate reads the mode, level and player from the intent, loads preferences and computes scale
 * factors, then calls startGame. startGame rebuilds the round: initialize wires the keyboard and
 * icons, selectLetter or disableUI shows the letter overlay, and startUI builds the category rows.
 * A round ends when the hourglass runs out or the finish button is pressed, which runs
 * userFinished, then cleanAnimations, then checkAnswers, then showAnswersDialog. The results
 * screen's continue button starts another round until m_gamesLeft is used up. The static flags
 * s_spinning and s_finishedState stop the repeating letter-spin and timer callbacks.
 */
package com.caldavex.categowiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the listener of the on-screen KeyboardView, so onKey and onText receive every key
 * press and route it into whichever EditText currently holds focus.
 */
public class MainGame extends Activity implements
	OnKeyboardActionListener {

	// /////////////////////////////////////
	// Constants
	// /////////////////////////////////////
	private final int SPECIAL_KEY_BS = 28;
	/**
	 * Level 0 is the practice level: getSecondsForCurrentLevel gives it 1000 seconds, and the
	 * selectLetter path never starts the hourglass for it.
	 */
	static int PRACTICE_LEVEL_IDX = 0;

	static String HARD_LEVEL = "HARD";
	static String PRACTICE_LEVEL = "PRACTICE";
	static String EXTREME_LEVEL = "EXTREME";
	static String MEDIUM_LEVEL = "MEDIUM";
	static String EASY_LEVEL = "EASY";
	/**
	 * ANSWER_FONT_SIZE sizes the results message in showAnswersDialog. HANDWRITE_FONT_SIZE sizes
	 * the category boxes when the handwriting font preference is on.
	 */
	static int ANSWER_FONT_SIZE = 25;
	static int HANDWRITE_FONT_SIZE = 18;

	/**
	 * checkAnswers writes this text into blank boxes. isRealWrongExists, doAppeal and
	 * getResultsStr then treat a box holding exactly this text as having no answer.
	 */
	static String EMPTY_WORD = "Empty";
	/**
	 * Compared against the "mode" intent extra. BT_MODE skips local letter selection, the timer,
	 * score accumulation, the final score dialog and the high-score save.
	 */
	static int REGULAR_MODE = 0;
	static int PRACTICE_MODE = 1;
	static int BT_MODE = 2;

	static String GIRL_STR = "Girl";
	static String BOY_STR = "Boy";
	static String FIRST_LETTER = "A";

	/**
	 * Rounds per session. Each call to selectLetter or waitForLetter decrements m_gamesLeft once,
	 * and startGame refills it when it has reached zero or below.
	 */
	static int NUM_GAMES = 10;

	/**
	 * Number of category boxes per round. Getting all of them right is what earns the 2-point
	 * bonus and extends m_successInARow.
	 */
	private final int SUBJECTS_NUM = 8;

	/**
	 * Pool that spinLetter cycles through. m_letters starts as a copy of this, loses each chosen
	 * letter, and is reset to it when two or fewer letters remain.
	 */
	static String ALL_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWYZ";

	// Animation
	final long HG_IMAGES = 17;
	/**
	 * Background task handle.
	 */
	final Handler mHandler = new Handler();

	/**
	 * Hour-glass images.
	 */
	final int[] HGImages = new int[] { R.drawable.nhg00, R.drawable.nhg01,
			R.drawable.nhg02, R.drawable.nhg03, R.drawable.nhg04,
			R.drawable.nhg05, R.drawable.nhg06, R.drawable.nhg07,
			R.drawable.nhg08, R.drawable.nhg09, R.drawable.nhg10,
			R.drawable.nhg11, R.drawable.nhg12, R.drawable.nhg13,
			R.drawable.nhg14, R.drawable.nhg15, R.drawable.nhg16 };

	/**
	 * Repeating hourglass step created by timerAnimation. cleanAnimations removes it from mHandler
	 * and clears it when the round ends.
	 */
	Runnable mUpdateTimeTask = null;
	/**
	 * A single AnimationDrawable kept for the whole activity. timerAnimation adds frames to it and
	 * attaches it as the timer's background, and cleanAnimations stops it.
	 */
	final AnimationDrawable animation = new AnimationDrawable();
	/**
	 * Set by startTimerAnimation so its animation listener can reset the image when the intro
	 * animation ends.
	 */
	ImageView timerView = null;
	
	// /////////////////////////////////////
	// Members
	// /////////////////////////////////////
	static private boolean s_spinning = false;
	/**
	 * Set true by userFinished and false by startGame. Timer code checks it before scheduling
	 * another tick, so nothing is re-posted once the round has ended.
	 */
	static private boolean s_finishedState = false;
	/**
	 * Toggles the behaviour of the big letter's click handler: the first tap starts spinning, the
	 * next tap stops it and fixes the letter.
	 */
	private boolean m_isSpinning = false;
	/**
	 * Letters still available to spin. A letter is removed once it is chosen, so later rounds in
	 * the session do not repeat it.
	 */
	private String m_letters = ALL_LETTERS;
	/**
	 * onKey maps key code n to character n-1 of this string. Codes 1 to 26 give A to Z and code 27
	 * gives the trailing space; higher codes go to handleSpecialKey.
	 */
	private String m_keysLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ ";
	/**
	 * Index into m_letters of the letter currently shown while spinning. It is reset to 0 when a
	 * spin starts and in initialize.
	 */
	static private int m_selectedIndex;
	private Typeface m_tf;
	/**
	 * Read from the "CategoriesMain" preferences in onCreate. They select the handwriting font,
	 * which of the two keyboard views is used, and digit reversal in rtlReplace.
	 */
	private boolean m_useHandWriting = true,
			m_useTransparentKeyboard = true, m_fixHeb = false;
	/**
	 * Overlay FrameLayout that selectLetter or waitForLetter adds on top of frameLayout1. Its
	 * children are set to GONE once the letter animation finishes.
	 */
	private FrameLayout parent;
	private AdView adView = null;
	private AdRequest adreq;
	/**
	 * Category icons scaled to X(50) by Y(50). initialize only builds the array while it is null,
	 * so the scaled bitmaps are reused for every later round.
	 */
	private Bitmap[] resizedCat;

	int m_mode = REGULAR_MODE, m_gamesLeft = NUM_GAMES;
	/**
	 * Cleared in onCreate when Google Play services is unavailable, and in initializeScaling when
	 * the screen is under 440 pixels tall.
	 */
	boolean ads = true;
	/**
	 * Scale factors relative to a 320 by 483 reference layout. X and Y are clamped to the ranges
	 * 0.65 to 4 and 0.60 to 4; the R variants keep the raw ratio.
	 */
	private double m_Xfactor = 1, m_Yfactor = 1;
	private double m_XRfactor = 1, m_YRfactor = 1;
	/**
	 * Result-screen buttons, recreated by every showAnswersDialog call. The showMe click handler
	 * hides appeal through this field.
	 */
	ImageButton appeal = null, cont = null, showMe = null;
	/**
	 * Level 0 to 4, as mapped in getSecondsForCurrentLevel and levelIntToStr. Any other value
	 * falls back to 80 seconds and the EASY label.
	 */
	int m_level = 1;
	private Activity m_context;
	/**
	 * m_score accumulates over all rounds of the session and is saved in onDestroy. m_otherScore
	 * changes only through addMultiScores. m_successInARow counts consecutive perfect rounds.
	 */
	private int m_score = 0, m_otherScore = 0, m_successInARow = 0;
	private boolean[] m_stars = new boolean[10];
	private Dictionary m_dictionary;
	private ImageButton m_finishedBut;
	/**
	 * m_boxesNum counts the rows added by addUICategory. initialize resets it to 0 before startUI
	 * adds eight, so every loop over the boxes is bounded by it.
	 */
	private int m_boxesNum = 0, m_curBoxIndex;
	/**
	 * Parallel arrays indexed by category position: the input box, its right/wrong mark button,
	 * and its focus ellipse.
	 */
	private EditText[] m_boxes = new EditText[SUBJECTS_NUM];
	private ImageView[] m_answers = new ImageView[SUBJECTS_NUM];
	private ImageView[] m_ellipses = new ImageView[SUBJECTS_NUM];

	/**
	 * Entry i is the icon for category i; addUICategory pairs resizedCat[i] with the hint
	 * m_categories[i], so this order must match the Categories string array.
	 */
	private int[] m_icons = new int[] { R.drawable.world, R.drawable.city,
			R.drawable.animal, R.drawable.plant, R.drawable.still,
			R.drawable.boy, R.drawable.girl, R.drawable.occupation };

	/**
	 * The big-letter views are static and are replaced each round when selectLetter or
	 * waitForLetter builds a new overlay.
	 */
	private static ImageView m_arrowView, m_letterSelectionView;
	private static TextView m_selectedLetter;
	/**
	 * The round's letter. Answers are compared against it char for char, so case matters: a box
	 * starting with a lowercase letter counts as wrong.
	 */
	private char m_activeLetter;
	private String[] m_categories;
	private String[][] m_keys = { { "Q", "W", "E", "R", "T", "Y", "U", "I",
			"O", "P" }, { "A", "S", "D", "F", "G", "H", "J", "K", "L" },
			{ "Z", "X", "C", "V", "@SPACE", "B", "N", "M", "@BS" } };

	/**
	 * One Keyboard built from R.layout.my_keyboard, shown in whichever KeyboardView the
	 * transparent-keyboard preference selects.
	 */
	Keyboard myKeyboard;
	KeyboardView myKeyboardView;

	// /////////////////////////////////////
	// Initializers
	// /////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = this;
		Bundle extras = getIntent().getExtras();
		// Without extras the game defaults to regular mode, level 1 and an empty player name. If
		// extras exist but a key is missing, Bundle.getInt yields 0, which means REGULAR_MODE and
		// practice level 0.
		m_mode = (extras != null) ? extras.getInt("mode") : REGULAR_MODE;
		m_level = (extras != null) ? extras.getInt("level") : 1;
		m_player = (extras != null) ? extras.getString("player") : "";
		// Loaded once per activity. It is applied to the boxes and the results message only when
		// m_useHandWriting is on.
		m_tf = Typeface.createFromAsset(m_context.getAssets(),
				"fonts/architectsdaughter.ttf");

		m_dictionary = Dictionary.getInstance(MainGame.this); // Get instance
		// Any status other than SUCCESS disables ads, so no AdView is ever created in startGame.
		int googlePlayStat = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());
		// No ads without Google Play services
		if (googlePlayStat != ConnectionResult.SUCCESS) {
			ads = false;
		}

		SharedPreferences settings = getSharedPreferences(
				"CategoriesMain", MODE_PRIVATE);
		// Get From Shared Preferences
		m_useHandWriting = settings.getBoolean("usehandwrite", true);
		m_useTransparentKeyboard = settings.getBoolean("usetranskeyboard",
				true);
		m_fixHeb = settings.getBoolean("fixheb", false);
		// Must run before startGame: initialize and addUICategory size views and icons through X,
		// Y and XR. It may also turn ads off, which changes both the Y factor and startGame's ad
		// setup.
		initializeScaling();
		m_gamesLeft = NUM_GAMES;
		// false skips the teardown of ad and game views, which do not exist yet on the first
		// round.
		startGame(false);
	}

	/**
	 * Saves the accumulated score outside BT_MODE before the ad is destroyed and the activity torn
	 * down.
	 */
	public void onDestroy() {
		saveScore();
		if (ads && adView != null)
			adView.destroy();
		super.onDestroy();
	}

	/*
	 * Set and show the hourglass image for initial state
	 */
	private void startTimerAnimation() {
		// Plays the starthg intro on the hourglass. Its end listener starts the real countdown
		// unless the round was already finished while the intro ran.
		timerView = (ImageView) findViewById(R.id.timerView);

		timerView.setImageResource(R.drawable.nhg00);
		Animation starthg = AnimationUtils.loadAnimation(this, R.anim.starthg);
		starthg.setAnimationListener(new AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				timerView.setImageResource(R.drawable.nhg00);
				if (!s_finishedState)
					timerAnimation();
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationStart(Animation arg0) {
			}
		});
		timerView.startAnimation(starthg);
	}

	/**
	 * Get the amount of time in seconds per level
	 */
	private int getSecondsForCurrentLevel() {
		// Round length in seconds. For example, level 2 gives 60 seconds, which timerAnimation
		// spreads across the hourglass images.
		switch (m_level) {
		case 0:
			return 1000;
		case 1:
			return 90;
		case 2:
			return 60;
		case 3:
			return 45;
		case 4:
			return 25;
		default:
			return 80;
		}
	}

	/**
	 * Handle the hour glass animation.
	 */
	private void timerAnimation() {
		// Six 200 ms frames in the order 0,1,2,3,2,1, so the looping background swings back and
		// forth without a jump.
		animation.addFrame(getResources().getDrawable(R.drawable.nhganim0), 200);
		animation.addFrame(getResources().getDrawable(R.drawable.nhganim1), 200);
		animation.addFrame(getResources().getDrawable(R.drawable.nhganim2), 200);
		animation.addFrame(getResources().getDrawable(R.drawable.nhganim3), 200);
		animation.addFrame(getResources().getDrawable(R.drawable.nhganim2), 200);
		animation.addFrame(getResources().getDrawable(R.drawable.nhganim1), 200);

		animation.setOneShot(false); // false: if you want to repeat the
										// animation

		/**
		 * We need to add the AnimationDrawable to a view. Create a new View and
		 * assign it the background - the AnimationDrawable - using
		 * View.setBackgroundDrawable().
		 **/

		final ImageView timerView = (ImageView) findViewById(R.id.timerView);
		timerView.setBackgroundDrawable(animation);

		// The Handler is built on the UI thread and sendMessage queues the start, so
		// animation.start() runs on a later pass of the message loop, after the drawable has been
		// set as the background.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				animation.start();
			}
		};
		handler.sendMessage(new Message());
		// The view tag holds the index of the hourglass image currently shown, starting at 0 for
		// nhg00.
		timerView.setTag(0);

		// Milliseconds per hourglass step, using integer division. Level 1 gives 90000 / 17 = 5294
		// ms.
		final long every = (1000 * getSecondsForCurrentLevel()) / HG_IMAGES;

		mUpdateTimeTask = new Runnable() {
			public void run() {
				long start = SystemClock.uptimeMillis();
				// Each tick shows the next image. When val reaches 16, the last of the 17 images,
				// the round ends, so level 1 lasts 16 × 5294 = 84704 ms after the countdown
				// starts.
				int val = (Integer) timerView.getTag() + 1;
				timerView.setImageResource(HGImages[val]);
				if (val + 1 >= HG_IMAGES) {
					userFinished(true);
				} else {
					timerView.setTag(val);
					if (!s_finishedState) {
						// Scheduled from the moment this tick started, so the time spent inside
						// run() does not stretch the interval.
						mHandler.postAtTime(this, start + every);
					}
				}
			}
		};

		// Drops any tick still pending from an earlier schedule before posting the first tick of
		// this countdown.
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (!s_finishedState) {
			mHandler.postDelayed(mUpdateTimeTask, every);
		}

	}

	public int getGamesLeft() {
		return m_gamesLeft;
	}

	public int getMyScore() {
		return m_score;
	}

	public int getOtherScore() {
		return m_otherScore;
	}

	/**
	 * Adds both players' round scores to the running totals that getMyScore and getOtherScore
	 * return.
	 */
	public void addMultiScores(int myScore, int otherScore) {
		m_score += myScore;
		m_otherScore += otherScore;
	}

	/**
	 * Spin letter - in a period of time, succeed letters in the current alphabet
	 */
	private void spinLetter(final TextView letterView) {
		// This local handler and runnable are separate from the timer fields, so cleanAnimations
		// does not touch them. Spinning stops only when s_spinning is cleared.
		final Handler mHandler = new Handler();
		Runnable mUpdateTimeTask = new Runnable() {
			long mStartTime = System.currentTimeMillis();

			public void run() {
				// Advances to the next letter in m_letters, wrapping to 0 past the end, and shows
				// it on the tapped view.
				if (s_spinning) {
					m_selectedIndex++;
					if (m_selectedIndex >= m_letters.length()) {
						m_selectedIndex = 0;
					}
					final char c = m_letters.charAt(m_selectedIndex);
					MainGame.this.runOnUiThread(new Runnable() {
						public void run() {
							letterView.setText(Character.toString(c));
						}
					});
				}
				// Re-posts itself every 80 ms only while s_spinning holds. Once the click handler
				// clears the flag, at most one pending tick runs and does nothing.
				if (s_spinning) {
					long INTERVAL = 80;
					mHandler.postDelayed(this, INTERVAL);
				}
			}
		};
		// Refills the pool once two or fewer letters remain. Without the refill, very few letters
		// would be left to spin through late in a long session.
		if (m_letters.length() <= 2)
		{
			m_letters = ALL_LETTERS;
		}
		long INTERVAL = 80;
		mHandler.postDelayed(mUpdateTimeTask, INTERVAL);
		// The index and flag are set right after posting. The first tick runs 80 ms later, so it
		// sees s_spinning true and starts from index 0.
		m_selectedIndex = 0;
		s_spinning = true;

	}

	/**
	 * Replaces the "###" placeholder in a resource string with the number. With the fixheb
	 * preference on, the digits are reversed first, so 12 is inserted as "21".
	 */
	private String rtlReplace(String strToChange, int num) {
		
		String strNum = Integer.toString(num);
		if (m_fixHeb)
		{
			strNum = new StringBuffer(strNum).reverse().toString();
		}
		strToChange = strToChange.replace("###", strNum);
		return strToChange;
		
	}
	/**
	 * Make the player wait for an incoming letter (after first letter was
	 * selected)
	 */
	public void waitForLetter() {
		// Builds the same overlay as selectLetter, but with no arrow and no click handler. It
		// shows "?" until letterSelectedByOther supplies the letter.
		FrameLayout fl = (FrameLayout) findViewById(R.id.frameLayout1);

		parent = new FrameLayout(MainGame.this);
		parent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		fl.addView(parent);

		m_letterSelectionView = new ImageView(MainGame.this);
		Bitmap lightBit = BitmapFactory.decodeResource(getResources(),
				R.drawable.select_letter);
		m_letterSelectionView.setImageBitmap(lightBit);
		m_letterSelectionView.setAlpha(110);

		m_letterSelectionView.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		m_letterSelectionView.setPadding(15, 15, 15, 15);
		parent.addView(m_letterSelectionView);

		LinearLayout scoreBar = new LinearLayout(MainGame.this);
		scoreBar.setOrientation(LinearLayout.VERTICAL);
		scoreBar.setWeightSum(100);
		scoreBar.setGravity(Gravity.CENTER_HORIZONTAL);
		scoreBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		TextView levelText = new TextView(MainGame.this);
		levelText.setTextSize(25);
		levelText.setTextColor(Color.CYAN);
		levelText.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 20));
		levelText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		if (m_mode == BT_MODE) {
			levelText.setText("   ");
		} else {
			levelText.setText(getResources().getString(R.string.level_txt)
					.replace("###", levelIntToStr(m_level)));
			levelText.setSingleLine();
		}
		scoreBar.addView(levelText);

		TextView gamesleft = new TextView(MainGame.this);
		gamesleft.setTextSize(30);
		gamesleft.setSingleLine();
		gamesleft.setTextColor(Color.YELLOW);
		gamesleft.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 2));
		gamesleft.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		String str = "";
		// Plural text for more than one game left, singular for one, and empty otherwise. The
		// decrement comes after, so the first round shows 10 and leaves m_gamesLeft at 9.
		if (m_gamesLeft > 1) {
			str = rtlReplace(getResources().getString(R.string.games_left), m_gamesLeft);
		} else if (m_gamesLeft == 1) {
			str = getResources().getString(R.string.single_game_left);
		}
		m_gamesLeft--;
		gamesleft.setText(str);
		scoreBar.addView(gamesleft);

		TextView instText = new TextView(MainGame.this);
		instText.setTextSize(30);
		instText.setTextColor(Color.WHITE);
		instText.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 2));
		instText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		instText.setText(getResources().getString(R.string.wait_for_a_letter));
		instText.setSingleLine();
		scoreBar.addView(instText);

		parent.addView(scoreBar);

		// A RelativeLayout layered over the score bar so the large letter can be centred in the
		// overlay.
		RelativeLayout rl = new RelativeLayout(MainGame.this);
		rl.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		parent.addView(rl);
		m_selectedLetter = new TextView(MainGame.this);
		m_selectedLetter.setTextSize(150);
		m_selectedLetter.setTextColor(Color.WHITE);
		m_selectedLetter.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		m_selectedLetter.setText("?");
		rl.addView(m_selectedLetter, params);

	}

	/**
	 * 
	 * @param activeLetter
	 *            - the letter selected by the other player
	 */
	public void letterSelectedByOther(char activeLetter) {

		// Requires waitForLetter to have run first, since parent and m_selectedLetter are built
		// there.
		parent.invalidate();

		m_activeLetter = activeLetter;
		TextView letter = (TextView) findViewById(R.id.letter_txt);
		letter.setText(Character.toString(m_activeLetter));

		// Rebuilds m_letters without every occurrence of the chosen letter. For example, "ABC"
		// with B chosen becomes "AC", so spinLetter will not offer B again this session.
		String tmp = ""; // removing selected letter
		for (int i = 0; i < m_letters.length(); i++) {
			if (m_letters.charAt(i) == m_activeLetter)
				continue;
			tmp += m_letters.charAt(i);
		}
		m_letters = tmp;
		m_selectedLetter.setTextColor(Color.RED);
		m_selectedLetter.setText(Character.toString(m_activeLetter));

		final Animation an = AnimationUtils.loadAnimation(m_context,
				R.anim.selectedletter);
		an.setAnimationListener(new AnimationListener() {

			// When the reveal animation ends, the overlay is hidden and the keyboard and
			// navigation buttons appear. Unlike the selectLetter path, no hourglass is started
			// here.
			public void onAnimationEnd(Animation animation) {
				m_selectedLetter.setClickable(false);

				for (int i = 0; i < parent.getChildCount(); i++) {
					parent.getChildAt(i).setVisibility(View.GONE);
				}

				TextView letter = (TextView) m_context
						.findViewById(R.id.letter_txt);
				letter.setVisibility(View.VISIBLE);
				myKeyboardView.setVisibility(View.VISIBLE);

				ImageButton finishedBTN = (ImageButton) findViewById(R.id.finished_but);
				finishedBTN.setVisibility(View.VISIBLE);
				finishedBTN = (ImageButton) findViewById(R.id.next_but);
				finishedBTN.setVisibility(View.VISIBLE);
				finishedBTN = (ImageButton) findViewById(R.id.prev_but);
				finishedBTN.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

		});
		m_selectedLetter.startAnimation(an);

	}

	/**
	 * Hides the chosen keyboard with INVISIBLE, keeping its space, and removes the other with
	 * GONE. It also hides the finish and navigation buttons until a letter is chosen.
	 */
	private void disableUI() {
		if (m_useTransparentKeyboard) {
			KeyboardView khw = (KeyboardView) findViewById(R.id.myKeyboardViewXMLTrans);
			khw.setVisibility(View.INVISIBLE);
			khw = (KeyboardView) findViewById(R.id.myKeyboardViewXMLReg);
			khw.setVisibility(View.GONE);
		} else {
			KeyboardView khw = (KeyboardView) findViewById(R.id.myKeyboardViewXMLReg);
			khw.setVisibility(View.INVISIBLE);
			khw = (KeyboardView) findViewById(R.id.myKeyboardViewXMLTrans);
			khw.setVisibility(View.GONE);
		}

		ImageButton ib = (ImageButton) findViewById(R.id.finished_but);
		ib.setVisibility(View.INVISIBLE);
		ib = (ImageButton) findViewById(R.id.next_but);
		ib.setVisibility(View.INVISIBLE);
		ib = (ImageButton) findViewById(R.id.prev_but);
		ib.setVisibility(View.INVISIBLE);

	}

	/**
	 * Let first player to select letter in Regular/Practice modes
	 */
	public void selectLetter() {
		// Builds the letter overlay and decrements m_gamesLeft. The first tap on the letter starts
		// spinning; the second tap fixes the letter and starts the round.
		disableUI();
		FrameLayout fl = (FrameLayout) findViewById(R.id.frameLayout1);

		parent = new FrameLayout(MainGame.this);
		parent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		fl.addView(parent);

		m_letterSelectionView = new ImageView(MainGame.this);
		Bitmap lightBit = BitmapFactory.decodeResource(getResources(),
				R.drawable.select_letter);
		m_letterSelectionView.setImageBitmap(lightBit);
		m_letterSelectionView.setAlpha(110);

		m_letterSelectionView.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		m_letterSelectionView.setPadding(15, 15, 15, 15);
		parent.addView(m_letterSelectionView);

		LinearLayout scoreBar = new LinearLayout(MainGame.this);
		scoreBar.setOrientation(LinearLayout.VERTICAL);
		scoreBar.setWeightSum(100);
		scoreBar.setGravity(Gravity.CENTER_HORIZONTAL);
		scoreBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		TextView levelText = new TextView(MainGame.this);
		levelText.setTextSize(25);
		levelText.setTextColor(Color.CYAN);
		levelText.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 20));
		levelText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		if (m_mode == BT_MODE) {
			levelText.setText("   ");
		} else {
			levelText.setText(getResources().getString(R.string.level_txt)
					.replace("###", levelIntToStr(m_level)));
			levelText.setSingleLine();
		}
		scoreBar.addView(levelText);

		TextView gamesleft = new TextView(MainGame.this);
		gamesleft.setTextSize(30);
		gamesleft.setSingleLine();
		gamesleft.setTextColor(Color.YELLOW);
		gamesleft.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 2));
		gamesleft.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		String str = "";
		if (m_gamesLeft > 1) {
			str = rtlReplace(getResources().getString(R.string.games_left),
					m_gamesLeft);
		} else if (m_gamesLeft == 1) {
			str = getResources().getString(R.string.single_game_left);
		}

		m_gamesLeft--;
		gamesleft.setText(str);
		scoreBar.addView(gamesleft);

		TextView clickletter = new TextView(MainGame.this);
		clickletter.setTextSize(30);
		clickletter.setTextColor(Color.WHITE);
		clickletter.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 2));
		clickletter.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		clickletter.setText(getResources().getString(R.string.click_to_select));
		clickletter.setSingleLine();
		scoreBar.addView(clickletter);

		// The score bar's weight sum is 100. Level text 20, games-left 2, prompt 2, arrow 10 and
		// spacer 60 give 94, which places the arrow under the prompt.
		m_arrowView = new ImageView(MainGame.this);
		Bitmap arrowBit = BitmapFactory.decodeResource(getResources(),
				R.drawable.arrow3);
		m_arrowView.setImageBitmap(arrowBit);
		m_arrowView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		m_arrowView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 10));
		m_arrowView.setPadding(10, -10, 0, 0);
		scoreBar.addView(m_arrowView);

		ImageView spacer = new ImageView(MainGame.this);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 60));
		scoreBar.addView(spacer);

		parent.addView(scoreBar);

		RelativeLayout rl = new RelativeLayout(MainGame.this);
		rl.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		parent.addView(rl);

		m_selectedLetter = new TextView(MainGame.this);
		m_selectedLetter.setTextSize(150);
		m_selectedLetter.setTextColor(Color.WHITE);
		m_selectedLetter.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		m_selectedLetter.setText(FIRST_LETTER);

		m_selectedLetter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The first tap starts spinning. The next tap clears both flags so the spin loop
				// stops, and takes whatever letter is showing at that moment.
				if (!m_isSpinning) {
					m_isSpinning = true;
					spinLetter((TextView) view);
				} else {
					s_spinning = false;
					m_isSpinning = false;
					parent.invalidate();
					m_activeLetter = ((TextView) view).getText()
							.charAt(0);
					TextView letter = (TextView) findViewById(R.id.letter_txt);
					letter.setText(((TextView) view).getText());

					// Removes every occurrence of the chosen letter from the pool, as in
					// letterSelectedByOther.
					String tmp = ""; // removing selected letter
					for (int i = 0; i < m_letters.length(); i++) {
						if (m_letters.charAt(i) == m_activeLetter)
							continue;
						tmp += m_letters.charAt(i);
					}
					m_letters = tmp;
					m_selectedLetter.setTextColor(Color.RED);
					final Animation an = AnimationUtils.loadAnimation(
							m_context, R.anim.selectedletter);

					an.setAnimationListener(new AnimationListener() {

						public void onAnimationEnd(Animation animation) {
							m_selectedLetter.setClickable(false);

							for (int i = 0; i < parent.getChildCount(); i++) {
								parent.getChildAt(i).setVisibility(
										View.GONE);
							}

							TextView letter = (TextView) m_context
									.findViewById(R.id.letter_txt);
							letter.setVisibility(View.VISIBLE);
							myKeyboardView.setVisibility(View.VISIBLE);

							ImageButton finishedBTN = (ImageButton) findViewById(R.id.finished_but);
							finishedBTN.setVisibility(View.VISIBLE);
							finishedBTN = (ImageButton) findViewById(R.id.next_but);
							finishedBTN.setVisibility(View.VISIBLE);
							finishedBTN = (ImageButton) findViewById(R.id.prev_but);
							finishedBTN.setVisibility(View.VISIBLE);
							// The countdown starts only after the reveal animation, and never in
							// BT_MODE or at the practice level.
							if (m_mode != BT_MODE
									&& m_level != PRACTICE_LEVEL_IDX)
								startTimerAnimation();
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}

					});
					m_selectedLetter.startAnimation(an);
				}
			}
		});
		rl.addView(m_selectedLetter, params);
	}

	/**
	 * Flashes the round's letter to draw attention when a box's first character does not match it.
	 */
	private void flashLetter()
	{
		Animation anfl = AnimationUtils.loadAnimation(MainGame.this,
				R.anim.flashletter);
		TextView textView_letter = (TextView) findViewById(R.id.letter_txt);
		textView_letter.startAnimation(anfl);
	}
	/**
	 * Runs handleKey on a new thread. handleKey posts the actual text edit back to the UI thread.
	 */
	public void onText(CharSequence text) {
		final CharSequence _s = text.toString();
		Thread th = new Thread() {
			@Override
			public void run() {
				handleKey(_s);
			}
		};
		th.start();
	}

	/**
	 * Key codes up to 27 are letters or space via m_keysLetters. Anything higher, such as
	 * backspace 28, goes to handleSpecialKey.
	 */
	public void onKey(int primaryCode, int[] keyCodes) {

		if (primaryCode <= m_keysLetters.length()) {
			handleKey(Character.toString(m_keysLetters.charAt(primaryCode - 1)));
		} else {
			handleSpecialKey(primaryCode);
		}

	}

	/**
	 * Add category icon and the word box to the screen
	 */
	private void addUICategory(int index, LinearLayout layout) {
		// View ids: row 9000+, box 8000+, ellipse 8100+, click area 8200+, answer mark 9100+
		RelativeLayout rl = new RelativeLayout(MainGame.this);

		// View ids by category index i: row 9000+i, box 8000+i, ellipse 8100+i, tap area 8200+i,
		// mark 9100+i. Other methods find views by these offsets.
		rl.setId(index + 9000);
		rl.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		ImageView iv = new ImageView(MainGame.this);
		iv.setImageBitmap(resizedCat[index]);

		final EditText box = new EditText(MainGame.this);
		box.setId(index + 8000);
		box.setText("");
		box.setTypeface(null, Typeface.BOLD);
		box.setTextColor(Color.BLUE);
		// EditorInfo.IME_NULL is 0, the same as InputType.TYPE_NULL, so the box does not call up
		// the system soft keyboard. Text reaches it through handleKey instead.
		box.setInputType(EditorInfo.IME_NULL);
		box.setHint(m_categories[index]);
		box.setPadding(0, Y(6), 0, 0);
		box.setHintTextColor(Color.GRAY);
		box.setBackgroundColor(Color.TRANSPARENT);
		box.setWidth(XR(130));
		box.setHeight(Y(50));
		box.setEnabled(true);
		if (m_useHandWriting) {
			box.setTextSize(HANDWRITE_FONT_SIZE);
			box.setTypeface(m_tf);
		} else
			box.setTextSize(18);

		box.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					return;
				int id = v.getId();
				// Only box ids 8000 to 8009 are accepted. The ellipse is then found at id + 100
				// and becomes the only visible ellipse.
				if (id >= (8000 + SUBJECTS_NUM + 2) || id < 8000)
					return;
				ImageView curEllipse = (ImageView) findViewById(id + 100);

				if (hasFocus) {
					for (int i = 0; i < SUBJECTS_NUM; i++) {
						m_ellipses[i].setVisibility(View.INVISIBLE);
					}
					curEllipse.setVisibility(View.VISIBLE);
				}

			}
		});

		box.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				// Checks the first character when the text is exactly one character long. A
				// mismatch with the round letter turns the focused box red and flashes the letter;
				// a match sets it blue.
				if (arg0.length() == 1) {
					if (arg0.charAt(0) != m_activeLetter) {
						((EditText)m_context.getCurrentFocus()).setTextColor(Color.RED);
						flashLetter();
					}
					else
						((EditText)m_context.getCurrentFocus()).setTextColor(Color.BLUE);
				}

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		// The right/wrong mark stays invisible until checkAnswers sets its image and tag.
		ImageButton answer = new ImageButton(MainGame.this);

		answer.setId(index + 9100);
		answer.setPadding(0, 12, 5, 0);
		RelativeLayout.LayoutParams danswer = new RelativeLayout.LayoutParams(
				dpToPixels(24), dpToPixels(24));
		danswer.addRule(RelativeLayout.ALIGN_RIGHT, index + 8000);
		danswer.addRule(RelativeLayout.CENTER_VERTICAL);
		answer.setLayoutParams(danswer);
		answer.setVisibility(View.INVISIBLE);

		ImageView clickAnswer = new ImageView(MainGame.this);
		clickAnswer.setId(index + 8100);

		RelativeLayout.LayoutParams dellips = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Y(50));
		dellips.setMargins(-10, 3, -5, 3);

		dellips.addRule(RelativeLayout.ALIGN_LEFT, index + 8000);
		dellips.addRule(RelativeLayout.CENTER_VERTICAL);
		clickAnswer.setLayoutParams(dellips);
		clickAnswer.setImageResource(R.drawable.ellipse);
		clickAnswer.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams dicon = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dicon.addRule(RelativeLayout.LEFT_OF, index + 8000);
		dicon.setMargins(0, 0, X(5), 0);
		iv.setLayoutParams(dicon);

		RelativeLayout.LayoutParams dbox = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dbox.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		box.setLayoutParams(dbox);

		// A transparent view aligned to the box's four edges takes taps on it. Subtracting 200
		// from its id gives the box id, which then requests focus.
		ImageView transClick = new ImageView(MainGame.this);
		transClick.setBackgroundColor(Color.TRANSPARENT);
		transClick.setId(index + 8200);
		RelativeLayout.LayoutParams dclick = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		dclick.addRule(RelativeLayout.ALIGN_LEFT, index + 8000);
		dclick.addRule(RelativeLayout.ALIGN_RIGHT, index + 8000);
		dclick.addRule(RelativeLayout.ALIGN_TOP, index + 8000);
		dclick.addRule(RelativeLayout.ALIGN_BOTTOM, index + 8000);
		dclick.addRule(RelativeLayout.CENTER_VERTICAL);

		transClick.setLayoutParams(dclick);
		transClick.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int focusId = v.getId() - 200;
				EditText box = (EditText) findViewById(focusId);
				box.requestFocus();
			}

		});

		// Views added later draw on top, so transClick lies above the box and the ellipse and
		// receives the taps.
		rl.addView(box);
		rl.addView(iv);
		rl.addView(answer);
		rl.addView(clickAnswer);
		rl.addView(transClick);

		layout.addView(rl);
		// Stored at m_boxesNum rather than index. startUI calls this with index equal to
		// m_boxesNum, 0 through 7, so both describe the same slot.
		m_ellipses[m_boxesNum] = clickAnswer;
		m_answers[m_boxesNum] = answer;
		m_boxes[m_boxesNum++] = box;
	}

	/**
	 * Inserts the key's first character at the cursor, replacing any selection. It is lowercased
	 * unless it starts the text or follows a space, so typing N, E, W gives "New".
	 */
	private void handleKey(CharSequence _ch) {
		View focusCurrent = getCurrentFocus();
		if (focusCurrent == null || !(focusCurrent instanceof EditText))
			return;
		final EditText et = (EditText) focusCurrent;
		runOnUiThread(new Runnable() {
			public void run() {
				CharSequence text = _ch;
				int start = et.getSelectionStart();
				int end = et.getSelectionEnd();
				int tstart = Math.min(start, end);
				int tend = Math.max(start, end);
				
				if(tstart > 0 && et.getText().charAt(tstart-1) != ' ')
				{
					text = _ch.toString().toLowerCase();
				}
				et.getText().replace(tstart, tend, text, 0, 1);
				et.invalidate();
			}
		});

	}

	/**
	 * Only backspace is handled. A selection is deleted as a whole; otherwise the single character
	 * before the cursor is removed, and at position 0 the empty range deletes nothing.
	 */
	private void handleSpecialKey(int primaryCode) {
		View focusCurrent = getCurrentFocus();
		if (focusCurrent == null || !(focusCurrent instanceof EditText))
			return;
		final EditText et = (EditText) focusCurrent;

		if (primaryCode == SPECIAL_KEY_BS) {
			final int start = et.getSelectionStart();
			final int end = et.getSelectionEnd();
			if (start != end) {
				runOnUiThread(new Runnable() {
					public void run() {
						int tstart = Math.min(start, end);
						int tend = Math.max(start, end);
						et.getText().replace(tstart, tend, "", 0, 0);
					}
				});

			} else {
				int startDel = Math.min(start, end);
				startDel = startDel > 0 ? startDel - 1 : startDel;

				final int endTemp = Math.max(start, end);
				final int startTemp = startDel;
				runOnUiThread(new Runnable() {
					public void run() {
						et.getText().replace(startTemp, endTemp, "", 0, 0);
					}
				});

			}
		}
	}

	/**
	 * Returns -1 when focus is not on one of this round's boxes, for example after showMe or when
	 * focus is elsewhere.
	 */
	private int getActiveBoxIndex() {
		View focusCurrent = getCurrentFocus();
		if (focusCurrent instanceof EditText) {
			EditText box = (EditText) focusCurrent;
			int i = 0;
			for (; i < m_boxesNum; i++) {
				if (m_boxes[i] == box)
					return i;
			}
		}
		return -1;

	}

	/**
	 * Moves focus to the previous box, wrapping from box 0 to box 7.
	 */
	private void handlePrev() {
		int index = getActiveBoxIndex();
		if (index < 0)
			return;
		m_curBoxIndex = index;
		if (--m_curBoxIndex < 0)
			m_curBoxIndex = m_boxesNum - 1;
		m_boxes[m_curBoxIndex].requestFocus();
	}

	/**
	 * Moves focus to the next box, wrapping from box 7 to box 0.
	 */
	private void handleNext() {
		int index = getActiveBoxIndex();
		if (index < 0)
			return;
		m_curBoxIndex = index;
		if (++m_curBoxIndex >= m_boxesNum)
			m_curBoxIndex = 0;
		m_boxes[m_curBoxIndex].requestFocus();
	}

	/**
	 * Puts the first four categories in the left column and the rest in the right, then wires the
	 * navigation and finish buttons.
	 */
	private void startUI() {
		LinearLayout layoutL = (LinearLayout) findViewById(R.id.cats_layoutL);
		LinearLayout layoutR = (LinearLayout) findViewById(R.id.cats_layoutR);

		int i = 0;
		for (; i < 4; i++) {
			addUICategory(i, layoutL);
		}
		for (; i < SUBJECTS_NUM; i++) {
			addUICategory(i, layoutR);
		}

		m_curBoxIndex = 0;

		ImageButton b = (ImageButton) findViewById(R.id.next_but);
		b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handleNext();
			}

		});
		b = (ImageButton) findViewById(R.id.prev_but);
		b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handlePrev();

			}

		});
		b = (ImageButton) findViewById(R.id.finished_but);
		b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				userFinished(true);
			}

		});
		// Focuses the first box so that keys have a target as soon as the keyboard appears.
		m_boxes[m_curBoxIndex].requestFocus();
	}

	public void startGame(boolean rerun) {
		s_finishedState = false;
		// On later rounds, the previous ad and game views are removed before the layout is
		// inflated again.
		if (rerun) {
			if (ads) {
				LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
				layout.removeView(adView);
				adView.destroy();
			}
			LinearLayout ll = (LinearLayout) findViewById(R.id.game_layout);
			ll.removeAllViews();
		}
		// Re-inflates the screen, so every later findViewById call refers to fresh views of this
		// round.
		setContentView(R.layout.main_game);

		if (ads) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("YOUR_AD_UNIT_ID");

			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.removeView(adView);
			layout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

		}
		// Must precede selectLetter and startUI. It resets m_boxesNum and sets myKeyboardView,
		// which the letter animation's end listener makes visible.
		initialize();
		if (m_gamesLeft <= 0)
			m_gamesLeft = NUM_GAMES;

		if (m_mode != BT_MODE)
			selectLetter();
		else
			disableUI();
		startUI();
		// initialize disabled the finish button; it is enabled again only after the category rows
		// exist.
		m_finishedBut.setEnabled(true);

		RelativeLayout headerlayout = (RelativeLayout) findViewById(R.id.topRow_layout);
		TextView myScoreTV = (TextView) findViewById(R.id.score_txt);
		myScoreTV.setText(Integer.toString(m_score));
		myScoreTV.invalidate();

		headerlayout.invalidate();
	}

	private void initialize() {

		myKeyboard = new Keyboard(this, R.layout.my_keyboard);
		if (m_useTransparentKeyboard)
			myKeyboardView = (KeyboardView) findViewById(R.id.myKeyboardViewXMLTrans);
		else {
			myKeyboardView = (KeyboardView) findViewById(R.id.myKeyboardViewXMLReg);
			List<Key> keyList = myKeyboard.getKeys();
			for (Key k : keyList) {
				// Key code 27 (space) and SPECIAL_KEY_BS get icons only on the regular keyboard
				// view; the transparent view keeps the layout's own key faces.
				if (k.codes[0] == 27) {
					k.icon = getResources().getDrawable(
							R.drawable.sym_keyboard_space);
				}
				if (k.codes[0] == SPECIAL_KEY_BS) {
					k.icon = getResources().getDrawable(
							R.drawable.sym_keyboard_delete);
				}
			}
		}

		myKeyboardView.setKeyboard(myKeyboard);
		myKeyboardView.setOnKeyboardActionListener(this);
		myKeyboardView.setVisibility(View.VISIBLE);

		m_finishedBut = (ImageButton) findViewById(R.id.finished_but);
		m_finishedBut.setEnabled(false);

		m_categories = getResources().getStringArray(R.array.Categories);
		m_selectedIndex = 0;
		m_boxesNum = 0;
		m_boxes = new EditText[SUBJECTS_NUM];
		m_answers = new ImageView[SUBJECTS_NUM];

		// All ten star flags are cleared at the start of each round.
		for (int i = 0; i < 10; i++) {
			m_stars[i] = false;
		}
		if (resizedCat == null) {
			resizedCat = new Bitmap[SUBJECTS_NUM];
			for (int i = 0; i < SUBJECTS_NUM; i++) {
				Bitmap src = BitmapFactory.decodeResource(getResources(),
						m_icons[i]);

				resizedCat[i] = Bitmap.createScaledBitmap(src, X(50), Y(50),
						false);

			}
		}

	}

	private void checkAnswers() {
		String userWord, ruleWord;
		boolean isAnyWrongExists = false;
		int[] location = new int[2];

		for (int i = 0; i < m_boxesNum; i++) {
			userWord = m_boxes[i].getText().toString().trim();
			ruleWord = m_categories[i];
			// A box counts as correct only with more than one character after trimming, an exact
			// first-letter match, and a dictionary hit for that category. For example, "A" alone
			// for letter A fails the length rule.
			if (userWord.length() > 1 && userWord.charAt(0) == m_activeLetter
					&& m_dictionary.isExists(ruleWord, userWord)) {
				m_answers[i].setBackgroundResource(R.drawable.v);
				m_answers[i].setOnClickListener(null);
				m_answers[i].setVisibility(View.VISIBLE);
				// The Boolean tag on each mark records right or wrong. countCorrects,
				// isAnyWrongExists, isRealWrongExists, doAppeal, showMe and getResultsStr all read
				// it, so it must be set for every box.
				m_answers[i].setTag(true);
			} else {
				if (userWord.length() == 0) {
					// A blank box is filled with EMPTY_WORD, so it shows as a red "Empty" entry.
					m_boxes[i].setText(EMPTY_WORD);
				}
				m_boxes[i].setTextColor(Color.RED);
				m_boxes[i].getLocationInWindow(location);
				m_answers[i].setBackgroundResource(R.drawable.x);
				m_answers[i].setOnClickListener(null);
				m_answers[i].setTag(false);

				m_answers[i].setVisibility(View.VISIBLE);
				isAnyWrongExists = true;
			}
		}

		showAnswersDialog(isAnyWrongExists);
	}

	/**
	 * Counts the boxes whose mark tag is true. It relies on checkAnswers having tagged every box.
	 */
	private int countCorrects() {
		int ret = 0;
		for (int i = 0; i < m_boxesNum; i++) {
			if ((Boolean) m_answers[i].getTag() == true)
				ret++;
		}
		return ret;
	}

	/**
	 * Returns true as soon as any box is blank or does not start with the round letter.
	 */
	private boolean isAnyEmptyExists() {
		String word;
		for (int i = 0; i < m_boxesNum; i++) {
			word = m_boxes[i].getText().toString();
			if (word.length() < 1 || word.charAt(0) != m_activeLetter) {
				return true;
			}
		}

		return false;
	}

	private boolean isAnyWrongExists() {

		for (int i = 0; i < m_boxesNum; i++) {
			if ((Boolean) m_answers[i].getTag() == false)
				return true;
		}

		return false;
	}

	/**
	 * Counts only wrong answers that look like real attempts: two or more characters, the correct
	 * first letter, not EMPTY_WORD, and a mark not hidden by showMe. This decides whether the
	 * appeal button appears.
	 */
	private boolean isRealWrongExists() {

		for (int i = 0; i < m_boxesNum; i++) {
			if ((Boolean) m_answers[i].getTag() == false
					&& m_answers[i].getVisibility() != View.GONE) {
				String word = m_boxes[i].getText().toString();
				if (word.equals(EMPTY_WORD) || word.length() < 2
						|| word.charAt(0) != m_activeLetter) {
					continue;
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Lists each wrong, non-hidden answer of two or more characters with a checkbox. The checkbox
	 * tag stores the box index, so a checked row maps back to its word and category.
	 */
	private void doAppeal() {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		AlertDialog alert = builder.create();

		final LinearLayout ll = new LinearLayout(MainGame.this);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(MainGame.this);
		tv.setText(getResources().getString(R.string.wrong_words_txt));
		tv.setTextSize(21);
		tv.setTextColor(Color.GRAY);
		ll.addView(tv);

		for (int i = 0; i < m_boxesNum; i++) {
			if ((Boolean) m_answers[i].getTag() == true
					|| m_answers[i].getVisibility() == View.GONE) {
				continue;
			}
			String word = m_boxes[i].getText().toString();
			if (word.equals(EMPTY_WORD) || word.length() < 2) {
				continue;
			}

			LinearLayout llh = new LinearLayout(MainGame.this);
			llh.setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);

			llh.setLayoutParams(param);
			llh.setGravity(Gravity.LEFT);
			CheckBox cb = new CheckBox(MainGame.this);
			cb.setChecked(false);
			cb.setClickable(true);
			cb.setHeight(Y(20));
			cb.setTag(i);
			llh.addView(cb);
			tv = new TextView(MainGame.this);
			tv.setText(m_categories[i] + " : " + word);
			tv.setTextSize(21);
			llh.addView(tv);
			ll.addView(llh);
		}

		alert.setButton(
				m_context.getResources().getString(R.string.report_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						FrameLayout fl = (FrameLayout) findViewById(R.id.frameLayout1);
						ArrayList<String> words = new ArrayList<String>();
						ArrayList<String> cats = new ArrayList<String>();
						// Starts at 1 to skip the heading TextView at child 0. Every later child
						// is a row whose first child is the checkbox.
						for (int i = 1; i < ll.getChildCount(); i++) {

							LinearLayout llh = (LinearLayout) ll
									.getChildAt(i);
							CheckBox cb = (CheckBox) llh.getChildAt(0);
							if (cb.isChecked()) {
								int index = (Integer) cb.getTag();
								words.add(m_boxes[index].getText().toString()
										.trim());
								cats.add(m_categories[index]);
							}
						}
						// Passes the checked words and their categories to the dictionary under
						// "UserTemp".
						m_dictionary.AddUserWords(words, cats, "UserTemp", true);
					}
				});
		alert.setView(ll);
		alert.show();

	}

	private void handleInfo(String cat, String word) {

		// Opens InfoView for the word with request code 999. onActivityResult ignores whatever
		// comes back.
		Intent intent = new Intent(m_context, InfoView.class);
		intent.putExtra("word", word);
		m_context.startActivityForResult(intent, 999);
	}

	/**
	 * Keeps the first character and any character after a space, and lowercases the rest. For
	 * example, "NEW YORK" becomes "New York". It checks the word built so far, which has the same
	 * indexes as the input.
	 */
	private String smartCapitalize(String regWord)
	{
		String word = "";
		if(regWord.length() > 0)
		{
			for (int i = 0; i< regWord.length(); i++)
			{
				char curChar = regWord.charAt(i);
				if (i > 0 && word.charAt(i-1) != ' ')
					curChar =  Character.toLowerCase(curChar);
				word+=String.valueOf(curChar);
			}
		}
		return word;
	}
	
	/**
	 * Replaces each wrong box with a random dictionary word for its category and letter, and hides
	 * the original mark. Outside the Boy and Girl categories it adds a question-mark button that
	 * opens InfoView for that word.
	 */
	private void showMe() {
		for (int i = 0; i < m_boxesNum; i++) {
			if ((Boolean) m_answers[i].getTag() == true) {
				continue;
			}
			String cat = m_categories[i];
			final String rndWord = smartCapitalize(m_dictionary.getRandomWord(cat,
					m_activeLetter));
			m_boxes[i].setText(rndWord);
			m_answers[i].setVisibility(View.GONE);
			if (!cat.equals(BOY_STR) && !cat.equals(GIRL_STR)) {
				// The row container is found by id 9000 + i, and the new mark is aligned to box
				// 8000 + i within it.
				RelativeLayout parent = (RelativeLayout) findViewById(i+9000);
				ImageButton answer = new ImageButton(MainGame.this);
				answer.setPadding(0, 12, 5, 0);
				RelativeLayout.LayoutParams danswer = new RelativeLayout.LayoutParams(
						dpToPixels(24), dpToPixels(24));
				danswer.addRule(RelativeLayout.ALIGN_RIGHT, i + 8000);
				danswer.addRule(RelativeLayout.CENTER_VERTICAL);
				answer.setLayoutParams(danswer);
				answer.setVisibility(View.VISIBLE);
				parent.addView(answer);

				answer.setBackgroundResource(R.drawable.qmark);
				final String subject = cat;

				answer.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						handleInfo(subject, rndWord);
					}
				});
				EditText ed = (EditText) findViewById(i + 8000);
				
				// Removing the focus listener stops this box from showing its ellipse when it
				// gains focus.
				ed.setOnFocusChangeListener(null);
			}
		}

	}

	private void showAnswersDialog(boolean isAnyWrongExists) {
		KeyboardView khw = (KeyboardView) findViewById(R.id.myKeyboardViewXMLTrans);
		khw.setVisibility(View.GONE);
		khw = (KeyboardView) findViewById(R.id.myKeyboardViewXMLReg);
		khw.setVisibility(View.GONE);
		LinearLayout ll = (LinearLayout) findViewById(R.id.control_layout);
		ll.setVisibility(View.GONE);
		ll = (LinearLayout) findViewById(R.id.finalMsg);
		int corrects = countCorrects();
		String msg = "";
		// Message by count: none, one, or the plural text with the number substituted through
		// rtlReplace.
		if (corrects == 0) {
			msg += getResources().getString(R.string.no_results);
		} else if (corrects == 1) {
			msg += getResources().getString(R.string.one_result);
		} else if (corrects > 1) {
			msg += rtlReplace(getResources().getString(R.string.results_txt), corrects);
		}

		if (corrects == SUBJECTS_NUM) {
			m_successInARow++;
		} else
			m_successInARow = 0;

		// Outside BT_MODE the score gains one point per correct box plus 2 for a perfect round, so
		// 8 correct adds 10 and 5 correct adds 5.
		if (m_mode != BT_MODE) {
			m_score += corrects;
			if (corrects == SUBJECTS_NUM) {
				m_score += 2;
			}
		}

		TextView txt = new TextView(this);
		txt.setText(msg);
		txt.setTextSize(ANSWER_FONT_SIZE);
		txt.setTextColor(Color.BLUE);
		txt.setGravity(Gravity.CENTER_HORIZONTAL);
		if (m_useHandWriting)
			txt.setTypeface(m_tf, Typeface.BOLD);
		ll.addView(txt);
		LinearLayout mainLL = new LinearLayout(this);
		mainLL.setOrientation(LinearLayout.VERTICAL);
		mainLL.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout row2 = new LinearLayout(MainGame.this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(0, Y(4), 0, Y(4));
		row2.setLayoutParams(params);

		row2.setOrientation(LinearLayout.HORIZONTAL);
		row2.setGravity(Gravity.CENTER_HORIZONTAL);

		appeal = new ImageButton(this);
		cont = new ImageButton(this);
		showMe = new ImageButton(this);
		// The show-answers button appears if any box is wrong. The appeal button appears only for
		// wrong answers that look like genuine attempts.
		if (isAnyWrongExists()) {
			showMe.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					Y(40)));
			showMe.setBackgroundResource(R.drawable.answers);
			showMe.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					appeal.setVisibility(View.GONE);
					showMe();
				}

			});
			row2.addView(showMe);
		}

		if (isRealWrongExists()) {
			appeal.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					Y(40)));
			appeal.setBackgroundResource(R.drawable.appeal);
			appeal.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					doAppeal();

				}
			});
			row2.addView(appeal);
		}

		mainLL.addView(row2);

		cont.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		cont.setBackgroundResource(R.drawable.finish);
		// Starts another round while games remain. Otherwise, outside BT_MODE, the final score
		// dialog is shown; in BT_MODE this button does nothing at that point.
		cont.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (m_gamesLeft > 0) {
					startGame(true);

				} else if ((m_mode != BT_MODE)) {
					showSingleFinalMessage();
				}
			}
		});
		mainLL.addView(cont);
		ll.addView(mainLL);
		ll.invalidate();
	}

	/**
	 * Called for the next round in BT_MODE. Returns false once no games remain, leaving the
	 * current screen in place.
	 */
	public boolean startNewRound() {
		if (m_gamesLeft > 0) {
			startGame(true);
			return true;
		}
		return false;
	}

	private void showSingleFinalMessage() {
		AlertDialog.Builder msg = new AlertDialog.Builder(this);
		LinearLayout ll = new LinearLayout(MainGame.this);
		ll.setOrientation(LinearLayout.VERTICAL);

		String feedback = "";
		// Title tiers by score: below 10 the title is empty, then 10 to 29, 30 to 49, 50 to 79,
		// and 80 or more.
		if (m_score >= 10) {
			if (m_score < 30) {
				feedback = getResources().getString(R.string.final_feedback0);

			} else if (m_score < 50) {
				feedback = getResources().getString(R.string.final_feedback1);
			} else if (m_score < 80) {
				feedback = getResources().getString(R.string.final_feedback2);

			} else {
				feedback = getResources().getString(R.string.final_feedback3);

			}
		}
		msg.setTitle(feedback);

		TextView txt = new TextView(MainGame.this);
		txt.setText(rtlReplace(getResources().getString(R.string.scores_txt), m_score) + "\n");
		txt.setTextSize(28);
		txt.setTextColor(Color.GREEN);
		ll.addView(txt);

		// The dialog's only button leaves through returnToMenu with result code 1.
		msg.setNegativeButton(R.string.return_to_menu,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MainGame.this.returnToMenu();

					}

				});

		msg.setView(ll);
		msg.show();
	}

	/**
	 * for single mode only
	 */
	private void saveScore() {
		// High scores are recorded only outside BT_MODE, with the player name and level taken from
		// the intent.
		if (m_mode != BT_MODE) {
			HighScore.addScore(this, m_player, "", m_score, m_level);
		}
	}

	/**
	 * for result 1 .. exit to main menu
	 */
	public void returnToMenu() {
		// Result code 1 tells the launching activity to return to the main menu, then this screen
		// closes.
		setResult(1, null);
		finish();
	}

	public String getPlayerName() {
		return m_player;
	}

	String m_player = "";

	private void cleanAnimations()
	{
		// Both the finish button and the last timer tick reach userFinished. Removing the callback
		// stops any remaining ticks, and disabling the boxes freezes the answers before checking.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mUpdateTimeTask = null;
		
		animation.stop();
		ImageView timerView = (ImageView) findViewById(R.id.timerView);
		timerView.setBackgroundDrawable(null);
		for (int i = 0; i < m_boxesNum; i++) {
			m_boxes[i].setEnabled(false);
			m_ellipses[i].setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The flag is set first, so a timer or intro callback already under way will not schedule
	 * another tick.
	 */
	public void userFinished(boolean timeEnds) {
		s_finishedState = true;
		cleanAnimations();
		checkAnswers();
	}

	// result [cntCorrects]$Subject@+word$Subject@-word...
	public String getResultsStr() {
		// Format: "[count]" followed by "$category@" plus "+" or "-" and the word for each box.
		// For example, "[1]$Boy@+Adam$Girl@-" means Girl was blank, since EMPTY_WORD is written as
		// an empty string.
		String resultStr = "";
		int i = 0, curCorrects = 0;
		String boxText, boxSubject, cMark;
		boolean isCorrect;
		for (; i < m_boxesNum; i++) {
			isCorrect = (Boolean) m_answers[i].getTag();
			cMark = "-";
			if (isCorrect) {
				curCorrects++;
				cMark = "+";
			}
			boxSubject = m_categories[i];
			boxText = m_boxes[i].getText().toString();
			if (boxText.equals(EMPTY_WORD))
				boxText = "";
			resultStr += "$" + boxSubject + "@" + cMark + boxText;
		}
		resultStr = "[" + Integer.toString(curCorrects) + "]" + resultStr;
		return resultStr;
	}

	/**
	 * Rounds to the nearest pixel. For example, 24 dp at density 1.5 gives 36.5, which truncates
	 * to 36.
	 */
	private int dpToPixels(float dp) {
		Resources r = getResources();
		return (int) (dp * r.getDisplayMetrics().density + 0.5f);
	}

	private String levelIntToStr(int level) {
		switch (level) {
		case 0:
			return PRACTICE_LEVEL;
		case 1:
			return EASY_LEVEL;
		case 2:
			return MEDIUM_LEVEL;
		case 3:
			return HARD_LEVEL;
		case 4:
			return EXTREME_LEVEL;
		default:
			return EASY_LEVEL;
		}
	}

	/**
	 * Scales a value laid out for a 320-pixel-wide reference screen. With width 480, X(50) = 75.
	 */
	private int X(int x) {
		return (int) (x * m_Xfactor);
	}

	private int XR(int x) {
		return (int) (x * m_XRfactor);
	}

	private int Y(int y) {
		return (int) (y * m_Yfactor);
	}

	private int YR(int y) {
		return (int) (y * m_YRfactor);
	}

	private int F(int f) {
		return (int) (f * m_Xfactor);
	}

	/**
	 * Uses the smaller of the two factors for both sides, so the bitmap keeps its aspect ratio.
	 */
	private Bitmap getScaledBitmap(int res) {
		double factor = Math.min(m_Xfactor, m_Yfactor);
		Bitmap bit = BitmapFactory.decodeResource(getResources(), res);
		return Bitmap.createScaledBitmap(bit, (int) (bit.getWidth() * factor),
				(int) (bit.getHeight() * factor), true);
	}

	private void initializeScaling() {
		DisplayMetrics metrics = new DisplayMetrics();
		m_context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// Runs before the Y factor is computed, so the 50-pixel banner allowance is subtracted
		// only when ads remain enabled.
		if (height < 440) {
			ads = false;
		}
		// For example, 480 by 800 with ads gives an X factor of 1.5 and a Y factor of (800 - 50) /
		// 483 ≈ 1.553, both inside their clamps.
		m_XRfactor = m_Xfactor = width / 320.0;

		// leave room for the ad banner when ads are shown
		m_YRfactor = m_Yfactor = (height - (ads ? 50
				: 0)) / 483.0;

		if (m_Xfactor < 0.65)
			m_Xfactor = 0.65;
		if (m_Xfactor > 4)
			m_Xfactor = 4;
		if (m_Yfactor < 0.60)
			m_Yfactor = 0.60;
		if (m_Yfactor > 4)
			m_Yfactor = 4;

	}

	public void sendKeySync(KeyEvent event) throws DeadObjectException {

	}

	/**
	 * Remaining keyboard-listener callbacks required by the interface are no-ops, because presses
	 * are handled in onKey.
	 */
	public void onRelease(int arg0) {
	}

	public void swipeDown() {
	}

	public void swipeLeft() {
	}

	public void swipeRight() {
	}

	public void swipeUp() {
	}

	public void onPress(int arg0) {
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		// Asks for confirmation. Only the positive button leaves, through the default back
		// handling; the negative button just closes the dialog.
		AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
		.setMessage(R.string.leaving_txt)
		.setNegativeButton(R.string.leaving_no, null)
		.setPositiveButton(R.string.leaving_yes, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				MainGame.super.onBackPressed();
			}
		}).create();
		alert.show();
		((TextView)alert.findViewById(android.R.id.message)).setTextSize(18);
	}

	/**
	 * Results from InfoView, request code 999, are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
