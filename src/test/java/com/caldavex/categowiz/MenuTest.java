/*
 * Covers the main menu and the screens it opens: the shared player name, the start flow, the
 * records table, the help pages, and the rate and mail links. Each test builds activities on the
 * application from TestSupport.freshApp. Results are read from started intents, dialogs,
 * preferences and views.
 */
package com.caldavex.categowiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main menu's name, start, records, instructions, rate and mail. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = TestSupport.freshApp();
	}

	private CategoriesActivity startMenu() {
		return Robolectric.buildActivity(CategoriesActivity.class).setup().get();
	}

	private String defUser() {
		// DefUser in MYSTORE holds the player name that both menus show.
		return context.getSharedPreferences(CategoriesActivity.MYSTORE, Context.MODE_PRIVATE).getString("DefUser", "");
	}

	@Test
	public void nameIsRememberedOnBothMenus() {
		EditText mainName = (EditText) startMenu().findViewById(R.id.nameEdit);
		mainName.setText("Noa");
		assertEquals("Noa", defUser());

		GameMenu levels = Robolectric.buildActivity(GameMenu.class).setup().get();
		EditText levelName = (EditText) levels.findViewById(R.id.nameEdit);
		assertEquals("Noa", levelName.getText().toString());
		levelName.setText("Omer");
		assertEquals("Omer", defUser());
		assertEquals("Omer", ((EditText) startMenu().findViewById(R.id.nameEdit)).getText().toString());
	}

	@Test
	public void startOpensLevelMenuOrAsksForName() {
		CategoriesActivity menu = startMenu();
		menu.findViewById(R.id.start_game_but).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.enter_missing_name), shadowOf(ask).getTitle().toString());
		assertEquals(null, shadowOf(menu).getNextStartedActivity());

		// The dialog's view is a LinearLayout whose first child is the name box.
		LinearLayout form = (LinearLayout) shadowOf(ask).getView();
		((EditText) form.getChildAt(0)).setText("Tal");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the confirm click posted before checking which activity was started.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GameMenu.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Tal", defUser());

		menu.findViewById(R.id.start_game_but).performClick();
		assertEquals(GameMenu.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void recordsShowTopFiveAndEmptyLevels() {
		// Six scores on level 2, Medium. Only the top five are shown, so P1 does not appear.
		for (int score = 1; score <= 6; score++)
			HighScore.addScore(context, "P" + score, "", score, 2);
		HighScore records = Robolectric.buildActivity(HighScore.class).setup().get();
		TableLayout table = (TableLayout) records.findViewById(R.id.scoreboard_timegame);
		// Practice title, its empty row, Easy title, its empty row, Medium title, five places...
		assertEquals("Practice", cell(table, 0, 0));
		// A level with no scores gets its title row and one no-results row.
		assertEquals(records.getString(R.string.no_results_yet), cell(table, 1, 0));
		assertEquals("Medium", cell(table, 4, 0));
		assertEquals("1. ", cell(table, 5, 0));
		assertEquals("P6   ", cell(table, 5, 1));
		// Row 9 is fifth place, holding P2's score of 2.
		assertEquals("2", cell(table, 9, 2));
		assertEquals("Hard", cell(table, 10, 0));
		// Practice and Easy take four rows, Medium six, and the rows from Hard onward four more.
		assertEquals(4 + 6 + 4, table.getChildCount());
		TextView name = (TextView) ((TableRow) table.getChildAt(5)).getChildAt(1);
		// Under xhdpi, sizes are in device pixels. The name cell is 1.2 times a plain TextView's
		// default size, cut to a whole number.
		assertEquals((int) (new TextView(records).getTextSize() * 1.2), name.getTextSize(), 0);
		records.findViewById(R.id.accept).performClick();
		assertTrue(records.isFinishing());
	}

	private static String cell(TableLayout table, int row, int column) {
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
	}

	@Test
	public void instructionsShowHelpPagesAndContinueCloses() {
		CategoriesActivity menu = startMenu();
		menu.findViewById(R.id.inst_but).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
		WebView page = (WebView) help.findViewById(R.id.webview);
		assertEquals("file:///android_asset/help/help.html", shadowOf(page).getLastLoadedUrl());
		assertEquals(Color.BLACK, shadowOf(page).getBackgroundColor());
		help.findViewById(R.id.continueButton).performClick();
		assertTrue(help.isFinishing());

		Help btHelp = Robolectric.buildActivity(Help.class,
				new Intent(context, Help.class).putExtra("helptype", Help.BT_HELP_TYPE)).setup().get();
		assertEquals("file:///android_asset/help/bt_help.html",
				shadowOf((WebView) btHelp.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void rateAndMailOpenTheirLinks() {
		CategoriesActivity menu = startMenu();
		menu.findViewById(R.id.ratemeButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent rate = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(CategoriesActivity.MARKET_URI, rate.getDataString());

		menu.findViewById(R.id.mailmeButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals(CategoriesActivity.MAIL_URI, mail.getDataString());
	}
}
