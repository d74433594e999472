/*
 * Polls an update server on a background thread and, when it reports a higher version code,
 * downloads the package into the app's files directory and hands it to App once its signatures
 * match the installed app. Every ten-second tick of run may start checkUpdate, which reads a
 * '|'-separated answer through split and calls downloadUpdate. That method learns the length, then
 * loops readUpdate with Range requests and lets hasInstalledSignature decide. The inUpdating flag
 * is shared by these threads so a check or second download returns early while one runs.
 */
package com.dranefen.fenapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

public class Updater extends Thread{
	

	private volatile boolean pleaseStop=false;
	/**
	 * steps counts ticks for update checks. stepsad starts at 24 so the first ad message goes out
	 * on tick 8 (25 up to 31, reset to 0, then 1) rather than after a full cycle.
	 */
	private int steps=0,stepsad=24;
	public boolean inUpdating=false;
	public Updater() {
		start();
	}
	
	public void pleaseStop() {
		pleaseStop=true;
	}
	
	public void run() {
		while(!pleaseStop) {
			try {
				// An interrupt is only logged and the loop continues; only the pleaseStop flag
				// ends it, after the current sleep.
				sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			steps++;
			if(steps==1) checkUpdate();
			// Resetting to 2, not 0, keeps steps off 1, so later checks run only here: tick 101,
			// then every 99 ticks (steps climbs 3 to 101), about 990 seconds apart.
			if(steps>100) {
				steps=2;
				checkUpdate();
			}
			
			stepsad++;
			// stepsad runs 1 to 31, is reset to 0 at 31 and reaches 1 on the next tick, so MSGADS
			// goes to h every 31 ticks, about 310 seconds.
			if(stepsad==1) {
				App.getInstance().h.sendEmptyMessage(App.MSGADS);
			}
			if(stepsad>30) {
				stepsad=0;
			}
			
			
		}
	}
	
	// Requests the file from byte offset cur and returns the offset reached
	public long readUpdate(long cur, File f, String url) throws Exception {
		HttpGet hg = new HttpGet(url);
		// The open-ended range asks for everything from cur on, so a response that ended early is
		// resumed after the bytes already on disk.
		hg.addHeader(new BasicHeader("Range","bytes="+String.valueOf(cur)+"-"));
		HttpResponse res = App.getInstance().httpClient.execute(hg);
		// Appends, so the bytes before cur that earlier calls wrote stay
		FileOutputStream stream = App.getInstance().openFileOutput("app.apk", Context.MODE_PRIVATE | Context.MODE_WORLD_READABLE | Context.MODE_APPEND);
		BufferedOutputStream bos = new BufferedOutputStream(stream);	
		InputStream content = res.getEntity().getContent();
		BufferedInputStream bis = new BufferedInputStream(content);
		int b;
		long reached=cur;
		try {
			while(true) {
				b=bis.read();
				if(b==-1) break;
				reached++;
				bos.write(b);
			}
			bos.flush();
		} finally {
			bos.close();
			bis.close();
		}
		// Nothing served means the caller would ask for the same bytes forever
		if(reached==cur) throw new IOException("no bytes from "+String.valueOf(cur));
		return reached;
	}
	
	public void downloadUpdate(final String url) {
		Thread t = new Thread() {
			public void run() {
				if(inUpdating) return;
				try {
					inUpdating = true;
					File f = App.getInstance().getFilesDir();
					File f1 = new File(f.toString()+"/app.apk");
					// Removed first because readUpdate appends; leftover bytes would otherwise sit
					// in front of the new download.
					if(f1.exists()) {
						f1.delete();
					}
					HttpGet hg = new HttpGet(url);
					// This request only reads Content-Length, and abort drops it before the body
					// is read; a missing header makes index 0 throw, and the catch clears
					// inUpdating.
					hg.addHeader(new BasicHeader("Connection","close"));
					HttpResponse res = App.getInstance().httpClient.execute(hg);
					long length = Long.parseLong(res.getHeaders("Content-Length")[0].getValue());
					hg.abort();
					long current_length=0;
					// Each readUpdate call resumes where the last stopped: with length 1000 and a
					// first response ending after 600 bytes, the next request sends bytes=600- and
					// the loop ends at 1000. An empty response throws instead of looping.
					while(current_length<length) {
						current_length=readUpdate(current_length,f1,url);
					}
					if(!hasInstalledSignature(f1)) {
						f1.delete();
						inUpdating = false;
						return;
					}
					App.getInstance().apkfile=f1;
					inUpdating = false;
					App.getInstance().h.sendEmptyMessage(App.MSGHASUPDATE);
				} catch (Exception e) {
					e.printStackTrace();
					inUpdating = false;
				}
				
			}
		};
		t.start();
	}
	
	// Server answer: version|apk url|server slot|new server url
	public void checkUpdate() {
		Thread t = new Thread() {
			public void run() {
				// Also keeps this check from deleting the package a running download is writing.
				if(inUpdating) return;
				File f = new File(App.getInstance().getFilesDir().toString()+"/app.apk");
				if(f.exists()) {
					f.delete();
				}
				
				int cur_version;
				try {
					cur_version = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
					return;
				}
				
				try {
					HttpGet hg = new HttpGet(App.getInstance().sp.getString("SERVER1", "http://update-server.example/fen/info"));
					hg.addHeader(new BasicHeader("Connection","close"));
					HttpResponse res = App.getInstance().httpClient.execute(hg);
					BufferedReader br = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
					String s = "";
					String line="";
					// readLine drops line breaks, so a multi-line answer is joined into one string
					// before splitting.
					while ((line = br.readLine()) != null) {
						s+=line;
					}
					String[] ps = split(s);
					// Example: answer "12|u|2|v" with installed version 11 downloads from u and
					// stores v as SERVER2. Slot values other than "1" or "2" change neither stored
					// URL. Fewer than four fields or a non-numeric version throw into the catch,
					// which falls through to SERVER2.
					if(Integer.parseInt(ps[0])>cur_version) {
						downloadUpdate(ps[1]);
					}
					if(ps[2].equals("1")) {
						SharedPreferences.Editor e = App.getInstance().sp.edit();
						e.putString("SERVER1", ps[3]);
						e.commit();
					}
					if(ps[2].equals("2")) {
						SharedPreferences.Editor e = App.getInstance().sp.edit();
						e.putString("SERVER2", ps[3]);
						e.commit();
					}
					return;
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Reached only after the first server failed in any way; a failure here ends the
				// check until the next scheduled tick.
				HttpGet hg = new HttpGet(App.getInstance().sp.getString("SERVER2", "http://update-server.example/fen/info"));
				hg.addHeader(new BasicHeader("Connection","close"));
				
				
				try {
					HttpResponse res = App.getInstance().httpClient.execute(hg);
					BufferedReader br = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
					String s = "";
					String line="";
					while ((line = br.readLine()) != null) {
						s+=line;
					}
					String[] ps = split(s);
					if(Integer.parseInt(ps[0])>cur_version) {
						downloadUpdate(ps[1]);
					}
					if(ps[2].equals("1")) {
						SharedPreferences.Editor e = App.getInstance().sp.edit();
						e.putString("SERVER1", ps[3]);
						e.commit();
					}
					if(ps[2].equals("2")) {
						SharedPreferences.Editor e = App.getInstance().sp.edit();
						e.putString("SERVER2", ps[3]);
						e.commit();
					}
					

				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				
				
			}
		};
		t.start();
	}
	
	// Checks that the archive is this package, signed with the same certificates as the installed app
	private boolean hasInstalledSignature(File apk) {
		try {
			PackageManager pm = App.getInstance().getPackageManager();
			String pkg = App.getInstance().getPackageName();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || archive.signatures.length == 0 || !pkg.equals(archive.packageName)) return false;
			PackageInfo installed = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
			if(installed.signatures == null || installed.signatures.length == 0) return false;
			// Set comparison ignores certificate order and duplicates: archive {A,B} against
			// installed {B,A} passes, while {A} against {A,B} fails.
			return new HashSet<Signature>(Arrays.asList(archive.signatures)).equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// Splits the string on '|' separators
	public String[] split(String s) {
		ArrayList<String> al = new ArrayList<String>();
		int cp=0;
		for(int i=0;i<s.length();i++) {
			if(s.charAt(i)=='|') {
				String t = s.substring(cp,i);
				if(t.charAt(0)=='|') t=t.substring(1);
				al.add(t);
				cp=i;
			}
		}
		// cp holds the index of the previous '|', so each piece after the first starts with it and
		// gets it stripped above. Trace "12|u|2|v": "12" at i=2, "|u" becomes "u" at 4, "|2"
		// becomes "2" at 6, then substring(7) adds "v", giving four fields.
		al.add(s.substring(cp+1));
		String[] r = new String[al.size()];
		for(int i=0;i<al.size();i++) {
			r[i]=al.get(i);
		}
		return r;
	}
	

}
