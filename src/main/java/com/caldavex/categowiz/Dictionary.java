/*
 * Keeps the word lists used to check answers and to pick sample words. Init merges four sources
 * into parallel lists of subjects and ';'-separated word strings: asset files first, then the
 * UserTemp, User and server-data strings in the cat_store preferences. Each of those strings holds
 * '$subject@words' chunks. Asset files whose names start with '2' feed a separate per-subject
 * table that getRandomWord reads. The server data carries its fetch time, which isServerDataStale
 * compares to an eight-hour limit; after a successful fetch, serverUpdated folds UserTemp into
 * User and clears UserTemp.
 */
package com.caldavex.categowiz;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

public class Dictionary {
	private static Dictionary instance=null;
	static final String DICT_STORE = "cat_store";
	static final String USER_STORE = "cat_store_user";
	/**
	 * Parallel lists: m_words.get(i) holds the words of m_subjects.get(i) as one ';'-separated
	 * string. Both stay null until Init runs, which isExists triggers lazily.
	 */
	private ArrayList<String> m_subjects = null;
	private ArrayList<String> m_words = null;
	/**
	 * Indexed by position in SUBJECTS; a row stays null until an asset file for that subject is
	 * read.
	 */
	private String[][] m_wordsHelper;
	/**
	 * Whole hours of server-data age allowed before isServerDataStale reports stale.
	 */
	private int HOURS_TILL_STALE = 8;
	Random m_randomizer;
	private ArrayList<String> SUBJECTS = new ArrayList<String>(
			Arrays.asList("Country","City","Animal","Plant","Still","Boy","Girl","Occupation"));

	Context m_context;
	
	public Dictionary(Context context) {
		m_randomizer = new Random(); 
		m_wordsHelper = new String[SUBJECTS.size()+2][];
		m_context = context;
	}

	/**
	 * The application context of the first context given is kept; Init replaces it.
	 */
	public static Dictionary getInstance(Context context){
		if (instance == null)
			instance = new Dictionary(context.getApplicationContext());
		return instance;
	}
	
	/**
	 * Rebuilds both lists from scratch, so repeated calls don't duplicate words. The source order
	 * only sets the order of words in each entry, since every source is appended through addWords.
	 */
	public void Init(Context context){
		m_context = context.getApplicationContext();
		m_subjects = new ArrayList<String>();
		m_words = new ArrayList<String>();

		buildDictFromAssets();
		buildDictFromUserWords("UserTemp");
		buildDictFromUserWords("User");
		buildDictFromServerData();
	}

	/**
	 * Makes two passes over the split string. The first counts pieces longer than one character to
	 * size the row, and the second fills it, so ';AB;C;DE;' gives AB and DE. Subjects outside
	 * SUBJECTS are ignored, and a later call for the same subject replaces its row.
	 */
	private void addWordsToHelper(String subject, String words){
		int ind = SUBJECTS.indexOf(subject);
		if (ind<0)
			return;
		int length = 0;
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
		splitter.setString(words);
		for (String s: splitter){
			if (s.length()>1) length++;
		}
		m_wordsHelper[ind] = new String[length];
		
		int count=0;
		splitter.setString(words);
		for (String s: splitter){
			if (s.length()>1) {
				m_wordsHelper[ind][count] = s;
				count++;
			}
		}
	}
	
	/**
	 * If the subject's row is missing, rebuilds it from assets once. It then picks uniformly among
	 * words whose first character equals letter exactly, so case must match. Returns an empty
	 * string for an unknown subject or when nothing matches.
	 */
	public String getRandomWord(String subject, char letter) {
		int si = SUBJECTS.indexOf(subject);
		if (si < 0)
			return "";
		if (m_wordsHelper[si] == null) {
			buildDictFromAssets();
			if (m_wordsHelper[si] == null)
				return "";
		}
		int nWords = m_wordsHelper[si].length;
		ArrayList<String> found = new ArrayList<String>();
		for (int i = 0; i < nWords; i++) {
			if ( m_wordsHelper[si][i].charAt(0) == letter)
				found.add( m_wordsHelper[si][i]);
		}
		if (found.size() > 0) {
			int ind = m_randomizer.nextInt(found.size());
			return found.get(ind);
		} else
			return "";
	}

	/**
	 * A new subject gets a new entry. A known one is extended with ';' and a closing ';': ';A;B;'
	 * plus 'C' becomes ';A;B;C;', and 'X' plus 'Y' becomes 'X;Y;'.
	 */
	private void addWords(String subject, String words){
		int ind = m_subjects.indexOf(subject);
		if (ind<0){
			m_subjects.add(subject);
			m_words.add(words);
		}
		else {
			// words been added already - add list
			String wo = m_words.get(ind);
			if (wo.charAt(wo.length()-1)==';')
				wo = wo+words+";";
			else
				wo = wo+";"+words+";";
			m_words.set(ind, wo);
		}
	}

