package com.weldetra.magandxxdownloadsmus;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** What the tests do as a user: start the app from the launcher, look at the screen and tap. */
final class Screens {

	static ActivityController<AppDisplay> launch(Class<? extends AppDisplay> type) {
		// The intent a launcher sends, so the activity starts as from the home screen.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<? extends AppDisplay> controller = Robolectric.buildActivity(type, intent).setup();
		// Runs the work posted during start before the test looks at the screen.
		ShadowLooper.idleMainLooper();
		// Every type passed extends AppDisplay, so callers read the controller as one.
		@SuppressWarnings("unchecked")
		ActivityController<AppDisplay> result = (ActivityController<AppDisplay>) controller;
		return result;
	}

	static AppDisplay start() {
		return launch(AppDisplay.class).get();
	}

	/** The page that the container shows. */
	static View shown(AppDisplay activity) {
		return ((ViewAnimator) activity.findViewById(R.id.container)).getCurrentView();
	}

	/**
	 * Depth-first, exact text. Unlike the finder in AppStart, it also searches hidden views.
	 */
	static TextView find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the view with that text on the page shown. */
	static void tap(AppDisplay activity, String text) {
		TextView view = find(shown(activity), text);
		assertNotNull("no " + text + " on the page", view);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	static void back(AppDisplay activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds, for the app's server threads. */
	static void await(Callable<Boolean> condition) throws Exception {
		// At most 200 rounds of 25 ms, about five seconds. If the condition never holds, it
		// returns without failing and the caller's assertion decides.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The edition with other shipped values, as a test alone sets them. */
	public static class Edition extends AppDisplay {
		static String expiry;
		static boolean ads;
		private Resources resources;

		@Override
		public Resources getResources() {
			// Wrapped once and cached, so every lookup in the activity sees the same overrides.
			if (resources == null) {
				Resources base = super.getResources();
				resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String getString(int id) {
						// Only these two values are replaced. A null expiry keeps the shipped
						// string.
						return id == R.string.expiry && expiry != null ? expiry : super.getString(id);
					}

					@Override
					public boolean getBoolean(int id) {
						return id == R.bool.enableads ? ads : super.getBoolean(id);
					}
				};
			}
			return resources;
		}
	}
}
