/*
 * Checks how the three screens (MainActivity, VActivity, BlogActivity) show and drop ad banners.
 * Each test starts all three, sends MSGADS to the app's handler and runs the main looper, then
 * checks the banner layouts, the app's ad flags and the toasts. AdView.loadAd posts onReceiveAd to
 * the main looper, so a banner shows only after the looper runs. The tests fire the ad callbacks
 * themselves by calling the activities as AdListeners.
 */
package com.dranefen.fenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AdsTest extends AppTest {
	/**
	 * The exact toast text expected when showImp is set.
	 */
	private static final String SUPPORT = "Поддержи разработчика - кликини на рекламу";
	/**
	 * Both arrays share the index: banners[i] is the banner layout of activities[i].
	 */
	private final Activity[] activities = new Activity[3];
	private final LinearLayout[] banners = new LinearLayout[3];

	/** Starts the three screens, then sends MSGADS as the Updater's ad round does. */
	private void startAndSendAds(boolean showImp) {
		// Set before the screens start, so the MSGADS round already sees it.
		app().showImp = showImp;
		activities[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
		activities[1] = Robolectric.buildActivity(VActivity.class).setup().get();
		activities[2] = Robolectric.buildActivity(BlogActivity.class).setup().get();
		int[] ids = { R.id.rl, R.id.rll, R.id.blogrl };
		for (int i = 0; i < 3; i++) {
			banners[i] = (LinearLayout) activities[i].findViewById(ids[i]);
			// Each banner is hidden at first, so its later visibility comes from MSGADS.
			assertEquals(View.GONE, banners[i].getVisibility());
		}
		// Earlier toasts are cleared, so the counts below hold only what the ad round showed.
		ShadowToast.reset();
		app().h.sendEmptyMessage(App.MSGADS);
		// Runs MSGADS and the onReceiveAd callbacks that loadAd posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AdView ad(int i) {
		// The banner's single child is the AdView that the callbacks are given.
		return (AdView) banners[i].getChildAt(0);
	}

	@Test
	public void msgAdsShowsABannerInEveryStartedScreen() {
		startAndSendAds(false);
		assertTrue(app().hasAds && app().hasAdsQuiz && app().hasAdsBlog);
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, banners[i].getVisibility());
			assertEquals(1, banners[i].getChildCount());
		}
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void theSupportNoticeShowsOnceAndIsStored() {
		startAndSendAds(true);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(SUPPORT, ShadowToast.getTextOfLatestToast());
		// The notice is stored under SHOWED and showImp is cleared, so it is not shown again.
		assertTrue(app().sp.getBoolean("SHOWED", false));
		assertFalse(app().showImp);
	}

	@Test
	public void aDismissedAdHidesThatScreensBannerOnly() {
		startAndSendAds(false);
		((AdListener) activities[0]).onDismissScreen(ad(0));
		// Dismissing the main screen's ad empties and hides only its banner and clears hasAds and
		// adsShow; the other two flags stay set.
		assertEquals(View.GONE, banners[0].getVisibility());
		assertEquals(0, banners[0].getChildCount());
		assertFalse(app().hasAds || app().adsShow);
		assertTrue(app().hasAdsQuiz && app().hasAdsBlog);

		// The texts screen's next ad still shows: it goes by its own flag.
		((AdListener) activities[2]).onFailedToReceiveAd(ad(2), AdRequest.ErrorCode.NO_FILL);
		// The failure's new load only answers once the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, banners[2].getVisibility());

		((AdListener) activities[1]).onDismissScreen(ad(1));
		((AdListener) activities[2]).onDismissScreen(ad(2));
		assertFalse(app().hasAdsQuiz || app().hasAdsBlog);
		assertEquals(View.GONE, banners[1].getVisibility());
		assertEquals(View.GONE, banners[2].getVisibility());
	}

	@Test
	public void aFailedAdRetriesWithAFreshBanner() {
		startAndSendAds(false);
		for (int i = 0; i < 3; i++) {
			// The failed view is kept so that its replacement can be told apart from it.
			AdView failed = ad(i);
			((AdListener) activities[i]).onFailedToReceiveAd(failed, AdRequest.ErrorCode.NO_FILL);
			// A failure hides the banner at once; after the looper runs it shows again with one
			// new AdView.
			assertEquals(View.GONE, banners[i].getVisibility());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.VISIBLE, banners[i].getVisibility());
			assertEquals(1, banners[i].getChildCount());
			assertNotSame(failed, ad(i));
		}
	}
}
