/*
 * Builds the list of readable texts and loads their content in the background, reporting only
 * through messages posted to App's shared handler. createBlog runs on a worker thread and first
 * posts one item per text already stored in private storage, then one per line of the server index
 * not yet in App's blog list. getBlog streams a text either from that storage or from the server,
 * and saves a downloaded copy under its index before marking the entry offline. The article view
 * is created in onCreate and must exist before getBlog is called.
 */
package com.dranefen.fenapp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class FService extends Service {
	public Updater updater;
	public BlogArticle article;
	/**
	 * Binder given to bound clients; getService returns the running instance so callers in the
	 * same process call its methods directly.
	 */
	public class LocalBinder extends Binder {
		public FService getService() {
			return FService.this;
		}
	}
	private final IBinder binder = new LocalBinder();
	public void createBlog() {
		if (App.getInstance().conm.getActiveNetworkInfo() != null) {
			new Thread() {
				@Override
				public void run() {
						App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGSTAT, "загрузка списка"));
						getFilesOnDevice();
						getFilesOnServer();
						App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGSTAT, ""));
				}
			}.start();
		} else {
			App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGSTAT, "нет интернета - нет текстов"));
		}
	}
	public void send(final String type) {
		if (App.getInstance().conm.getActiveNetworkInfo() != null) {
			new Thread() {
				@Override
				public void run() {
					try {
						// Reports App's name and the given type; the response is ignored, failures
						// are swallowed, and nothing is sent without an active network.
						HttpGet hg = new HttpGet("http://content-server.example/fen/jober.php?ilen=" + App.getInstance().name + "&type="+type);
						App.getInstance().httpClient.execute(hg);
					} catch (Exception e) {
					}
				}
			}.start();
		}
	}
	public void getFilesOnServer() {
		try {
			HttpGet hg = new HttpGet("http://content-server.example/fen/art/index");
			hg.addHeader(new BasicHeader("Connection", "close"));
			HttpResponse response = App.getInstance().httpClient.execute(hg);
			
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			// the first line of the index is skipped
			String line = br.readLine();	
				while ((line = br.readLine()) != null) {
					BlogItem bi = new BlogItem();
					bi.title = line.substring(3);
					bi.index = Integer.parseInt(line.substring(0, 3).trim());
					// MSGADDBLOG adds an item; entries whose index is already in App's blog list are
					// not posted again.
					if (!containsBlog(bi))
					App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGADDBLOG, bi));
				}				
				br.close();
		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	private boolean containsBlog(BlogItem bi) {
		// Texts stored on the device are listed by getFilesOnDevice, whose messages may not have
		// reached App's blog list yet.
		if (new File(getFilesDir(), String.valueOf(bi.index)).exists())
			return true;
		for (int i = 0; i < App.getInstance().blog.size(); i++) {
			if (App.getInstance().blog.get(i).index == bi.index) {
				return true;
			}
		}
		return false;
	}
	public void getBlog(final BlogItem bi) {
		// The article holder is cleared before any block arrives, and App records which index is
		// being shown.
		article.clearAll();
		App.getInstance().current = bi.index;
		if (bi.offline) {			
			try {
				BufferedReader brr = new BufferedReader(new InputStreamReader(openFileInput(String.valueOf(bi.index))));
				String line = "";
				String bloc = "";
				while ((line = brr.readLine()) != null) {
					// Lines are grouped into blocks between image lines: for a, b, imagex1, c the
					// messages are (0, "a\nb\n"), (1, "imagex1"), (0, "c\n"), with arg2 telling
					// text from image. An empty block is sent when an image line comes first or
					// two are adjacent.
					if (line.contains("imagex")) {
						App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGBLOG, bi.index, 0, bloc));
						bloc = "";
						App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGBLOG, bi.index,1,  line));
					} else {
						bloc+=line + "\n";
					}
				}
				App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGBLOG, bi.index, 0, bloc));
				brr.close();
				App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGSTAT, ""));
			} catch (Exception e) {
				e.printStackTrace();
				App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGSTAT, "ошибка при загрузке текста"));
			}
		} else {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpGet hg = new HttpGet("http://content-server.example/fen/art/"+String.valueOf(bi.index));
					hg.addHeader(new BasicHeader("Connection", "close"));
					HttpResponse response = App.getInstance().httpClient.execute(hg);	
					// A text the server doesn't have is an error, not an empty text to store.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						EntityUtils.consume(response.getEntity());
						throw new IOException(response.getStatusLine().toString());
					}
					BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));	
					// Each downloaded line is also written to a private file named by the index,
					// which getFilesOnDevice later reads, taking its first line as the title.
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput(String.valueOf(bi.index), MODE_PRIVATE)));
					String line = "";
					String bloc = "";
					while ((line = br.readLine()) != null) {	
						bw.write(line + "\n");
						if (line.contains("imagex")) {
							App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGBLOG, bi.index, 0, bloc));
							bloc = "";
							App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGBLOG, bi.index,1,  line));
						} else {
							bloc+=line + "\n";
						}
					}	
					App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGBLOG, bi.index, 0, bloc));
					br.close();
					bw.flush();
					bw.close();
					
					// The entry is marked offline only after the copy is fully written, so a
					// download that throws earlier leaves it unmarked. The list belongs to the main
					// thread.
					App.getInstance().h.post(new Runnable() {
						public void run() {
							off(bi);
						}
					});
					
					App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGSTAT, ""));
				} catch (Exception e) {
					e.printStackTrace();
					// A copy cut short is no offline text.
					deleteFile(String.valueOf(bi.index));
					App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGSTAT, "ошибка при загрузке текста"));
				}
			}
		}.start();
		}
	} 
	private void off(BlogItem bi) {
		for (int i = 0; i < App.getInstance().blog.size(); i++) {
			if (App.getInstance().blog.get(i).index == bi.index) {
				App.getInstance().blog.get(i).offline = true;
			}
		}
		App.getInstance().h.sendEmptyMessage(App.MSGNOTBADAPTER);
	} 
	public void getFilesOnDevice() {
		File path = getFilesDir();
		final String[] files = path.list();
		try {
		for (int i = 0; i < files.length; i++) {
			// Every other file is taken as a stored text named by its numeric index; a name that
			// does not parse throws, and the shared catch then skips all remaining files.
			if (!files[i].equals("images")) {
				BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(files[i])));
				String line = br.readLine();
				br.close();
				BlogItem bi = new BlogItem();
				bi.offline = true;
				bi.title = line;
				bi.index = Integer.parseInt(files[i]);
				App.getInstance().h.sendMessage(App.getInstance().h.obtainMessage(App.MSGADDBLOG, bi));
			}
		}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		updater = new Updater();
		// Created here because getBlog clears it on every call.
		article = new BlogArticle(getApplicationContext());
	}
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	public void exit() {
		stopSelf();
	}
}
