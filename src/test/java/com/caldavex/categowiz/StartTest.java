/*
 * Launches the app through its launch intent with a local dictionary server running, and follows
 * it from the main menu to a first game round. A stored player name and a pending user word are
 * seeded first. The menu then downloads until its toast appears. The test checks that the pending
 * word moved into the stored data and UserTemp was cleared, then walks through GameMenu into
 * MainGame.
 */
package com.caldavex.categowiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dictserver.DictionaryServer;

/**
 * README's start: the launcher activity through its launcher intent, with the dictionary server
 * stand-in on a free loopback port: the main menu opens and downloads the dictionary.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		// Runs before the test so static state from other tests does not carry into this download.
		TestSupport.resetStatics();
	}

	@Test
	public void launcherOpensMainMenuAndUpdatesDictionary() throws Exception {
		// The finally block stops the server even when an assertion fails.
		DictionaryServer server = TestSupport.startServer();
		try {
			Context context = RuntimeEnvironment.getApplication();
			context.getSharedPreferences(CategoriesActivity.MYSTORE, Context.MODE_PRIVATE).edit()
					.putString("DefUser", "Dana").commit();
			context.getSharedPreferences(Dictionary.DICT_STORE, Context.MODE_PRIVATE).edit()
					.putString("UserTemp", "$Animal@XERUS").commit();
			// Uses the package's launch intent, as a device launcher would.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			CategoriesActivity menu = Robolectric.buildActivity(CategoriesActivity.class, launch).setup().get();

			assertEquals("Dana", ((EditText) menu.findViewById(R.id.nameEdit)).getText().toString());
			assertEquals("1.0", ((TextView) menu.findViewById(R.id.versionText)).getText().toString());
			LinearLayout ads = (LinearLayout) menu.findViewById(R.id.adlayout_main);
			assertEquals(View.VISIBLE, ads.getVisibility());
			assertTrue(ads.getChildAt(0) instanceof AdView);

			// Idles until the download toast shows. After that the data is fresh, and both the
			// served OKAPI and the pending XERUS are known.
			TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(menu.getString(R.string.dictionary_updated_txt), ShadowToast.getTextOfLatestToast());
			Dictionary dictionary = Dictionary.getInstance(menu);
			assertFalse(dictionary.isServerDataStale());
			assertTrue(dictionary.isExists("Animal", "okapi"));
			assertTrue(dictionary.isExists("Animal", "Xerus"));
			// UserTemp is now empty and XERUS sits in the stored Data.
			assertEquals("", dictionary.getUserTempData());
			assertTrue(context.getSharedPreferences(Dictionary.DICT_STORE, Context.MODE_PRIVATE)
					.getString("Data", "").contains("XERUS"));

			menu.findViewById(R.id.start_game_but).performClick();
			GameMenu levels = Robolectric.buildActivity(GameMenu.class,
					shadowOf(menu).getNextStartedActivity()).setup().get();
			levels.findViewById(R.id.start_time_game).performClick();
			MainGame game = Robolectric.buildActivity(MainGame.class,
					shadowOf(levels).getNextStartedActivity()).setup().get();
			assertEquals("Dana", game.getPlayerName());
			// Opening the game already starts the first of NUM_GAMES rounds, so one fewer is left.
			assertEquals(MainGame.NUM_GAMES - 1, game.getGamesLeft());
			System.out.println("Started: main menu of " + menu.getPackageName() + " "
					+ ((TextView) menu.findViewById(R.id.versionText)).getText()
					+ ", dictionary updated, level menu and a first round open");
		} finally {
			server.stop();
		}
	}
}
