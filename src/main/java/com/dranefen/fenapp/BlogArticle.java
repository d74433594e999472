/*
 * A layout holding a scroll view with a vertical column of text and image views that is filled one
 * part at a time, plus a hidden button. clearAll must run before addText or addImage, because it
 * creates the column they add to. addImage adds an empty ImageView at once and starts an
 * ImageGetter thread. That thread looks for the picture in the images folder under the files
 * directory, or else downloads it through App's shared HTTP client into that folder, then posts
 * the bitmap to App's main-thread handler. A picture fetched once is therefore read from disk the
 * next time.
 */
package com.dranefen.fenapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class BlogArticle extends RelativeLayout {
	private LinearLayout bloglayout;
	private Context context;
	private Button closeIm;
	private ScrollView scroll;
	public boolean isVisible = false;

	public BlogArticle(Context context) {
		super(context);
		this.context = context;
		File f = context.getFilesDir();
		// This is the folder that App.initImp spares when it clears the files directory.
		File f1 = new File(f.toString()+"/images");
		if(!f1.exists())
			f1.mkdir();
		scroll = new ScrollView(context);
		closeIm = new Button(context);
		closeIm.setVisibility(View.INVISIBLE);
		addView(scroll);
		addView(closeIm);
	}
	public void addText(String t){

		TextView tv = new TextView(context);
		tv.setVisibility(View.INVISIBLE);
		tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		tv.setTextColor(context.getResources().getColor(android.R.color.black));
		tv.setText(t);
		bloglayout.addView(tv);
		tv.startAnimation(AnimationUtils.loadAnimation(context, R.anim.alphain));
	}
	
	public void addImage(String in){
		in = in.trim();
		// The name is trimmed and given a .jpg suffix, e.g. " 12 " becomes 12.jpg.
		String imn = in+".jpg";
		ImageView iv = new ImageView(context);
		new ImageGetter(imn, iv);
		bloglayout.addView(iv);
	}
	
	public void clearAll(){
		Log.w("clear","dddddddclear");
		if(bloglayout != null)
		scroll.removeView(bloglayout);
		bloglayout = new LinearLayout(context);
		bloglayout.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(bloglayout);
	}
	private File imageFile(String imn) throws IOException {
		File dir = new File(context.getFilesDir().toString()+"/images");
		File f = new File(dir, imn);
		// Returns null when the name resolves outside the images folder, e.g. ../x.jpg; both
		// callers treat null as no image.
		if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
			return null;
		return f;
	}
	private class ImageGetter extends Thread{
		String imn;
		ImageView t;
		public ImageGetter(String in, ImageView target){
			imn = in;
			t = target;
			// The thread starts as soon as it is constructed.
			start();
		}
		private Bitmap getBitmap()
		{
			Bitmap b = getBitmapFromFS();
			if(b == null)
				b = getBitmapFromServer();
			return b;
		}
		private Bitmap getBitmapFromFS(){
			File f1;
			try {
				f1 = imageFile(imn);
			} catch (IOException e) {
				return null;
			}
			if (f1 == null)
				return null;
			// decodeFile gives null for a missing or undecodable file, which makes getBitmap try
			// the server.
			return BitmapFactory.decodeFile(f1.toString());
		}
		
		private Bitmap getBitmapFromServer(){
			Bitmap b = null;
			NetworkInfo ni = App.getInstance().conm.getActiveNetworkInfo();
			try {
				
				if (ni != null) {
					File f1 = imageFile(imn);
					if (f1 == null)
						return null;
					Log.w("bi","fromserver");
					HttpGet hg = new HttpGet("http://www.content.example/fen/art/images/"+imn);
					HttpResponse r = App.getInstance().httpClient.execute(hg);
					// The download overwrites the file and the bitmap is then decoded from it, so
					// the disk copy serves later requests; any exception leaves b null.
					if(!f1.exists())
						f1.createNewFile();
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f1.toString()));
					BufferedInputStream bis = new BufferedInputStream(r.getEntity().getContent());
					int b1 = bis.read();
					while(b1 != -1)
					{
						bos.write(b1);
						b1 = bis.read();
					}
					bos.flush();
					bos.close();
					bis.close();
					b =  BitmapFactory.decodeFile(f1.toString());
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return b;
		}
		@Override
		public void run() {
			Bitmap b = getBitmap();

			if (b != null) {
				final Bitmap bb = b;
				// An ImageView may only be changed on the main thread, so the bitmap goes through
				// App.h; a null bitmap leaves the view empty.
				App.getInstance().h.post(new Runnable() {

					@Override
					public void run() {
						t.setImageBitmap(bb);
						t.startAnimation(AnimationUtils.loadAnimation(
								context, R.anim.alphain));

					}

				});
			}
		}
		
	}
}
