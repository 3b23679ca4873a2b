package com.caldavex.categowiz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import dictserver.DictionaryServer;

/** Shared steps of the tests: statics live across tests in one sandbox. */
final class TestSupport {
	private TestSupport() {
	}

	static void resetStatics() throws Exception {
		setStatic(Dictionary.class, "instance", null);
		setStatic(MainGame.class, "s_spinning", false);
		setStatic(MainGame.class, "s_finishedState", false);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Resets the statics and stores a fresh download date, so the main menu starts no update. */
	static Context freshApp() throws Exception {
		resetStatics();
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(Dictionary.DICT_STORE, Context.MODE_PRIVATE).edit()
				.putString("date", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).commit();
		return context;
	}

	/** Starts the dictionary server stand-in on a copy of its data and points Client at it. */
	static DictionaryServer startServer() throws Exception {
		Path data = Files.createTempFile("dictionary", ".txt");
		Files.copy(Paths.get(DictionaryServer.DEFAULT_DATA), data, StandardCopyOption.REPLACE_EXISTING);
		DictionaryServer server = new DictionaryServer(data);
		System.setProperty("categowiz.server", server.start(0));
		return server;
	}

	/** Runs the main looper until the condition holds; Waiter's work runs on a real thread. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
