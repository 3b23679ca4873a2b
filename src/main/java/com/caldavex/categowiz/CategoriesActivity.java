/*
 * Runs the main menu. It restores and saves the player's name, wires buttons to the game,
 * high-score, help, rate and feedback screens, shows a banner ad when allowed, and keeps the
 * shared dictionary current. On creation it asks the Dictionary singleton whether its server data
 * is stale. If so, it starts a Waiter with itself as the DoSomething callback; doSomething fetches
 * words through Client and stores them, and the Handler's message then calls updateDictFinished.
 * m_asyncOperation is the state shared between these steps, and Init builds the dictionary either
 * after the fetch or at once.
 */
package com.caldavex.categowiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class CategoriesActivity extends Activity implements DoSomething {
	static final String MYSTORE = "CategoriesMain";
	/**
	 * These operation codes select the branch in doSomething.
	 */
	static final int ASYNC_NOTHING = 0;
	static final int ASYNC_UPDATE_DICT = 1;
	static final int ASYNC_UPDATE_SERVER = 2;
	static final int SERVER_UPDATE_ACT = 2;
	/**
	 * Request code that onActivityResult checks to refresh the score after a game.
	 */
	static final int MAINGAME_ACT = 1;
	static final int HELP_ACT = 3;
	static final String MARKET_URI = "market://details?id=com.caldavex.categowiz";
	static final String MAIL_URI = "mailto:feedback@app-support.example";

	/**
	 * Read by doSomething to pick its branch; getServerWords sets it to ASYNC_UPDATE_DICT before
	 * starting the Waiter.
	 */
	int m_asyncOperation = ASYNC_NOTHING; // for example - server connection

	/**
	 * Cleared by initializeScaling on short screens and in onCreate when Google Play Services is
	 * unavailable; onDestroy checks it together with adView.
	 */
	boolean ads = true; // can we show ads (at one level/size)
	String m_defLevelTxt = "";
	boolean m_fixHeb = false;
	private AdView adView;

	private Typeface m_tf;
	Dictionary m_dictionary;
	Context m_context;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
		m_context = this;
		// Must run before the ads check below, since it may clear ads for screens under 440 pixels
		// tall.
		initializeScaling();

		// check/show ads
		if (GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS)
			ads = false;
		if (ads) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("YOUR_AD_UNIT_ID");

			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout_main);
			layout.addView(adView);
			layout.setVisibility(View.VISIBLE);

			// Initiate a generic request to load it with an ad.
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			adView.loadAd(adRequest);
		}

		m_tf = Typeface.createFromAsset(getAssets(),
				"fonts/architectsdaughter.ttf");

		// keep the soft keyboard hidden
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The player name persists under DefUser in the CategoriesMain preferences; the watcher
		// below rewrites it on every edit.
		SharedPreferences ppref = getSharedPreferences(MYSTORE, MODE_PRIVATE);
		String usr = ppref.getString("DefUser", "");

		m_fixHeb = false;

		EditText et = (EditText) findViewById(R.id.nameEdit);
		et.setTypeface(m_tf);

		// watch name change
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable newEdit) {
				// Commits on each keystroke, so the stored name always matches the field,
				// including an empty one when the field is cleared.
				SharedPreferences ppref = getSharedPreferences(MYSTORE,MODE_PRIVATE);
				SharedPreferences.Editor eref = ppref.edit();
				String newName = newEdit.toString();
				eref.putString("DefUser", newName);
				eref.commit();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,	int count) {
			}
		});
		// The watcher is attached before this, so setText fires it and writes the same name back;
		// an empty saved name leaves the field as laid out.
		if (usr.length() > 0)
			et.setText(usr);

		updateScore();

		ImageButton b = (ImageButton) findViewById(R.id.start_game_but);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initiateStartGame();
			}
		});

		b = (ImageButton) findViewById(R.id.records_but);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initiateHighScore();
			}
		});

		b = (ImageButton) findViewById(R.id.inst_but);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startHelp();
			}
		});

		ImageButton rateMe = (ImageButton) findViewById(R.id.ratemeButton);
		rateMe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The positive button opens the store page through goURI; the negative one only
				// closes the dialog.
				AlertDialog.Builder ad = new AlertDialog.Builder(m_context);
				String mess = getResources().getString(R.string.rateme_text);
				TextView tv = new TextView(m_context);
				tv.setText(mess);
				tv.setTextSize(20);

				ad.setPositiveButton(R.string.rateus_text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								goURI(MARKET_URI);
							}
						});
				ad.setNegativeButton(R.string.back_text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				ad.setView(tv);
				ad.show();
			}
		});

		ImageButton mailMe = (ImageButton) findViewById(R.id.mailmeButton);
		mailMe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same dialog pattern as the rate button, but the positive button opens MAIL_URI
				// through goURI.
				AlertDialog.Builder ad = new AlertDialog.Builder(m_context);
				String mess = getResources().getString(R.string.mailme_text);
				TextView tv = new TextView(m_context);
				tv.setText(mess);
				tv.setTextSize(20);

				ad.setPositiveButton(R.string.mailus_text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								goURI(MAIL_URI);
							}
						});
				ad.setNegativeButton(R.string.back_text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				ad.setView(tv);
				ad.show();
			}
		});

		TextView verText = (TextView) findViewById(R.id.versionText);
		// If the package lookup fails, the version field keeps its layout text.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			String ver = pi.versionName;
			verText.setText(ver);
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Stale or missing server data starts an asynchronous fetch whose completion calls Init;
		// fresh data is loaded at once, so both paths end with a built dictionary.
		m_dictionary = Dictionary.getInstance(this);
		if (m_dictionary.isServerDataStale())
			getServerWords();
		else
			m_dictionary.Init(this);
	}

	/**
	 * Starts the game at once when a name exists. Otherwise a dialog asks for one and copies any
	 * non-empty entry into the main field, which the watcher saves. It then starts the game even
	 * if the entry was left empty.
	 */
	public void initiateStartGame() {
		EditText userET = (EditText) findViewById(R.id.nameEdit);
		if (userET.getText().toString().length() > 0)
			startGame();
		else {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			LinearLayout linear = new LinearLayout(this);
			linear.setOrientation(LinearLayout.VERTICAL);

			ad.setTitle(getResources().getString(R.string.enter_missing_name));

			final EditText playerName = new EditText(this);
			playerName.setSingleLine(true);
			linear.addView(playerName);

			ad.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String nam = playerName.getText().toString();
							if (nam.length() > 0)
								userET.setText(nam);
							startGame();
						}
					});

			ad.setView(linear);
			ad.show();
		}
	}

	public void startGame() {
		Intent i = new Intent(m_context, GameMenu.class);
		startActivityForResult(i, MAINGAME_ACT);
	}

	/**
	 * Only the game's request code triggers a score refresh; results from the high score, help and
	 * URI screens are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == MAINGAME_ACT) {
			updateScore();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initiateHighScore() {
		Intent intent = new Intent(this, HighScore.class);
		startActivityForResult(intent, 0);
	}

	private void updateScore() {
		EditText et = (EditText) findViewById(R.id.nameEdit);
	}

	/**
	 * Init runs on both outcomes, so the dictionary is built from whatever is stored. Only on
	 * success are the UserTemp words moved into the User store and the user notified.
	 */
	private void updateDictFinished(boolean success) {
		m_dictionary.Init(this);

		if (success) {
			m_dictionary.serverUpdated();
			Toast.makeText(this, R.string.dictionary_updated_txt,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the operation code first because doSomething reads it to decide what to fetch. The
	 * Handler maps Waiter's two result codes to updateDictFinished; any other message code is
	 * ignored, and then Init is not called.
	 */
	private void getServerWords() {
		m_asyncOperation = ASYNC_UPDATE_DICT;

		// The message code chosen by Waiter decides success.
		final Handler updateSync = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Waiter.WAITER_SUCCEED:
					updateDictFinished(true);
					break;

				case Waiter.WAITER_ERROR:
					updateDictFinished(false);
					break;
				}
			}

		};

		Waiter t = new Waiter(this, this, updateSync, R.string.connecting_txt);
		t.execute(new Object[] { null });

	}

	/**
	 * For ASYNC_UPDATE_DICT, sends the UserTemp words as user data and stores any non-null reply;
	 * storing also stamps the fetch time, which resets staleness. Returns the reply, or null for
	 * every other operation code.
	 */
	@Override
	public Object doSomething(Object... params) {
		// receive dictionary data from server
		Client c = new Client(this);
		String data = m_dictionary.getUserTempData();
		String recv = null;

		switch (m_asyncOperation) {
		case ASYNC_UPDATE_DICT:
			recv = c.getDictionary(data);
			if (recv != null) {
				m_dictionary.storeServerData(recv);
			}
			break;
		case ASYNC_UPDATE_SERVER:
			break;
		}

		return recv;
	}

	/**
	 * Maps 0 to 4 to the practice through extreme level names; any other number falls back to the
	 * easy level, so 7 gives EASY_LEVEL.
	 */
	private String levelIntToStr(int level) {
		switch (level) {
		case 0:
			return MainGame.PRACTICE_LEVEL;
		case 1:
			return MainGame.EASY_LEVEL;
		case 2:
			return MainGame.MEDIUM_LEVEL;
		case 3:
			return MainGame.HARD_LEVEL;
		case 4:
			return MainGame.EXTREME_LEVEL;
		}
		return MainGame.EASY_LEVEL;
	}

	/**
	 * Inverse of levelIntToStr; an unknown name gives 1, the easy level. level must not be null,
	 * since equals is called on it.
	 */
	private int levelStrToInt(String level) {
		if (level.equals(MainGame.PRACTICE_LEVEL))
			return 0;
		if (level.equals(MainGame.EASY_LEVEL))
			return 1;
		if (level.equals(MainGame.MEDIUM_LEVEL))
			return 2;
		if (level.equals(MainGame.HARD_LEVEL))
			return 3;
		if (level.equals(MainGame.EXTREME_LEVEL))
			return 4;
		return 1;
	}

	private void startHelp() {
		Intent intent = new Intent(this, Help.class);
		startActivityForResult(intent, HELP_ACT);
	}

	/**
	 * Opens the URI with ACTION_VIEW and lets the system choose the handler; onActivityResult does
	 * nothing with request code 0.
	 */
	private void goURI(String uri) {
		Uri market = Uri.parse(uri);
		Intent intent = new Intent(Intent.ACTION_VIEW, market);
		startActivityForResult(intent, 0);
	}

	/**
	 * adView exists only when ads was true in onCreate; it is destroyed before the activity
	 * itself.
	 */
	@Override
	public void onDestroy() {
		if (ads && adView != null)
			adView.destroy();
		super.onDestroy();
	}

	/**
	 * Measures the display height in pixels; below 440 there is no room for the banner, so ads are
	 * turned off.
	 */
	private void initializeScaling() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int hgth = displaymetrics.heightPixels;

		// no ads on small screens
		if (hgth < 440) {
			ads = false;
		}

	}

}
