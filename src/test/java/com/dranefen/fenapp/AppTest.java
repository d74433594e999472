package com.dranefen.fenapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test is one run of the app in Robolectric, with the stand-ins of stubs/ behind it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static App app() {
		return App.getInstance();
	}

	/**
	 * Runs the main looper until the worker threads' messages make done true, for up to 10 s. It
	 * spins rather than sleeps, so that, as on a device, the main thread handles a message as soon
	 * as it comes.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.onSpinWait();
		}
	}

	/** What the stand-in server has logged: each request it served. */
	static String serverLog() throws Exception {
		return new String(Files.readAllBytes(new File("target/stub-server.log").toPath()), StandardCharsets.UTF_8);
	}

	/** Lets the fade animations run to their end. */
	static void animate() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/**
	 * The app's process ends with its test: its Updater, which would wake in a later test, starts
	 * no more checks.
	 */
	@After
	public void endProcess() {
		app().f.updater.inUpdating = true;
		app().f.updater.pleaseStop();
	}
}
