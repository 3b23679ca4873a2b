/*
 * Tests the dictionary download from the main menu when the server refuses the connection or sends
 * a cut-short reply. It also tests the Dictionary rules for matching words, judging staleness,
 * merging user words and parsing stored server data. Each test seeds or reads the dictionary's
 * SharedPreferences directly, so the expected strings follow the store's format: a dollar sign,
 * the subject, an at sign, then upper-case words separated by semicolons. The download tests build
 * CategoriesActivity, which shows a progress dialog, and then run the main looper until that
 * dialog closes.
 */
package com.caldavex.categowiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The dictionary download with the server down, and the Dictionary rules that the download,
 * the judging of words and the answers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
	private Context context;
	/**
	 * The dictionary's own preferences file. Tests use it to seed pending user words and server
	 * data, and to check what a download left behind.
	 */
	private SharedPreferences store;

	@Before
	public void setUp() throws Exception {
		// Runs before every test so that static state from an earlier test does not leak into this
		// one's dictionary.
		TestSupport.resetStatics();
		context = RuntimeEnvironment.getApplication();
		store = context.getSharedPreferences(Dictionary.DICT_STORE, Context.MODE_PRIVATE);
	}

	@Test
	public void serverDownKeepsPendingWordsAndAssetWords() throws Exception {
		// Port 0 picks a free port, and the try block closes that socket at once. The URL
		// therefore names a port where nothing listens, and the connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("categowiz.server", "http://127.0.0.1:" + closed.getLocalPort() + "/server");
		}
		// A pending user word in UserTemp. It must still be there after the failed download.
		store.edit().putString("UserTemp", "$Animal@XERUS").commit();
		CategoriesActivity menu = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
		ProgressDialog waiter = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.connecting_txt), shadowOf(waiter).getMessage().toString());

		// Runs queued work until the dialog closes, however the download ends.
		TestSupport.idleUntil(() -> !waiter.isShowing());
		assertFalse(waiter.isShowing());
		// No toast appears, so the failure is silent. A successful download shows a
		// dictionary-updated toast instead.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("$Animal@XERUS", store.getString("UserTemp", ""));
		Dictionary dictionary = Dictionary.getInstance(menu);
		// Nothing was downloaded, so the data stays stale, and isExists sees only the asset words
		// plus the pending XERUS.
		assertTrue(dictionary.isServerDataStale());
		assertTrue(dictionary.isExists("Animal", "Zebra"));
		assertTrue(dictionary.isExists("Animal", "xerus"));
		// The menu still works after the failure: the records button opens HighScore.
		menu.findViewById(R.id.records_but).performClick();
		assertEquals(HighScore.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bodyCutShortIsAFailedDownload() throws Exception {
		// This time the socket stays open, and a single thread serves exactly one reply.
		try (ServerSocket server = new ServerSocket(0)) {
			System.setProperty("categowiz.server", "http://127.0.0.1:" + server.getLocalPort() + "/server");
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Reads request lines up to the blank line that ends the headers, so the reply
					// is written only after the whole request has arrived.
					while (!request.readLine().isEmpty()) {
					}
					// The header claims 100 bytes but the body "$Animal@OKAPI\n" has only 14, and
					// closing the socket cuts the body short.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n$Animal@OKAPI\n".getBytes());
				} catch (IOException e) {
				}
			}).start();
			CategoriesActivity menu = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
			ProgressDialog waiter = (ProgressDialog) ShadowDialog.getLatestDialog();
			TestSupport.idleUntil(() -> !waiter.isShowing());
			assertFalse(waiter.isShowing());
			assertNull(ShadowToast.getTextOfLatestToast());
			// The truncated body is not stored: Data stays empty and the data still counts as
			// stale.
			assertEquals("", store.getString("Data", ""));
			assertTrue(Dictionary.getInstance(menu).isServerDataStale());
		}
	}

	@Test
	public void matchIsWholeWordCaseBlindAndTakesEachFilesLastWord() {
		Dictionary dictionary = Dictionary.getInstance(context);
		assertTrue(dictionary.isExists("City", "new   york"));
		assertTrue(dictionary.isExists("City", "Zurich"));
		assertTrue(dictionary.isExists("Occupation", "ZOOLOGIST"));
		assertFalse(dictionary.isExists("City", "York"));
		assertFalse(dictionary.isExists("Animal", "Ca"));
		assertFalse(dictionary.isExists("Animal", ""));
		assertFalse(dictionary.isExists("Planet", "Mars"));
	}

	@Test
	public void dataIsStaleAfterMoreThanEightHours() {
		Dictionary dictionary = Dictionary.getInstance(context);
		assertTrue(dictionary.isServerDataStale());
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		long hour = 60 * 60 * 1000L;
		store.edit().putString("date", format.format(new Date(System.currentTimeMillis() - 8 * hour - hour / 2))).commit();
		assertFalse(dictionary.isServerDataStale());
		store.edit().putString("date", format.format(new Date(System.currentTimeMillis() - 9 * hour - 60000))).commit();
		assertTrue(dictionary.isServerDataStale());
		// storeServerData also stamps the current time, which makes the data fresh again.
		dictionary.storeServerData("$Animal@OKAPI");
		assertFalse(dictionary.isServerDataStale());
	}

	@Test
	public void userWordsMergeIntoStoredSubjectsUpperCased() {
		store.edit().putString("UserTemp", "$Plant@BQQQ").commit();
		Dictionary dictionary = Dictionary.getInstance(context);
		dictionary.Init(context);
		dictionary.AddUserWords(new ArrayList<>(Arrays.asList("Cqqq", "Xerus")),
				new ArrayList<>(Arrays.asList("Plant", "Animal")), "UserTemp", true);

		// CQQQ joins the existing Plant segment, and XERUS opens a new Animal segment at the end.
		assertEquals("$Plant@BQQQ;CQQQ$Animal@XERUS", store.getString("UserTemp", ""));
		assertTrue(dictionary.isExists("Plant", "cqqq"));
		assertTrue(dictionary.isExists("Animal", "Xerus"));
		dictionary.Init(context);
		assertTrue(dictionary.isExists("Plant", "Bqqq"));
		assertTrue(dictionary.isExists("Animal", "Xerus"));
	}

	@Test
	public void serverSegmentWithoutSubjectEndsTheParse() {
		store.edit().putString("Data", "$Animal@OKAPI;WALRUS$broken$Plant@BAOBAB").commit();
		Dictionary dictionary = Dictionary.getInstance(context);
		dictionary.Init(context);
		assertTrue(dictionary.isExists("Animal", "Walrus"));
		assertFalse(dictionary.isExists("Plant", "Baobab"));
		assertTrue(dictionary.isExists("Plant", "Rose"));
	}
}
