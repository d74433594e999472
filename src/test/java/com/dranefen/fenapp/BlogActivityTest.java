/*
 * Tests the texts screen BlogActivity against the files served from stubs/www/fen/art and the
 * copies stored in the app's files folder. A test opens the screen, waits until app().blog holds
 * three entries and the status line is blank, then taps texts by index and reads the blocks of the
 * article view held by app().f. A copy written with store() before opening shows up in the list. A
 * response interceptor on the app's DefaultHttpClient breaks a download partway through.
 */
package com.dranefen.fenapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

public class BlogActivityTest extends AppTest {
	/**
	 * The server's folder of texts; tests compare its files with what the app shows and stores.
	 */
	private static final File SERVER = new File("stubs/www/fen/art");
	private BlogActivity ba;

	private static void store(String index, String text) throws Exception {
		// Written under the text's index, the same file name the app's stored copies are checked
		// under below.
		Files.write(new File(app().getFilesDir(), index).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String status() {
		TextView tv = (TextView) ba.findViewById(R.id.textvievblogstatus);
		// A hidden status line reads as "", so an empty result means no status is showing.
		return tv.getVisibility() == View.GONE ? "" : tv.getText().toString();
	}

	/** Opens the texts screen and waits for its list of three texts. */
	private void open() throws Exception {
		ba = Robolectric.buildActivity(BlogActivity.class).setup().get();
		// Both conditions are needed: the list is complete and the loading status has gone.
		waitFor(() -> app().blog.size() == 3 && status().isEmpty());
	}

	private String offlineLabel(int pos) {
		ListView lv = (ListView) ba.findViewById(R.id.listView1blog);
		// Builds the row through the adapter, so its label can be read without a layout pass.
		View item = lv.getAdapter().getView(pos, null, lv);
		return ((TextView) item.findViewById(R.id.textViewblogoff)).getText().toString();
	}

	private void tap(int index) {
		ListView lv = (ListView) ba.findViewById(R.id.listView1blog);
		// List positions follow the list's order, not the indexes: with "2" stored, index 2 is at
		// position 0 and index 1 at position 1.
		for (int pos = 0; pos < app().blog.size(); pos++)
			if (app().blog.get(pos).index == index)
				lv.performItemClick(null, pos, pos);
	}

	/** The article view's blocks, in order. */
	private static ViewGroup blocks() {
		// The article view's first child holds a container whose children are the text and picture
		// blocks.
		return (ViewGroup) ((ViewGroup) app().f.article.getChildAt(0)).getChildAt(0);
	}

	private static String text(int block) {
		return ((TextView) blocks().getChildAt(block)).getText().toString();
	}

	@Test
	public void listsStoredTextsThenTheServersIndex() throws Exception {
		store("2", "Воровские профессии\n");
		// Only created, so the status watcher is attached before start runs the loading.
		ActivityController<BlogActivity> c = Robolectric.buildActivity(BlogActivity.class).create();
		ba = c.get();
		List<String> shown = new ArrayList<String>();
		((TextView) ba.findViewById(R.id.textvievblogstatus)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				shown.add(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});
		c.start().resume().visible();
		waitFor(() -> app().blog.size() == 3 && status().isEmpty());
		// The status changes exactly twice: it shows the loading notice and is then cleared.
		assertEquals(Arrays.asList("загрузка списка", ""), shown);
		// The stored text comes first, marked offline, then the server's entries in the order they
		// were served.
		assertEquals("2  Воровские профессии(off true)", app().blog.get(0).toString());
		assertEquals("1  Откуда взялась феня(off false)", app().blog.get(1).toString());
		assertEquals("12  Кто такие фраера(off false)", app().blog.get(2).toString());
		assertEquals("доступно оффлайн", offlineLabel(0));
		assertEquals("", offlineLabel(1));
	}

	@Test
	public void withoutNetworkThereAreNoTexts() {
		// With no active network the screen shows its notice and lists nothing.
		shadowOf(app().conm).setActiveNetworkInfo(null);
		ba = Robolectric.buildActivity(BlogActivity.class).setup().get();
		assertEquals("нет интернета - нет текстов", status());
		assertEquals(0, app().blog.size());
	}

	@Test
	public void readsATextKeepsItOfflineAndGoesBack() throws Exception {
		open();
		tap(1);
		// The loading notice shows at once on the tap, before the text arrives.
		assertEquals("загрузка текста", status());
		waitFor(() -> status().isEmpty() && app().blog.get(0).offline);
		animate();
		String[] lines = new String(Files.readAllBytes(new File(SERVER, "1").toPath()), StandardCharsets.UTF_8).split("\n");
		assertEquals(3, blocks().getChildCount());
		assertEquals(lines[0] + "\n" + lines[1] + "\n" + lines[2] + "\n", text(0));
		assertTrue(blocks().getChildAt(1) instanceof ImageView);
		assertEquals(lines[4] + "\n" + lines[5] + "\n", text(2));
		// The offline copy is byte for byte the server's file.
		assertArrayEquals(Files.readAllBytes(new File(SERVER, "1").toPath()),
				Files.readAllBytes(new File(app().getFilesDir(), "1").toPath()));
		assertEquals("доступно оффлайн", offlineLabel(0));
		assertEquals(View.GONE, ba.findViewById(R.id.listView1blog).getVisibility());
		assertEquals(View.VISIBLE, app().f.article.getVisibility());
		assertEquals(View.VISIBLE, ba.findViewById(R.id.buttolist).getVisibility());

		ba.findViewById(R.id.buttolist).performClick();
		animate();
		assertEquals(View.VISIBLE, ba.findViewById(R.id.listView1blog).getVisibility());
		assertEquals(View.INVISIBLE, app().f.article.getVisibility());

		// Text 12 is neither stored nor on the server, so it fails and leaves no file.
		tap(12);
		waitFor(() -> status().equals("ошибка при загрузке текста"));
		assertFalse(app().blog.get(2).offline);
		assertFalse(new File(app().getFilesDir(), "12").exists());
	}

	@Test
	public void aBrokenDownloadKeepsNoCopy() throws Exception {
		open();
		// The connection breaks after the first bytes of the text.
		((DefaultHttpClient) app().httpClient).addResponseInterceptor((res, context) -> res.setEntity(new InputStreamEntity(
				new SequenceInputStream(new ByteArrayInputStream(Arrays.copyOf(EntityUtils.toByteArray(res.getEntity()), 40)),
						new InputStream() {
							public int read() throws IOException {
								// Every read past the first 40 bytes fails.
								throw new IOException("connection reset");
							}
						}))));
		// After the broken read the text is not marked offline and no partial file remains.
		tap(1);
		waitFor(() -> status().equals("ошибка при загрузке текста"));
		assertFalse(app().blog.get(0).offline);
		assertFalse(new File(app().getFilesDir(), "1").exists());
	}

	@Test
	public void closesUntilTheServiceIsBound() {
		FService f = app().f;
		// With f null during create the screen finishes; f is put back so that endProcess can
		// still stop the updater.
		app().f = null;
		ActivityController<BlogActivity> c = Robolectric.buildActivity(BlogActivity.class).create();
		app().f = f;
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void readsAStoredTextThatTheServerHasNot() throws Exception {
		store("12", "Кто такие фраера\nФраер — человек не из воровского мира.\n");
		open();
		tap(12);
		waitFor(() -> status().isEmpty());
		animate();
		// The stored text, served as is, fills a single block.
		assertEquals("Кто такие фраера\nФраер — человек не из воровского мира.\n", text(0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void picturesComeFromTheDeviceElseFromTheServer() throws Exception {
		// As on a device, the native graphics are set up before the app's threads decode at once.
		BitmapFactory.decodeFile(new File(SERVER, "images/imagex1.jpg").getPath());
		File images = new File(app().getFilesDir(), "images");
		// imagex2 is only on the device and imagex1 only on the server; the file created beside
		// the files folder is what "../../imagex" reaches from the images folder.
		Files.copy(new File(SERVER, "images/imagex1.jpg").toPath(), new File(images, "imagex2.jpg").toPath());
		Files.copy(new File(SERVER, "images/imagex1.jpg").toPath(), new File(app().getFilesDir().getParentFile(), "imagex.jpg").toPath());
		store("12", "Кто такие фраера\nimagex2\nimagex1\n../../imagex\n");
		open();
		tap(12);
		// Pictures sit at blocks 1, 3 and 5, between text blocks.
		waitFor(() -> blocks().getChildCount() == 7);
		ImageView fromDevice = (ImageView) blocks().getChildAt(1);
		ImageView fromServer = (ImageView) blocks().getChildAt(3);
		ImageView outside = (ImageView) blocks().getChildAt(5);
		// The pictures load on other threads, so the test waits for them.
		waitFor(() -> fromDevice.getDrawable() != null && fromServer.getDrawable() != null);
		// The picture fetched from the server is saved in the images folder.
		assertArrayEquals(Files.readAllBytes(new File(SERVER, "images/imagex1.jpg").toPath()),
				Files.readAllBytes(new File(images, "imagex1.jpg").toPath()));
		// The picture outside the images folder is never shown.
		assertNull(outside.getDrawable());
	}

	@Test
	public void searchQuizAndTextsSendTheirPings() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildActivity(VActivity.class).setup();
		open();
		for (String type : new String[] { "main", "vict", "blog" }) {
			// Each screen's ping carries the app's stored name and its own type.
			String ping = "ping ilen=" + app().name + "&type=" + type;
			waitFor(() -> serverLog().contains(ping));
		}
	}
}
