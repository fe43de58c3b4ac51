package com.weldetra.magandxxdownloadsmus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.util.Collections;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import standin.PublisherServer;

/**
 * The app's start, not a test: Robolectric plays the phone and launches the activity that the
 * manifest names for the launcher, prints the texts on the screen and writes a screenshot to
 * target/start/. Taps follow from -Dtaps, separated by ';': a view's text, #idname, back,
 * menu:title, type:text (into the first empty field), wait:seconds (on the phone's clock),
 * view:uri (a view intent from another app), at:x,y (a touch at that point). A disabled view
 * takes no tap. The publisher stand-in runs beside it for the taps that reach the server;
 * -Dlatest sets its newest version of this app. The phone's contacts app answers a pick with one
 * contact, and its radio reports each SMS as sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * The running activities, newest on top; taps, screens and started intents all go through the
	 * top one.
	 */
	private final Stack<Activity> activities = new Stack<Activity>();
	private int screen = 0;
	private String lastToast;

	@Test
	public void start() throws Exception {
		int appId = Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.appid));
		String latest = System.getProperty("latest", RuntimeEnvironment.getApplication().getString(R.string.publishedversion));
		PublisherServer server = null;
		try {
			server = new PublisherServer(PublisherServer.PORT, new File("stubs/content"),
					Collections.singletonMap(appId, Integer.parseInt(latest)));
			server.start();
		} catch (BindException e) {
			System.out.println("the publisher stand-in already runs on port " + PublisherServer.PORT);
		}
		// Contact queries under the contacts authority, such as the app's read of a picked number,
		// are answered by StartContacts.
		Robolectric.setupContentProvider(StartContacts.class, ContactsContract.AUTHORITY);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		launch(launch.setClassName(info.activityInfo.packageName, info.activityInfo.name));
		settle();
		show("start");
		String taps = System.getProperty("taps", "");
		// An empty -Dtaps gives no taps at all; otherwise each piece between semicolons is
		// trimmed, so "Gallery; back" is two taps.
		for (String tap : taps.isEmpty() ? new String[0] : taps.split(";")) {
			if (activities.isEmpty()) {
				break;
			}
			tap(tap.trim());
			settle();
			show(tap.trim());
		}
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Prefixes are tried in order and anything else is taken as a view's text or #id, so a text
	 * that begins with a prefix such as "wait:" cannot be tapped by its text.
	 */
	private void tap(String tap) throws Exception {
		Activity activity = activities.peek();
		if (tap.equals("back")) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (tap.startsWith("menu:")) {
			// The menu is built fresh from the activity on each tap, and every item whose title
			// equals the text exactly is selected.
			Menu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.getTitle().toString().equals(tap.substring(5))) {
					activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				}
			}
		} else if (tap.startsWith("wait:")) {
			// Moves the main looper's clock forward and runs what falls due, so "wait:6" lets a
			// six-second delay fire without six real seconds passing.
			ShadowLooper.idleMainLooper(Long.parseLong(tap.substring(5)), TimeUnit.SECONDS);
		} else if (tap.startsWith("view:")) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(tap.substring(5)));
			ResolveInfo info = activity.getPackageManager().resolveActivity(view, 0);
			if (info == null) {
				printStarted(view);
			} else if (info.activityInfo.name.equals(activity.getClass().getName())) {
				// The top activity's own class takes it, so it reaches the running instance
				// through onNewIntent instead of a second copy.
				new Instrumentation().callActivityOnNewIntent(activity, view);
			} else {
				launch(view.setClassName(info.activityInfo.packageName, info.activityInfo.name));
			}
		} else if (tap.startsWith("at:")) {
			// "at:120,300" touches x 120, y 300; without a comma point[1] is missing and the tap
			// throws.
			String[] point = tap.substring(3).split(",");
			float x = Float.parseFloat(point[0].trim());
			float y = Float.parseFloat(point[1].trim());
			long down = SystemClock.uptimeMillis();
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		} else if (tap.startsWith("type:")) {
			// The first shown field with no text, searched depth first on the dialog if one is
			// showing, else on the activity.
			EditText edit = find(top(), EditText.class, "");
			if (edit == null) {
				System.out.println("no empty field for: " + tap);
			} else {
				edit.setText(tap.substring(5));
			}
		} else {
			// "#name" is looked up as an id resource in the app's package; other text needs a
			// shown TextView, buttons included, whose whole text matches exactly.
			View view = tap.startsWith("#")
					? top().findViewById(activity.getResources().getIdentifier(tap.substring(1), "id", activity.getPackageName()))
					: find(top(), TextView.class, tap);
			if (view != null && !view.isEnabled()) {
				System.out.println("disabled: " + tap);
			} else if (view != null) {
				view.performClick();
			} else if (!clickSpan(top(), tap)) {
				System.out.println("nothing to tap: " + tap);
			}
		}
	}

	/** A tap on a linked section of a rich text. */
	private static boolean clickSpan(View view, String text) {
		// The span's covered text must equal the tap text exactly; the first such span is clicked
		// and the search stops.
		if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
			Spanned spanned = (Spanned) ((TextView) view).getText();
			for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
				if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
					span.onClick(view);
					return true;
				}
			}
		}
		if (view instanceof ViewGroup && view.isShown()) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (clickSpan(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs what the tap set off: the main looper, the app's server threads, started activities. */
	private void settle() throws Exception {
		// Twenty rounds of idling and sleeping 100 ms, about two seconds, let the app's background
		// threads post their results, which the next idle runs.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		ShadowLooper.idleMainLooper();
		ShadowActivity shadow = shadowOf(activities.peek());
		ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
		if (forResult != null && Intent.ACTION_PICK.equals(forResult.intent.getAction())) {
			System.out.println("the contacts app picks: " + StartContacts.NAME);
			// The contacts app returns the pick's own Uri with "/1" appended; StartContacts
			// answers any row with its one contact.
			shadow.receiveResult(forResult.intent, Activity.RESULT_OK,
					new Intent().setData(Uri.withAppendedPath(forResult.intent.getData(), "1")));
			// The same start was also queued as a plain started activity; taking it here keeps it
			// from being printed or launched below.
			shadow.getNextStartedActivity();
			// Settling again runs the app's handling of the result; that call does the rest of
			// this round, hence the return.
			settle();
			return;
		}
		Intent started = shadow.getNextStartedActivity();
		// An intent with a component names a class that launch can run on top; one without, such
		// as a web page or a call, is only printed, as another app would take it.
		if (started != null && started.getComponent() != null) {
			launch(started);
			settle();
		} else if (started != null) {
			printStarted(started);
		}
		// The SMS shadow keeps the last message sent; it is cleared so the next settle does not
		// report it again.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		if (sms != null) {
			shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
			System.out.println("SMS to " + sms.getDestinationAddress() + ": " + sms.getText());
			Intent sent = shadowOf(sms.getSentIntent()).getSavedIntent();
			// The sent intent goes back with RESULT_OK, as if the radio reported it sent, and
			// settle runs the app's receiver.
			activities.peek().sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
			settle();
		}
		// Pops every finishing activity from the top down; after a quit on the only activity the
		// stack is empty, show prints no screen and start takes no further taps.
		while (!activities.isEmpty() && activities.peek().isFinishing()) {
			System.out.println(activities.pop().getClass().getSimpleName() + " has ended");
		}
	}

	private void launch(Intent intent) throws Exception {
		activities.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
	}

	private static void printStarted(Intent started) {
		System.out.println("started: " + started.getAction() + " " + started.getData() + (started.getType() == null ? "" : " " + started.getType()));
	}

	private View top() {
		// A dialog still showing covers the activity, so it is the view that is tapped, searched
		// and drawn over the screenshot.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			return dialog.getWindow().getDecorView();
		}
		return activities.peek().getWindow().getDecorView();
	}

	/**
	 * Depth first, returning the first match; a view that is not shown is skipped with all its
	 * children, and type must be a TextView kind for the cast.
	 */
	private static <T extends View> T find(View view, Class<T> type, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (type.isInstance(view) && ((TextView) view).getText().toString().equals(text)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void show(String step) throws Exception {
		String toast = ShadowToast.getTextOfLatestToast();
		// A toast is printed once, when it first becomes the latest; it is checked even after the
		// last activity has ended.
		if (toast != null && !toast.equals(lastToast)) {
			System.out.println("toast: " + toast);
		}
		lastToast = toast;
		if (activities.isEmpty()) {
			return;
		}
		Activity activity = activities.peek();
		System.out.println("== " + step + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		View decor = activity.getWindow().getDecorView();
		print(decor);
		// At least 1 by 1, so a decor that has no size yet still gives a bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		View top = top();
		if (top != decor) {
			System.out.println("-- dialog:");
			print(top);
			// Centres the dialog: on a 480 by 800 screen a 400 by 300 dialog is drawn at 40, 250.
			canvas.translate((bitmap.getWidth() - top.getWidth()) / 2, (bitmap.getHeight() - top.getHeight()) / 2);
			top.draw(canvas);
		}
		File file = new File("target/start/screen-" + (screen++) + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + file);
	}

	/**
	 * Prints shown texts in tree order: "(x) " or "( ) " before checkable buttons, {text} and the
	 * hint for fields, and [text] for clickable texts, with (disabled) when they take no taps.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().toString();
			if (view instanceof CompoundButton) {
				shown = (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + shown;
			} else if (view instanceof EditText) {
				shown = "{" + shown + "}" + (shown.isEmpty() && text.getHint() != null ? " " + text.getHint() : "");
			} else if (view.isClickable()) {
				shown = "[" + shown + "]" + (view.isEnabled() ? "" : " (disabled)");
			}
			System.out.println("  " + shown);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