	/**
	 * Reads the Data key as '$subject@words' chunks. Chunks of one character or less, such as the
	 * empty one before a leading '$', are skipped, and a chunk without '@' ends the parse, so
	 * later chunks are not read.
	 */
	public void buildDictFromServerData() {
		SharedPreferences ppref = m_context.getSharedPreferences(
				DICT_STORE, Context.MODE_PRIVATE);
		String data = ppref.getString("Data", "");
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(
				'$');
		splitter.setString(data);
		for (String s : splitter) {
			if (s.length() <= 1)
				continue;
			int ind = s.indexOf('@');
			if (ind < 0)
				return; // error
			String subject = s.substring(0, ind);
			ind++;
			String words = s.substring(ind, s.length());
			addWords(subject,words);
		}
	}

	/**
	 * Uses the same chunk format as the server data, read from the given key of the same store.
	 */
	public void buildDictFromUserWords(String storeName) {
		SharedPreferences ppref = m_context.getSharedPreferences(
				DICT_STORE, Context.MODE_PRIVATE);
		String data = ppref.getString(storeName, "");
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('$');
		splitter.setString(data);
		for (String s : splitter) {
			if (s.length() <= 1)
				continue;
			int ind = s.indexOf('@');
			String subject = s.substring(0, ind);
			String words = s.substring(ind+1, s.length());
			addWords(subject,words);
		}
	}

	public String getUserTempData() {
		SharedPreferences ppref = m_context.getSharedPreferences(
				DICT_STORE, Context.MODE_PRIVATE);
		String data = ppref.getString("UserTemp", "");
		return data;
	}

	/**
	 * A missing or unparsable date counts as stale. Age is truncated to whole hours, so 8 h 59 min
	 * gives 8 and is still fresh, while 9 h exceeds the limit.
	 */
	public boolean isServerDataStale() {
		SharedPreferences ppref = m_context.getSharedPreferences(
				DICT_STORE, Context.MODE_PRIVATE);
		String strDate = ppref.getString("date", "");
		if (strDate.length() < 1)
			return true;

		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar cal = Calendar.getInstance();
		try {
			Date uDate = dateFormatter.parse(strDate);
			cal.setTime(uDate);
		} catch (Exception pe) {
			return true;
		}

		Calendar currentTime = Calendar.getInstance();
		long diff = currentTime.getTimeInMillis()
				- cal.getTimeInMillis();
		long diffInHours = diff / 1000 / 60 / 60;
		if (diffInHours > HOURS_TILL_STALE)
			return true;
		else
			return false;
	}

	/**
	 * Saves the reply, then the current time in the yyyyMMddHHmmss format that isServerDataStale
	 * parses; the same editor commits twice.
	 */
	public void storeServerData(String data) {
		SharedPreferences ppref = m_context.getSharedPreferences(
				DICT_STORE, Context.MODE_PRIVATE);
		SharedPreferences.Editor eref = ppref.edit();
		eref.putString("Data", data);
		eref.commit();

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String strDate = dateFormatter.format(cal.getTime());
		eref.putString("date", strDate);
		eref.commit();
	}

