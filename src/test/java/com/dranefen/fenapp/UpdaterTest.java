/*
 * Tests the app's Updater, running in app().f, against the /fen files of the local server, whose
 * log shows each request. check() starts checkUpdate and waits until the log since the call holds
 * a full apk request from byte 0, the updater has stopped and SERVER1 holds INFO. The tests then
 * check what is left of the apk, resuming a partial download, falling back from a failing SERVER1,
 * and the install dialog driven by MSGHASUPDATE.
 */
package com.dranefen.fenapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UpdaterTest extends AppTest {
	private static final String INFO = "http://update-server.example/fen/info";
	private static final String APK = "http://update-server.example/fen/app.apk";

	/** Runs the check of the running FService; returns what the stand-in served meanwhile. */
	private static String check() throws Exception {
		// Log length before the call, so that only this check's requests are looked at.
		int from = serverLog().length();
		app().f.updater.checkUpdate();
		waitFor(() -> serverLog().substring(from).contains("GET /fen/app.apk Range: bytes=0-")
				&& !app().f.updater.inUpdating && INFO.equals(app().sp.getString("SERVER1", null)));
		return serverLog().substring(from);
	}

	@Test
	public void downloadsTheUnsignedUpdateAndDeletesIt() throws Exception {
		check();
		assertFalse(new File(app().getFilesDir(), "app.apk").exists());
		assertNull(app().apkfile);
		// Runs the messages the updater posted, which leave hasUpdating false.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app().hasUpdating);
	}

	@Test
	public void aDownloadGoesOnFromWhereItStopped() throws Exception {
		byte[] apk = Files.readAllBytes(new File("stubs/www/fen/app.apk").toPath());
		File f = new File(app().getFilesDir(), "app.apk");
		// A partial file of 5 bytes: readUpdate(5, f, APK) goes on from byte 5 and returns the
		// full length.
		Files.write(f.toPath(), Arrays.copyOf(apk, 5));
		assertEquals(apk.length, app().f.updater.readUpdate(5, f, APK));
		assertArrayEquals(apk, Files.readAllBytes(f.toPath()));

		// The server announces more than it then serves: the download ends instead of asking forever.
		((DefaultHttpClient) app().httpClient).addResponseInterceptor((res, context) -> {
			if (res.getStatusLine().getStatusCode() == 200)
				res.setHeader("Content-Length", String.valueOf(apk.length + 1));
		});
		app().f.updater.downloadUpdate(APK);
		// The request from apk.length gets an empty 206; the wait ends only once the updater has
		// given up.
		waitFor(() -> serverLog().contains("GET /fen/app.apk Range: bytes=" + apk.length + "-") && !app().f.updater.inUpdating);
	}

	@Test
	public void aFailingServer1FallsBackToServer2() throws Exception {
		// This path has no file, so the server answers 404.
		app().sp.edit().putString("SERVER1", "http://update-server.example/fen/missing").commit();
		String served = check();
		// The missing address is asked first, and then INFO.
		assertTrue(served.indexOf("GET /fen/missing") < served.indexOf("GET /fen/info"));
	}

	@Test
	public void anUpdateAsksToInstallIt() {
		app().h.sendEmptyMessage(App.MSGHASUPDATE);
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is only shown when MainActivity starts, and showing it clears hasUpdating.
		assertTrue(app().hasUpdating);
		MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("Обновление", shadowOf(d).getTitle().toString());
		assertFalse(app().hasUpdating);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());

		// Gives the positive button a file to hand to the installer.
		app().apkfile = new File(app().getFilesDir(), "app.apk");
		app().h.sendEmptyMessage(App.MSGHASUPDATE);
		shadowOf(Looper.getMainLooper()).idle();
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Installing starts a VIEW intent with the file's URI and the apk MIME type.
		Intent install = shadowOf(ma).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(app().apkfile), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
