/*
 * Runs a four-choice quiz over the entries of App's as, repeating endlessly: start builds a
 * question through initQuest and fades the answers in. answer records the choice and fades
 * everything out, and the end of that fade shows the verdict with the continue button. Tapping
 * continue fades the verdict out, and the end of that fade calls start again. A banner ad sits in
 * adContainer, governed by App's hasAdsQuiz and adsShowQuiz flags across initAds and the
 * AdListener callbacks.
 */
package com.dranefen.fenapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class VActivity extends Activity implements AdListener{
	private Button conbut;
	private Button answerButton0;
	private Button answerButton1;
	private Button answerButton2;
	private Button answerButton3;
	
	private int currentAnswer;
	private String[] answerTexts;
	private int[] answerVars;
	private boolean inResult = false;
	/**
	 * Written by answer and read when the verdict text is set after the fade-out.
	 */
	private boolean answeredCorrectly = false;
	AdView adView;
	
    LinearLayout adContainer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_victo);
		 // Cleared so this new screen requests its own banner when onStart calls initAds.
		 App.getInstance().adsShowQuiz=false;
		answerButton0 = (Button) findViewById(R.id.vbutton1);
		answerButton1 = (Button) findViewById(R.id.vbutton2);
		answerButton2 = (Button) findViewById(R.id.vbutton3);
		answerButton3 = (Button) findViewById(R.id.vbutton4);
		
		
		
		adContainer = (LinearLayout) findViewById(R.id.rll);
		
		answerButton0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(0);
			}
		});
		
		answerButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(1);
			}
		});
		
		answerButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(2);
			}
		});
		
		answerButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(3);
			}
		});
		
		conbut = (Button) findViewById(R.id.conbutton);
		conbut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inResult = false;
				// The fadeOutAnimation listener's end callback calls start, so the next question
				// appears only after this fade finishes.
				conbut.startAnimation(fadeOutAnimation);
				tv.startAnimation(fadeOutAnimation);
			}
		});
		tv = (TextView) findViewById(R.id.tvvict_quest);
		fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alphain);
		answerFadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alphaout);
		answerFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// currentAnswer and answerTexts still describe the question just answered, because
				// initQuest runs only from start.
				if(answeredCorrectly) {
					tv.setText("Верно");
				}else {
					tv.setText("Неверно. Правильный ответ: "+answerTexts[currentAnswer]);
				}
				conbut.startAnimation(fadeInAnimation);
				tv.startAnimation(fadeInAnimation);
			}
		});
		fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alphaout);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) { start(); }
		});
		
		// Must follow the lookups and animation loading above, since start uses tv, conbut and all
		// the buttons and animations.
		start();
		
		if(App.getInstance().f!=null) App.getInstance().f.send("vict");
	}
	
	private TextView tv;
	private Animation fadeInAnimation,fadeOutAnimation,answerFadeOutAnimation;
	
	private void answer(int var) {
		// All answer buttons are disabled at once so a second tap during the fade cannot change
		// the recorded choice.
		if(currentAnswer == var) answeredCorrectly = true;
		else answeredCorrectly = false;
		
		conbut.setEnabled(true);
		answerButton0.setEnabled(false);
		answerButton1.setEnabled(false);
		answerButton2.setEnabled(false);
		answerButton3.setEnabled(false);
		
		answerButton0.startAnimation(answerFadeOutAnimation);
		answerButton1.startAnimation(answerFadeOutAnimation);
		answerButton2.startAnimation(answerFadeOutAnimation);
		answerButton3.startAnimation(answerFadeOutAnimation);
		tv.startAnimation(answerFadeOutAnimation);
	}
	private void start() {
		conbut.setEnabled(false);
		answerButton0.setEnabled(true);
		answerButton1.setEnabled(true);
		answerButton2.setEnabled(true);
		answerButton3.setEnabled(true);
		
		initQuest();
		
		answerButton0.startAnimation(fadeInAnimation);
		answerButton1.startAnimation(fadeInAnimation);
		answerButton2.startAnimation(fadeInAnimation);
		answerButton3.startAnimation(fadeInAnimation);
		tv.startAnimation(fadeInAnimation);
	}
	
	private boolean has(int i) {
		for(int j=0;j<4;j++) {
			if(answerVars[j]==i) return true;
		}
		return false;
	}
	
	/**
	 * Half the time the question shows an article's text and asks for its title, otherwise the
	 * reverse. The correct article and the three distractors all need text shorter than 80
	 * characters. Each is redrawn at random until one fits, and distractors must also pass has so
	 * their ids differ. currentAnswer is a random slot from 0 to 3, and the other slots are filled
	 * around it.
	 */
	public void initQuest() {
		answerTexts=new String[4];
		answerVars=new int[4];
		String q="";
		if(Math.random()>0.5) {
		boolean repeat=true;
		while(repeat) {
		int id = (int)(Math.random()*App.getInstance().as.size());
		Article a = App.getInstance().as.get(id);
		if(a.getText().length()<80) {
		repeat=false;
		currentAnswer=(int)(4*Math.random());
		
		q = "Как будет на фене \n"+a.getText().toLowerCase();
		// When the text ends in a period, that period is replaced by the '?' added below; a period
		// elsewhere is kept and only surrounding spaces are trimmed.
		if(q.contains(".")) {
		  q=q.trim();
          if(q.lastIndexOf(".")==q.length()-1) q=q.substring(0,q.length()-1);
      	}
      	q+="?";
		
		answerTexts[currentAnswer]=a.getTitle().toLowerCase();
		answerVars[currentAnswer]=id;
		
		for(int i=0;i<4;i++) {
			if(i!=currentAnswer) {
				boolean repeat2=true;
				while(repeat2) {
				id = (int)(Math.random()*App.getInstance().as.size());
				a = App.getInstance().as.get(id);
				if(a.getText().length()<80&&!has(id)) {
					repeat2=false;
					answerTexts[i]=a.getTitle().toLowerCase();
					answerVars[i]=id;
				}
				}
			}
		}
		}
		}
		}else{
			
			boolean repeat=true;
			while(repeat) {
			int id = (int)(Math.random()*App.getInstance().as.size());
			Article a = App.getInstance().as.get(id);
			if(a.getText().length()<80) {
			repeat=false;
			currentAnswer=(int)(4*Math.random());
			
			q = "Что означает \n"+a.getTitle().toLowerCase()+"?";
			
			answerTexts[currentAnswer]=a.getText().toLowerCase();
			answerVars[currentAnswer]=id;
			
			for(int i=0;i<4;i++) {
				if(i!=currentAnswer) {
					boolean repeat2=true;
					while(repeat2) {
					id = (int)(Math.random()*App.getInstance().as.size());
					a = App.getInstance().as.get(id);
					if(a.getText().length()<80&&!has(id)) {
						repeat2=false;
						answerTexts[i]=a.getText().toLowerCase();
						answerVars[i]=id;
					}
					}
				}
			}
			}
			}
			
		}
		tv.setText(q);
		answerButton0.setText(answerTexts[0]);
		answerButton1.setText(answerTexts[1]);
		answerButton2.setText(answerTexts[2]);
		answerButton3.setText(answerTexts[3]);
	}
    public void initAds() {
        // With quiz ads off the container is just hidden. Otherwise adsShowQuiz marks a banner as
        // already requested, so repeated onStart calls keep it instead of loading again.
        if(!App.getInstance().hasAdsQuiz) {
            adContainer.setVisibility(View.GONE);
        }else if(!App.getInstance().adsShowQuiz){
             App.getInstance().adsShowQuiz=true;
            // The old view loses its listener before removal so its callbacks no longer reach this
            // activity.
            if(adView!=null) {
                adView.setAdListener(null);
                adContainer.removeView(adView);
            }
            adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
            adView.setAdListener(this);
            adContainer.addView(adView);
            AdRequest ar = new AdRequest();
            ar.setTesting(false);
            adView.loadAd(ar);
        }
    }
    @Override
    public void onDismissScreen(Ad arg0) {
         // Clearing hasAdsQuiz on App makes every later initAds call only hide the container.
         App.getInstance().hasAdsQuiz=false;
        
        adContainer.setVisibility(View.GONE);
        if(adView!=null) {
            adView.setAdListener(null);
            adContainer.removeView(adView);
        }
         App.getInstance().adsShowQuiz=false;
    }
 
    @Override
    public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
        adContainer.setVisibility(View.GONE);
         App.getInstance().adsShowQuiz=false;
        // adsShowQuiz was just cleared and hasAdsQuiz is unchanged, so initAds builds and requests
        // a new banner straight away; with quiz ads off it only hides the container.
        initAds();
    }
 
    @Override
    public void onLeaveApplication(Ad arg0) {
         
         
    }
 
    @Override
    public void onPresentScreen(Ad arg0) {
         
    }
 
    @Override
    public void onReceiveAd(Ad arg0) {
        if( App.getInstance().hasAdsQuiz) adContainer.setVisibility(View.VISIBLE);
 
        
        // showImp limits the toast to one showing; SHOWED is stored before showImp is cleared.
        if( App.getInstance().showImp) {
            SharedPreferences.Editor e =  App.getInstance().sp.edit();
            e.putBoolean("SHOWED", true);
            e.commit();
            Toast.makeText(this, "Поддержи разработчика - кликини на рекламу", Toast.LENGTH_LONG).show();
             App.getInstance().showImp=false;
        }
        
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// This screen stays registered on App's va only between onStart and onStop.
		App.getInstance().va=this;
        if( App.getInstance().hasAdsQuiz) initAds();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		App.getInstance().va=null;
	}
}
