/*
 * Drives the level menu and the game screen with Robolectric, pressing views and advancing the
 * main looper's clock to step animations and the hourglass. Private MainGame fields are read
 * through reflection. The in-app keyboard is fed through onKey with codes 1 to 26 for letters, 27
 * for space and 28 for backspace. Answer boxes have ids 8000 plus the subject index, and their
 * rows 9000 plus the index. A round begins with pickLetter, which spins and stops the big letter;
 * the tests then check the judging, scoring, appeal and records rules that follow from these
 * steps.
 */
package com.caldavex.categowiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The level menu and the game screen, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		// Each test takes its context from TestSupport.freshApp before it builds any activity.
		context = TestSupport.freshApp();
	}

	private static void idle(long millis) {
		// Moves the paused main looper's clock forward, running every animation frame and delayed
		// post that falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Builds MainGame through create, start and resume, with the mode, level and player extras the
	 * level menu would send.
	 */
	private ActivityController<MainGame> buildGame(int mode, int level) {
		Intent intent = new Intent(context, MainGame.class).putExtra("mode", mode)
				.putExtra("level", level).putExtra("player", "Dana");
		return Robolectric.buildActivity(MainGame.class, intent).setup();
	}

	private MainGame startGame(int level) {
		return buildGame(MainGame.REGULAR_MODE, level).get();
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		// Looks the field up on MainGame itself, so only fields declared there can be read. A null
		// owner reads a static field, as pickLetter does.
		Field f = MainGame.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	/** Taps the big letter, lets it spin for the given ticks of 80 ms, taps again and waits. */
	private static char pickLetter(MainGame game, int ticks) throws Exception {
		// m_selectedLetter is static, which is why it is read with a null owner.
		TextView big = field(null, "m_selectedLetter");
		big.performClick();
		// Each tick is 80 ms, so 3 ticks let the letter spin for 240 ms before the second tap
		// stops it.
		idle(80L * ticks);
		big.performClick();
		// Waits 1100 ms so the stop finishes and letter_txt shows the chosen letter.
		idle(1100);
		return ((TextView) game.findViewById(R.id.letter_txt)).getText().charAt(0);
	}

	/** The in-app keyboard: the focused box is the window's, as a device reports it. */
	private static void type(MainGame game, String keys) {
		for (char c : keys.toUpperCase().toCharArray()) {
			// Focus is read again before every key because onKey writes into the current focus,
			// and an earlier key or button may have moved it.
			focus(game);
			// A maps to 1 and Z to 26, so 'C' gives 'C' - 'A' + 1 = 3. A space sends 27 and '<'
			// sends 28, the backspace.
			game.onKey(c == ' ' ? 27 : c == '<' ? 28 : c - 'A' + 1, null);
		}
	}

	private static EditText focus(MainGame game) {
		// Copies the window's focused view into the shadow as the activity's current focus,
		// matching what a device reports.
		View focused = game.getWindow().getDecorView().findFocus();
		shadowOf(game).setCurrentFocus(focused);
		return (EditText) focused;
	}

	private static void click(MainGame game, int id) {
		focus(game);
		game.findViewById(id).performClick();
	}

	/** One word a box, "" leaves it empty. */
	private static void fill(MainGame game, String... words) {
		for (String word : words) {
			type(game, word);
			// Next moves focus to the following box, so each word lands under the next subject. An
			// empty word just moves on.
			click(game, R.id.next_but);
		}
	}

	private static EditText box(MainGame game, int index) {
		return (EditText) game.findViewById(8000 + index);
	}

	/**
	 * Walks the view tree depth first, collecting every view of the given type in tree order, the
	 * root included.
	 */
	private static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** The result line and the answers, appeal and continue buttons under it. */
	private static List<ImageButton> resultButtons(MainGame game) {
		// The tests use the first button as answers, the second as appeal and the last as
		// continue.
		return find(game.findViewById(R.id.finalMsg), ImageButton.class);
	}

	private static String resultLine(MainGame game) {
		// The first TextView under finalMsg is the result line.
		return find(game.findViewById(R.id.finalMsg), TextView.class).get(0).getText().toString();
	}

	/**
	 * One correct B word for each of the eight subjects, in subject order.
	 */
	private static final String[] ALL_B = { "Brazil", "Berlin", "Bear", "Bamboo", "Bottle", "Benjamin",
			"Bella", "Baker" };

	@Test
	public void levelMenuSelectsRemembersAndStartsTheGame() {
		ActivityController<GameMenu> controller = Robolectric.buildActivity(GameMenu.class).setup();
		GameMenu menu = controller.get();
		TextView info = (TextView) menu.findViewById(R.id.time_info);
		assertTrue(menu.findViewById(R.id.level_easy).isSelected());
		assertEquals("90 seconds a round", info.getText().toString());

		menu.findViewById(R.id.level_hard).performClick();
		assertTrue(menu.findViewById(R.id.level_hard).isSelected());
		assertFalse(menu.findViewById(R.id.level_easy).isSelected());
		assertEquals("45 seconds a round", info.getText().toString());
		menu.findViewById(R.id.level_practice).performClick();
		assertEquals("No time limit", info.getText().toString());
		// A newly built GameMenu opens with Practice selected, so the last choice is stored beyond
		// the activity that made it.
		assertTrue(Robolectric.buildActivity(GameMenu.class).setup().get().findViewById(R.id.level_practice).isSelected());

		((EditText) menu.findViewById(R.id.nameEdit)).setText("Dana");
		menu.findViewById(R.id.start_time_game).performClick();
		Intent game = shadowOf(menu).getNextStartedActivity();
		assertEquals(MainGame.class.getName(), game.getComponent().getClassName());
		assertEquals(MainGame.REGULAR_MODE, game.getIntExtra("mode", -1));
		assertEquals(0, game.getIntExtra("level", -1));
		assertEquals("Dana", game.getStringExtra("player"));
		// A result code of 1 from the game also finishes the menu; that is the code the game
		// returns at its end.
		shadowOf(menu).receiveResult(game, 1, null);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void letterSpinsStopsLeavesThePoolAndStartsTheHourglass() throws Exception {
		MainGame game = startGame(1);
		assertEquals(View.INVISIBLE, game.findViewById(R.id.finished_but).getVisibility());
		char letter = pickLetter(game, 3);
		assertTrue(MainGame.ALL_LETTERS.indexOf(letter) > 0);
		// The chosen letter is removed from the m_letters pool.
		assertFalse(((String) field(game, "m_letters")).contains(String.valueOf(letter)));
		assertEquals(View.VISIBLE, game.findViewById(R.id.myKeyboardViewXMLTrans).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.finished_but).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.letter_txt).getVisibility());

		View timer = game.findViewById(R.id.timerView);
		// By 700 ms the hourglass has a background and a tag of 0.
		idle(700);
		assertNotNull(timer.getBackground());
		assertEquals(0, timer.getTag());
		// Idling a seventeenth of the 90 seconds, 90000 / 17 = 5294 ms, moves the tag from 0 to 1.
		idle(90000 / 17);
		assertEquals(1, timer.getTag());
	}

	@Test
	public void keyboardTypesMovesAndFlagsAWrongFirstLetter() throws Exception {
		MainGame game = startGame(0);
		pickLetter(game, 1);
		// Letters after a space become capitals and '<' deletes the last one, leaving "Buenos
		// Aire". The box shows it in blue because it starts with the round's letter.
		type(game, "BUENOS AIRES<");
		assertEquals("Buenos Aire", box(game, 0).getText().toString());
		assertEquals(Color.BLUE, box(game, 0).getCurrentTextColor());

		// Prev from box 0 wraps round to box 7, and Next from box 7 wraps back to box 0.
		click(game, R.id.prev_but);
		assertEquals(box(game, 7), focus(game));
		click(game, R.id.next_but);
		assertEquals(box(game, 0), focus(game));
		click(game, R.id.next_but);
		// A first letter other than the round's turns the box red and sets an animation on
		// letter_txt.
		type(game, "P");
		assertEquals(Color.RED, box(game, 1).getCurrentTextColor());
		assertNotNull(game.findViewById(R.id.letter_txt).getAnimation());
	}

	@Test
	public void hourglassRunningOutEndsTheRound() throws Exception {
		MainGame game = startGame(1);
		pickLetter(game, 1);
		idle(600 + 84000);
		assertTrue(resultButtons(game).isEmpty());
		idle(2000);
		assertEquals(game.getString(R.string.no_results), resultLine(game));
		assertFalse(box(game, 0).isEnabled());
	}

	@Test
	public void finishJudgesEveryBoxAndScores() throws Exception {
		MainGame game = startGame(0);
		pickLetter(game, 1);
		fill(game, "Brazil", "Berlin", "Bqqq", "", "Cup");
		click(game, R.id.finished_but);

		assertEquals("2 correct answers", resultLine(game));
		assertEquals(2, game.getMyScore());
		assertEquals(Boolean.TRUE, ((View[]) field(game, "m_answers"))[0].getTag());
		assertEquals(Boolean.FALSE, ((View[]) field(game, "m_answers"))[2].getTag());
		assertEquals(MainGame.EMPTY_WORD, box(game, 3).getText().toString());
		assertEquals(Color.RED, box(game, 3).getCurrentTextColor());
		assertEquals(View.GONE, game.findViewById(R.id.control_layout).getVisibility());
	}

	@Test
	public void showAnswersFillsWrongBoxesWithInfoButtons() throws Exception {
		MainGame game = startGame(0);
		pickLetter(game, 1);
		fill(game, "Brazil");
		click(game, R.id.finished_but);
		resultButtons(game).get(0).performClick();

		Dictionary dictionary = Dictionary.getInstance(game);
		String[] subjects = game.getResources().getStringArray(R.array.Categories);
		for (int i = 1; i < 8; i++) {
			String word = box(game, i).getText().toString();
			assertEquals('B', word.charAt(0));
			assertTrue(dictionary.isExists(subjects[i], word));
			ViewGroup row = (ViewGroup) game.findViewById(9000 + i);
			boolean named = subjects[i].equals("Boy") || subjects[i].equals("Girl");
			assertEquals(named ? 5 : 6, row.getChildCount());
		}
		((ViewGroup) game.findViewById(9002)).getChildAt(5).performClick();
		Intent info = shadowOf(game).getNextStartedActivity();
		assertEquals(InfoView.class.getName(), info.getComponent().getClassName());
		assertEquals(box(game, 2).getText().toString(), info.getStringExtra("word"));
	}

	@Test
	public void infoViewShowsTheWordsArticle() {
		Intent intent = new Intent(context, InfoView.class).putExtra("word", "New York");
		InfoView info = Robolectric.buildActivity(InfoView.class, intent).setup().get();
		assertEquals(InfoView.INFO_URI + "New_York",
				shadowOf((WebView) info.findViewById(R.id.webview)).getLastLoadedUrl());
		info.findViewById(R.id.continueButton).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void appealReportsRealWrongWordsWhichCountFromThen() throws Exception {
		MainGame game = startGame(0);
		pickLetter(game, 1);
		fill(game, "Brazil", "", "Bqqq", "Bzzz");
		click(game, R.id.finished_but);
		resultButtons(game).get(1).performClick();

		AlertDialog appeal = ShadowAlertDialog.getLatestAlertDialog();
		List<CheckBox> boxes = find(appeal.getWindow().getDecorView(), CheckBox.class);
		assertEquals(2, boxes.size());
		boxes.get(0).setChecked(true);
		appeal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the confirm click posted to the main looper.
		idle(0);

		Dictionary dictionary = Dictionary.getInstance(game);
		assertTrue(dictionary.isExists("Animal", "Bqqq"));
		assertFalse(dictionary.isExists("Plant", "Bzzz"));
		assertEquals("$Animal@BQQQ", dictionary.getUserTempData());
	}

	@Test
	public void tenRoundsThenFinalMessageAndReturnToMenu() throws Exception {
		MainGame game = startGame(0);
		for (int round = 1; round <= 10; round++) {
			char letter = pickLetter(game, 1);
			if (round == 10) {
				Dictionary dictionary = Dictionary.getInstance(game);
				for (String subject : game.getResources().getStringArray(R.array.Categories))
					fill(game, dictionary.getRandomWord(subject, letter));
			}
			click(game, R.id.finished_but);
			// Games left counts down from 9 after the first round to 0 after the tenth.
			assertEquals(10 - round, game.getGamesLeft());
			List<ImageButton> buttons = resultButtons(game);
			buttons.get(buttons.size() - 1).performClick();
		}
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.final_feedback0), shadowOf(last).getTitle().toString());
		assertEquals("Your score: 10\n", find(shadowOf(last).getView(), TextView.class).get(0).getText().toString());
		last.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(game.isFinishing());
		assertEquals(1, shadowOf(game).getResultCode());
	}

	@Test
	public void backAsksThenLeavingSavesTheScoreToItsLevel() throws Exception {
		ActivityController<MainGame> controller = buildGame(MainGame.REGULAR_MODE, 0);
		MainGame game = controller.get();
		pickLetter(game, 1);
		fill(game, "Brazil", "Berlin");
		click(game, R.id.finished_but);
		game.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = (TextView) confirm.findViewById(android.R.id.message);
		assertEquals(game.getString(R.string.leaving_txt), message.getText().toString());
		assertEquals(18f, message.getTextSize(), 0.01f);
		assertFalse(game.isFinishing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(game.isFinishing());
		// Completes the rest of the lifecycle before a fresh HighScore reads the saved records.
		controller.pause().stop().destroy();

		HighScore records = Robolectric.buildActivity(HighScore.class).setup().get();
		ViewGroup table = (ViewGroup) records.findViewById(R.id.scoreboard_timegame);
		ViewGroup practiceFirst = (ViewGroup) table.getChildAt(1);
		assertEquals("Dana   ", ((TextView) practiceFirst.getChildAt(1)).getText().toString());
		assertEquals("2", ((TextView) practiceFirst.getChildAt(2)).getText().toString());
	}

	@Test
	public void twoPlayerCallsPlayARound() throws Exception {
		MainGame game = buildGame(MainGame.BT_MODE, 1).get();
		assertEquals(View.INVISIBLE, game.findViewById(R.id.finished_but).getVisibility());
		game.waitForLetter();
		game.letterSelectedByOther('B');
		idle(1100);
		assertEquals("B", ((TextView) game.findViewById(R.id.letter_txt)).getText().toString());
		assertEquals(View.VISIBLE, game.findViewById(R.id.finished_but).getVisibility());
		assertEquals(null, game.findViewById(R.id.timerView).getBackground());

		fill(game, "Brazil", "Bqqq");
		game.userFinished(true);
		assertEquals(0, game.getMyScore());
		assertEquals("[1]$Country@+Brazil$City@-Bqqq$Animal@-$Plant@-$Still@-$Boy@-$Girl@-$Occupation@-",
				game.getResultsStr());
		game.addMultiScores(1, 3);
		assertEquals(1, game.getMyScore());
		assertEquals(3, game.getOtherScore());
		assertTrue(game.startNewRound());
		assertEquals("", box(game, 0).getText().toString());

		// Each call stores both players as separate entries ranked by score. The four entries end
		// up as 4, 3, 3 and 1, with the lowest in slot 3.
		HighScore.addMultiScore(game, "Rival", 3, "Dana", 1);
		HighScore.addMultiScore(game, "Rival", 3, "Dana", 4);
		SharedPreferences scores = game.getSharedPreferences(HighScore.SCORE_STORE, 0);
		assertEquals("Dana", scores.getString("fname0", ""));
		assertEquals("Rival", scores.getString("fname1", ""));
		assertEquals("Rival", scores.getString("fname2", ""));
		assertEquals(1, scores.getLong("fscore3", -1));
	}

	@Test
	public void recordsRankTiesAfterEqualsAndDropTheSixth() {
		for (int score : new int[] { 50, 40, 30, 20, 10 })
			HighScore.addScore(context, "old" + score, "", score, 3);
		HighScore.addScore(context, "new", "", 40, 3);
		HighScore.addScore(context, "low", "", 5, 3);
		SharedPreferences scores = context.getSharedPreferences(HighScore.SCORE_STORE, 0);
		assertEquals("old40", scores.getString("name1,3", ""));
		assertEquals("new", scores.getString("name2,3", ""));
		assertEquals("old20", scores.getString("name4,3", ""));
		assertEquals(20, scores.getLong("score4,3", -1));
	}

	@Test
	public void capitalsFollowSpacesAndBackspaceAtStartKeepsTheWord() throws Exception {
		MainGame game = startGame(0);
		pickLetter(game, 1);
		type(game, "BAD  hOMBURG");
		assertEquals("Bad  Homburg", box(game, 0).getText().toString());
		focus(game).setSelection(0);
		type(game, "<");
		assertEquals("Bad  Homburg", box(game, 0).getText().toString());
	}

	@Test
	public void eightRightEarnTwoMoreAndFeedbackFollowsTheBands() throws Exception {
		MainGame game = startGame(0);
		pickLetter(game, 1);
		fill(game, ALL_B);
		click(game, R.id.finished_but);
		assertEquals(10, game.getMyScore());

		Method finalMessage = MainGame.class.getDeclaredMethod("showSingleFinalMessage");
		finalMessage.setAccessible(true);
		Field score = MainGame.class.getDeclaredField("m_score");
		score.setAccessible(true);
		int[] scores = { 9, 29, 30, 49, 50, 79, 80 };
		String[] titles = { "", "final_feedback0", "final_feedback1", "final_feedback1", "final_feedback2",
				"final_feedback2", "final_feedback3" };
		for (int i = 0; i < scores.length; i++) {
			score.set(game, scores[i]);
			finalMessage.invoke(game);
			// Resolves the string name to its resource id at run time, because the names are held
			// in an array.
			String title = titles[i].isEmpty() ? "" : game.getString(
					game.getResources().getIdentifier(titles[i], "string", game.getPackageName()));
			assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
	}
}