	public void buildDictFromAssets(){
		AssetManager mgr = m_context.getAssets();
		// get files from assets/subjects directory
		try {
			// In each subjects file, the first line is the subject and every later line becomes
			// one ';'-prefixed word, and the list is closed with ';', so lines A, B give ";A;B;".
			// Any error silently ends the whole loop.
			for (String fname : mgr.list("subjects")) {
				String conts = "";
				InputStream toRead = mgr.open("subjects/" + fname);
				BufferedReader myReader = new BufferedReader(new InputStreamReader(
						toRead, "Cp1255"));
				String subject = "";
				try {
					subject = myReader.readLine(); // first line is the subject
					String str;
					while ((str = myReader.readLine()) != null) {
						conts += ";" + str;
					}
					conts += ";";
				} catch (IOException er) {
				}
				myReader.close();

				// Files whose names start with '2' fill the sample-word table; all others join the
				// lists that isExists searches.
				if (fname.charAt(0) != '2')
					addWords(subject,conts);
				else
					addWordsToHelper(subject, conts);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * words and subjects pair up by position. Words for subjects already stored are appended to
	 * that entry and removed from the caller's lists. The rest become new entries, and the target
	 * string is rebuilt and committed. All added words are upper-cased.
	 */
	public void AddUserWords(ArrayList<String> words, ArrayList<String> subjects, String target, boolean updateCDict) {
		if ((words == null) || (words.size() == 0))
			return;
		if ((subjects == null) || (subjects.size() == 0))
			return;

		SharedPreferences ppref = m_context.getSharedPreferences(
				DICT_STORE, Context.MODE_PRIVATE);
		SharedPreferences.Editor eref = ppref.edit();
		String userString = ppref.getString(target, "");
		String newData = "";

		// With nothing stored yet, each subject is paired with the word at the same position, so
		// words needs at least as many items as subjects.
		if (userString.length() == 0) {
			// easy
			Iterator<String> siter = subjects.iterator();
			Iterator<String> witer = words.iterator();
			while (siter.hasNext()) {
				String subj = siter.next();
				String wo = witer.next().toUpperCase();
				addWords(subj,wo);
				newData = newData+"$"+subj+"@"+wo;
			}
		} else {
			TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(
					'$');
			splitter.setString(userString);
			// Each stored chunk whose subject the caller supplied gets that word appended. Since
			// the matched pair is then removed, only the first stored chunk of a subject can
			// match. For example, stored '$Animal@CAT' with 'dog' for Animal becomes
			// '$Animal@CAT;DOG'. Stored chunks reach the in-memory lists only when updateCDict is
			// true.
			for (String s : splitter) {
				if (s.length() <= 1)
					continue;
				int ind = s.indexOf('@');
				String subj = s.substring(0, ind);
				String wo = s.substring(ind + 1, s.length());
				ind = subjects.indexOf(subj);
				if (ind >= 0) {
					wo = (wo + ";" + words.get(ind)).toUpperCase();
					words.remove(ind);
					subjects.remove(ind);
				}
				newData = newData+"$"+subj+"@"+wo;
				if (updateCDict)
					addWords(subj,wo);
			}
			// Pairs left here have no stored chunk yet; they are always added to memory as well as
			// to the string.
			Iterator<String> siter = subjects.iterator();
			Iterator<String> witer = words.iterator();
			while (siter.hasNext()) {
				String subj = siter.next();
				String wo = witer.next().toUpperCase();
				addWords(subj,wo);
				newData = newData+"$"+subj+"@"+wo;
			}
		}
		eref.putString(target, newData);
		eref.commit();
	}

	private String replaceCharAt(String s, int pos, char c) {
		StringBuffer buf = new StringBuffer(s);
		buf.setCharAt(pos, c);
		return buf.toString();
	}

	/**
	 * Upper-cases the word and collapses runs of whitespace, so 'new  york' is checked as 'NEW
	 * YORK'. It then searches for the word wrapped in ';', so 'CAT' does not match inside ';CATS;'
	 * and a word is found only when ';' bounds it on both sides.
	 */
	public boolean isExists(String subj, String wo) {
		if (wo.length() == 0)
			return false;

		if (m_subjects == null)
			Init(m_context);
		
		int ind = m_subjects.indexOf(subj);
		if (ind < 0)
			return false;
		// clean up word
		wo = wo.toUpperCase(); // to check pattern
		wo = wo.replaceAll("\\s+", " ");

		String chk = ";" + wo + ";";
		String cseq = m_words.get(ind);
		if (cseq.contains(chk)) {
			return true;
		}
		return false;
	}


	/**
	 * Parses UserTemp into parallel lists and merges them into User without re-adding the existing
	 * User chunks to memory. It then clears UserTemp through a separate editor.
	 */
	private void moveFromUserTemp(){
		ArrayList<String> words = new ArrayList<String>();
		ArrayList<String> subjects = new ArrayList<String>();
		SharedPreferences ppref = m_context.getSharedPreferences(DICT_STORE, Context.MODE_PRIVATE);
		SharedPreferences.Editor eref = ppref.edit();
		String userString = ppref.getString("UserTemp", "");
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('$');
		splitter.setString(userString);
		for (String s : splitter) {
			if (s.length() <= 1)
				continue;
			int ind = s.indexOf('@');
			String subj = s.substring(0, ind);
			String wo = s.substring(ind + 1, s.length());
			subjects.add(subj);
			words.add(wo);
		}
		AddUserWords(words , subjects, "User", false);
		eref.putString("UserTemp", "");
		eref.commit();
	}
	
	/**
	 * Called after a successful server fetch, which sent the UserTemp words as user data.
	 */
	public void serverUpdated() {
		moveFromUserTemp();
	}

}
