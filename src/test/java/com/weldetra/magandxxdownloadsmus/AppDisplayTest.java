/*
 * Tests AppDisplay as a user would, through the Screens helpers that launch it, find texts and tap
 * them, idling the main looper after each step so posted work has run before the asserts. The
 * pages live in one container, and shown reports the current one, told apart by its tag.
 * Screens.Edition swaps shipped resource values for the expiry and ads tests, and shippedValues
 * puts them back after each test.
 */
package com.weldetra.magandxxdownloadsmus;

import static com.weldetra.magandxxdownloadsmus.Screens.back;
import static com.weldetra.magandxxdownloadsmus.Screens.find;
import static com.weldetra.magandxxdownloadsmus.Screens.launch;
import static com.weldetra.magandxxdownloadsmus.Screens.shown;
import static com.weldetra.magandxxdownloadsmus.Screens.start;
import static com.weldetra.magandxxdownloadsmus.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppDisplayTest {

	/**
	 * The overrides are static and outlive a test, so each test resets them for the next.
	 */
	@After
	public void shippedValues() {
		Screens.Edition.expiry = null;
		Screens.Edition.ads = false;
	}

	@Test
	public void launcherStartShowsMainPage() {
		AppDisplay activity = start();
		View main = shown(activity);
		assertEquals("main", main.getTag());
		assertNotNull(find(main, "Example Magazine"));
		assertNotNull(find(main, "Welcome to the example magazine."));
		assertNotNull(find(main, "Gallery"));
		assertEquals("en", Locale.getDefault().getLanguage());
		// -1 is the default for a missing key, so a positive value shows the first start stored an
		// install date.
		assertTrue(activity.getSharedPreferences(AppDisplay.PREFS_NAME, 0).getLong("installdate", -1) > 0);
	}

	@Test
	public void expiredEditionShowsOnlyTheExpiredDialogWhoseButtonEnds() {
		// Edition returns this string for the expiry resource in place of the shipped one.
		Screens.Edition.expiry = "1";
		AppDisplay activity = launch(Screens.Edition.class).get();
		// With the expired edition the pages are never set up, so the container is absent.
		assertNull(activity.findViewById(R.id.container));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dlg_expired), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets anything the click posted run before finishing is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adSplashSkipIsEnabledAfterSixSecondsAndOpensMain() {
		Screens.Edition.ads = true;
		AppDisplay activity = launch(Screens.Edition.class).get();
		View skip = activity.findViewById(R.id.adskipbtn);
		assertEquals(activity.findViewById(R.id.inneractivesplash), shown(activity));
		// The looper's clock moves five seconds and skip is still off; one more second turns it
		// on, so the enabling delay ends after 5 and by 6 seconds.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertFalse(skip.isEnabled());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(skip.isEnabled());
		skip.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("main", shown(activity).getTag());
	}

	@Test
	public void linkOpensPageWithSlideBackWalksToMainAndPagesAreReused() {
		ActivityController<AppDisplay> controller = launch(AppDisplay.class);
		AppDisplay activity = controller.get();
		tap(activity, "Gallery");
		View gallery = shown(activity);
		assertEquals("gallery", gallery.getTag());
		assertTrue(((ViewAnimator) activity.findViewById(R.id.container)).getInAnimation() instanceof TranslateAnimation);
		back(activity);
		assertEquals("main", shown(activity).getTag());
		tap(activity, "Gallery");
		// The second visit shows the very view built on the first, not a new one.
		assertSame(gallery, shown(activity));

		Bundle state = new Bundle();
		// The state saved from the first activity starts a new one, which must come back on the
		// gallery page, not main.
		controller.saveInstanceState(state);
		AppDisplay recreated = Robolectric.buildActivity(AppDisplay.class).setup(state).get();
		ShadowLooper.idleMainLooper();
		assertEquals("gallery", shown(recreated).getTag());
	}

	@Test
	public void richTextLinkSectionOpensPageAndOtherLinkIsUrl() {
		AppDisplay activity = start();
		tap(activity, "Gallery");
		TextView rich = find(shown(activity), "Read on in the quiz or on our website");
		Spanned text = (Spanned) rich.getText();
		ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(2, spans.length);
		// The span order is not fixed, so the URL span is chosen by type and the link is the other
		// one.
		URLSpan url = (URLSpan) (spans[0] instanceof URLSpan ? spans[0] : spans[1]);
		assertEquals("http://127.0.0.1:8642/mobile/", url.getURL());
		assertEquals("our website", text.subSequence(text.getSpanStart(url), text.getSpanEnd(url)).toString());
		ClickableSpan link = spans[0] == url ? spans[1] : spans[0];
		assertEquals("quiz", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
		// Clicking the in-app link section switches the container to the quiz page.
		link.onClick(rich);
		ShadowLooper.idleMainLooper();
		assertEquals("quiz", shown(activity).getTag());
	}

	@Test
	public void pushActionsToggleStartTheirIntentsAndQuit() {
		AppDisplay activity = start();
		tap(activity, "Watch the video");
		// Each tap starts one intent, taken from the shadow's queue in order so the next tap's
		// intent is read next.
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://127.0.0.1:8642/video/intro.mp4", video.getDataString());
		assertEquals("video/*", video.getType());
		tap(activity, "Visit the website");
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://127.0.0.1:8642/mobile/", browse.getDataString());
		tap(activity, "Call the editors");
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:5550100", call.getDataString());

		tap(activity, "Gallery");
		View details = shown(activity).findViewWithTag("details");
		tap(activity, "Show or hide the details");
		// The same text toggles the details view between gone and visible.
		assertEquals(View.GONE, details.getVisibility());
		tap(activity, "Show or hide the details");
		assertEquals(View.VISIBLE, details.getVisibility());

		// Back returns from the gallery to main, where Quit is.
		back(activity);
		tap(activity, "Quit");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linkViewIntentReachesTheRunningActivity() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("link:quiz"));
		ActivityController<AppDisplay> controller = launch(AppDisplay.class);
		// The manifest routes link: view intents to AppDisplay itself.
		assertEquals(AppDisplay.class.getName(),
				controller.get().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		// newIntent hands the intent to the running instance, which switches to the quiz page.
		controller.newIntent(link);
		ShadowLooper.idleMainLooper();
		assertEquals("quiz", shown(controller.get()).getTag());
	}

	@Test
	public void aboutDialogFromTheMenuClosesWithItsButton() {
		AppDisplay activity = start();
		activity.openOptionsMenu();
		ShadowLooper.idleMainLooper();
		// Selects the menu item whose id is 1.
		assertTrue(shadowOf(activity).clickMenuItem(1));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertNotNull(find(about.getWindow().getDecorView(), activity.getString(R.string.about_text1)));
		about.findViewById(R.id.aboutclosebtn).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(about.isShowing());
	}
}
