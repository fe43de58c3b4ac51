/*
 * Drives the app through Robolectric against a local PublisherServer to check the jobs that use
 * the network: the update check, quiz submission, the RSS feed and generated pages. Each test
 * starts the server with serve, launches the app with Screens.start and taps through its screens.
 * It then reads back what the server recorded, or what the app showed: a dialog, a toast, a
 * started Intent or a view. The work runs off the main thread, so the tests await dialogs, toasts
 * and view changes instead of checking at once. The server field is shared by serve, the tests and
 * the @After method, which shuts down whatever a test left running.
 */
package com.weldetra.magandxxdownloadsmus;

import static com.weldetra.magandxxdownloadsmus.Screens.await;
import static com.weldetra.magandxxdownloadsmus.Screens.back;
import static com.weldetra.magandxxdownloadsmus.Screens.find;
import static com.weldetra.magandxxdownloadsmus.Screens.shown;
import static com.weldetra.magandxxdownloadsmus.Screens.start;
import static com.weldetra.magandxxdownloadsmus.Screens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;

import standin.PublisherServer;

/** The jobs that talk to the publisher's server, against its stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	/**
	 * Set by serve and cleared by stopServer; null while no server runs, including in tests that
	 * never call serve.
	 */
	private PublisherServer server;

	private void serve(File content, int latestVersion) throws IOException {
		// Only app id 1042 has a latest version, so an update check for any other id gets 404;
		// PORT is the 8642 seen in the expected links below.
		server = new PublisherServer(PublisherServer.PORT, content, Collections.singletonMap(1042, latestVersion));
		server.start();
	}

	private void serve(int latestVersion) throws IOException {
		// The feed and generated pages come from stubs/content, resolved against the directory the
		// tests run in.
		serve(new File("stubs/content"), latestVersion);
	}

	@After
	public void stopServer() {
		// The null check and reset let a test stop the server halfway to act out an outage, after
		// which this method does nothing more.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/**
	 * Waits until the newest dialog is a showing AlertDialog, then fails at once if its message is
	 * not the given string resource.
	 */
	private static AlertDialog alert(AppDisplay activity, int message) throws Exception {
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private static void yes(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper, such as the next dialog or a started
		// activity, before the caller looks for it.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Opens the options menu, clicks the item with id 2 and confirms the question it brings up;
	 * the check itself runs in the background, so callers await its outcome.
	 */
	private static void checkForUpdate(AppDisplay activity) throws Exception {
		activity.openOptionsMenu();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(activity).clickMenuItem(2));
		yes(alert(activity, R.string.dlg_updateconfirm));
	}

	private static void awaitToast(AppDisplay activity, int text) throws Exception {
		await(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
		// Repeats the condition as an assertion, so that a wait ending without the text fails with
		// both the expected and the actual toast.
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateCheckFromTheMenuOffersTheNewerEditionForDownload() throws Exception {
		// The server offers an update when latest > version; 4 gives an offer here while 3 in the
		// next test gives none, so the app reports version 3: 4 > 3, but not 3 > 3.
		serve(4);
		AppDisplay activity = start();
		checkForUpdate(activity);
		yes(alert(activity, R.string.dlg_updateavailable));
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1:8642/mobile/android/1042/update.apk", download.getDataString());
	}

	@Test
	public void updateCheckToastsWhenNothingIsNewerOrTheServerIsDown() throws Exception {
		// With latest version 3 nothing is newer, and the app must toast msg_updatenotfound.
		serve(3);
		AppDisplay activity = start();
		checkForUpdate(activity);
		awaitToast(activity, R.string.msg_updatenotfound);
		// With the server stopped, the same menu path must end in msg_servererror.
		stopServer();
		checkForUpdate(activity);
		awaitToast(activity, R.string.msg_servererror);
	}

	@Test
	public void updateCheckAsksByItselfOnceADayAfterTheFirstDay() throws Exception {
		// Taken before any start, so that any lastaskupdate stamp the app writes later is at least
		// this value.
		long now = System.currentTimeMillis();
		AppDisplay first = start();
		// A fresh install must not ask on its first start.
		assertNull(ShadowDialog.getLatestDialog());
		// Moves installdate back two days (2 × 86,400,000 ms) so the next start counts as a later
		// day; commit writes it before that start reads it.
		first.getSharedPreferences(AppDisplay.PREFS_NAME, 0).edit().putLong("installdate", now - 2 * 86400000L).commit();
		AppDisplay dayLater = start();
		// The question is only dismissed; no server runs in this test.
		alert(dayLater, R.string.dlg_updateconfirm).dismiss();
		// The default of -1 fails this check if the app asked without stamping lastaskupdate.
		assertTrue(dayLater.getSharedPreferences(AppDisplay.PREFS_NAME, 0).getLong("lastaskupdate", -1) >= now);
		// Clears the recorded dialogs, so the null check after the third start sees only what that
		// start showed.
		ShadowDialog.reset();
		start();
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * Builds what the server keeps as the answers, which is every byte after the download id: a
	 * byte 3, int 1 and a writeUTF string, int 2 and an int, int 3, a one-byte count and that many
	 * ints. The arrays are compared byte for byte, so order and widths must match the app's
	 * exactly.
	 */
	private static byte[] answers(String text, int single, int... multi) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(3);
		out.writeInt(1);
		out.writeUTF(text);
		out.writeInt(2);
		out.writeInt(single);
		out.writeInt(3);
		out.writeByte(multi.length);
		for (int id : multi) {
			out.writeInt(id);
		}
		return bytes.toByteArray();
	}

	@Test
	public void quizAnswersReachTheServerAndTheGivenDownloadIdIsKept() throws Exception {
		serve(3);
		AppDisplay activity = start();
		tap(activity, "Quiz");
		// The free-text field is found by its text, which is empty before anything is typed.
		find(shown(activity), "").setText("The map article");
		tap(activity, "Every month");
		tap(activity, "News");
		tap(activity, "Puzzles");
		tap(activity, "Submit");
		awaitToast(activity, R.string.msg_submitok);
		// submissions lists the quizzes in the order they arrived; get(0) is this first submit.
		PublisherServer.Submission sent = server.getSubmissions().get(0);
		assertEquals(7, sent.quizId);
		assertEquals(1042, sent.appId);
		// The taps arrive as ids: "Every month" as 22 for the single choice, "News" and "Puzzles"
		// as 31 and 33 in that order.
		assertArrayEquals(answers("The map article", 22, 31, 33), sent.answers);
		// When the app sends 0 the server gives the next number, 1 on a fresh server; the app must
		// keep what it got back under dlid.
		assertEquals(sent.downloadId, activity.getSharedPreferences(AppDisplay.PREFS_NAME, 0).getInt("dlid", 0));

		tap(activity, "Submit");
		// Waits on the count, since a second success would show the same toast text as the first.
		await(() -> server.getSubmissions().size() == 2);
		// A non-zero id comes back as sent, so a stored 1 stays 1 instead of becoming 2.
		assertEquals(sent.downloadId, server.getSubmissions().get(1).downloadId);
	}

	@Test
	public void unansweredSingleChoiceGoesAsMinusOneAndAFailedSubmitToasts() throws Exception {
		serve(3);
		AppDisplay activity = start();
		tap(activity, "Quiz");
		// An untouched quiz sends an empty text, -1 for the single choice and a zero count with no
		// ids.
		tap(activity, "Submit");
		await(() -> server.getSubmissions().size() == 1);
		assertArrayEquals(answers("", -1), server.getSubmissions().get(0).answers);
		stopServer();
		// Flushes main-thread work left from the first submission, so the toast awaited next is
		// the failure's.
		ShadowLooper.idleMainLooper();
		tap(activity, "Submit");
		awaitToast(activity, R.string.msg_submitfailed);
	}

	@Test
	public void feedFetchShowsTheItemsAndRefreshReplacesThem() throws Exception {
		serve(3);
		AppDisplay activity = start();
		// Refresh appears only once the items are shown, so waiting for it marks the end of the
		// load.
		tap(activity, "Fetch");
		await(() -> find(shown(activity), "Refresh") != null);
		assertNotNull(find(shown(activity), "Spring edition is out"));
		View item = find(shown(activity), "Photo contest winners");
		item.performClick();
		// The server sends each item's link as a "browse:" push action, and clicking the item must
		// open that link through an Intent.
		assertEquals("http://127.0.0.1:8642/mobile/contest", shadowOf(activity).getNextStartedActivity().getDataString());
		tap(activity, "Refresh");
		// Refresh rebuilds the items, so the lookup must return a view other than the one held in
		// item.
		await(() -> find(shown(activity), "Photo contest winners") != item);
		View feed = (View) find(shown(activity), "Refresh").getParent();
		// Two children in Refresh's container check that the refresh replaced the items instead of
		// adding a second set.
		assertEquals(2, ((android.view.ViewGroup) feed).getChildCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void feedTheServerCannotReadClosesTheProgressDialog() throws Exception {
		// With target as the content folder the feed file is missing, so the server fails to read
		// it and answers with an error status instead of a page.
		serve(new File("target"), 3);
		AppDisplay activity = start();
		find(shown(activity), "Fetch").performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog must be up right after the click, before any reply.
		assertTrue(progress.isShowing());
		await(() -> !progress.isShowing());
		assertFalse(progress.isShowing());
		// The Fetch screen must remain once the dialog has closed.
		assertNotNull(find(shown(activity), "Fetch"));
	}

	@Test
	public void dynamicLinkShowsThePageTheGeneratorBuilds() throws Exception {
		serve(3);
		AppDisplay activity = start();
		tap(activity, "Generated pages");
		tap(activity, "Archive");
		// Tapping Archive must leave the dynamic page in place; the sleep gives a background reply
		// time to arrive before the tag is checked.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals("dynamic", shown(activity).getTag());
		// The server builds this page from a file in the generator's folder under content, one
		// button per item, shown as a new page tagged today.
		tap(activity, "Today's headlines");
		await(() -> "today".equals(shown(activity).getTag()));
		assertNotNull(find(shown(activity), "Town hall opens its archive"));
		assertNotNull(find(shown(activity), "Library extends its hours"));
		// Back must return to the dynamic page it came from.
		back(activity);
		assertEquals("dynamic", shown(activity).getTag());
	}
}
