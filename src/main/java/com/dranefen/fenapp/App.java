/*
 * Holds process-wide state as a singleton reached through getInstance: shared preferences, a
 * connectivity manager, one thread-safe HTTP client, the article and blog lists, and references to
 * the registered activities and the bound service. onCreate sets the singleton, prepares
 * preferences and a per-install name, builds the HTTP client, starts binding the service and loads
 * the bundled articles. The handler h is how other code hands results to the UI: it appends blog
 * parts to the service's article view, sets the status line, refreshes the blog list and turns ads
 * on in whichever activities are currently registered.
 */
package com.dranefen.fenapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class App extends Application {
	/**
	 * Set in onCreate, so getInstance returns null before the application object has been created.
	 */
	private static App app;
	public File apkfile;
	public HttpClient httpClient;
	public ConnectivityManager conm;
	public SharedPreferences sp;
	/**
	 * Articles deserialized from the bundled raw resource by initArticles.
	 */
	public ArrayList<Article> as = new ArrayList<Article>();
	/**
	 * The list that FAdapter displays.
	 */
	public ArrayList<Article> ares = new ArrayList<Article>();
	/**
	 * Entries shown by BlogAdapter; BlogActivity replaces this with an empty list when it is
	 * created.
	 */
	public ArrayList<BlogItem> blog = new ArrayList<BlogItem>();
	/**
	 * ba is set in BlogActivity.onStart and cleared in onStop; the handler skips any screen whose
	 * field is null.
	 */
	public BlogActivity ba;
	public VActivity va;
	public MainActivity ma;
	public FService f;
	public String name;
	/**
	 * Only MSGBLOG messages whose arg1 equals this value are applied; parts for any other index
	 * are dropped.
	 */
	public int current;
	public boolean showImp = false;
	public boolean hasUpdating = false;
	public boolean hasAds = false;
	public boolean hasAdsQuiz = false;
	public boolean hasAdsBlog = false;
	public boolean adsShow = false;
	public boolean adsShowQuiz = false;
	public boolean adsShowBlog = false;

	/**
	 * Shutting down the old client's connection manager first releases its pooled connections
	 * before the replacement is built; the socket read timeout is 12500 ms.
	 */
	public void initClient() {
		shutdownHttpClient();
		httpClient = createHttpClient();
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 12500);
	}

	private void shutdownHttpClient() {
		if (httpClient != null && httpClient.getConnectionManager() != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	private HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(params, "UTF8");
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
		HttpProtocolParams.setUseExpectContinue(params, true);
		SchemeRegistry sh = new SchemeRegistry();
		sh.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
				80));
		sh.register(new Scheme("https", SSLSocketFactory.getSocketFactory(),
				443));
		// The thread-safe manager lets the image threads in BlogArticle share this one client.
		ClientConnectionManager ccc = new ThreadSafeClientConnManager(params,
				sh);
		return new DefaultHttpClient(ccc, params);
	}

	public static App getInstance() {
		return app;
	}

	public final static int MSGADDBLOG = 88;
	public final static int MSGBLOG = 777;
	public final static int MSGSTAT = 77;
	public final static int MSGNOTBADAPTER = 75;
	public final static int MSGHASUPDATE = 999;
	public final static int MSGADS = 99;
	/**
	 * Created while the application object is constructed on the main thread, so its messages and
	 * posted Runnables run on the main thread.
	 */
	public Handler h = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSGBLOG:
				// arg2 of 1 marks obj as an image name and any other value marks it as text; both
				// are appended to the bound service's article view.
				if (ba != null && msg.arg1 == current) {
					if (msg.arg2 == 1)
						f.article.addImage((String) msg.obj);
					else
						f.article.addText((String) msg.obj);
				}
				break;
			case MSGSTAT:
				if (ba != null)
					ba.setStatus((String) msg.obj);
				break;
			case MSGADDBLOG:
				// There is no break, so after appending the item, control falls through to the
				// adapter refresh below.
				blog.add((BlogItem) msg.obj);
			case MSGNOTBADAPTER:
				if (ba != null)
					ba.notifyAdapter();
				break;
			case MSGHASUPDATE:
				hasUpdating = true;
				if (ma != null)
					ma.showUpdateDLG();
				break;
			case MSGADS:
				// All three flags are raised, then each registered activity builds its banner.
				hasAds = true;
				hasAdsQuiz = true;
				hasAdsBlog = true;
				if (ma != null)
					ma.initAds();
				if (va != null)
					va.initAds();
				if (ba != null)
					ba.initAds();
				break;
			}
		}
	};

	/**
	 * Reads serialized Article objects until a null object or the first exception, which includes
	 * reaching end of stream; articles read before that stay in as.
	 */
	private void initArticles() {
		try {
			ObjectInputStream os = new ObjectInputStream(getResources()
					.openRawResource(R.raw.data));
			while (true) {
				Object o = os.readObject();
				if (o == null)
					break;
				as.add((Article) o);
			}
			os.close();
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so getInstance works for anything the later steps trigger.
		app = this;
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		initImp();
		conm = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		initClient();
		// Binding is asynchronous: f stays null until onServiceConnected runs, which
		// BlogActivity.onCreate checks for.
		bindService(new Intent(this, FService.class), conn, Context.BIND_AUTO_CREATE);
		initArticles();
	}

	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			f = ((FService.LocalBinder) binder).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			f = null;
		}
	};

	private void initImp() {
		// On the first run (flag absent), every entry in the files directory except images is
		// deleted, then the flag is stored as false so this happens only once.
		if(sp.getBoolean("FIRSTVERWITHIMAGE", true))
		{
			File path = this.getFilesDir();
			String[] ls = path.list();
			try
			{
			for(int i = 0; i < ls.length;i++)
			{
				if(!ls[i].equals("images"))
				{
					File f = new File(path.toString()+"/"+ls[i]);
					if(f.exists())
						f.delete();
				}
			}
			}
			catch (Exception e)
			{}
			Editor e = sp.edit();
			e.putBoolean("FIRSTVERWITHIMAGE", false);
			e.commit();
		}
		name = sp.getString("NAMEz", "---");
		if (name.equals("---")) {
			// Four random numbers from 0 to 999999, joined without padding, give 4 to 24 digits;
			// for example 12, 5, 777777 and 40 give 12577777740. It is saved under NAMEz, so it is
			// generated once.
			name = String.valueOf((int) (Math.random() * 1000000))
					+ String.valueOf((int) (Math.random() * 1000000))
					+ String.valueOf((int) (Math.random() * 1000000))
					+ String.valueOf((int) (Math.random() * 1000000));
			Log.w("name", name);
			Editor e = sp.edit();
			e.putString("NAMEz", name);
			e.commit();
		}
		Log.w("name", name);
		// SHOWED, which BlogActivity.onReceiveAd saves, takes priority. Otherwise a saved HASIMP
		// keeps showImp on, and an install without it gets it with about 15% chance (random above
		// 0.85), saving HASIMP.
		if (sp.getBoolean("SHOWED", false))
			showImp = false;
		else {
			if (sp.getBoolean("HASIMP", false))
				showImp = true;
			else {
				if (Math.random() > .85) {
					Editor e = sp.edit();
					e.putBoolean("HASIMP", true);
					e.commit();
					showImp = true;
				}

			}
		}
	}
}
