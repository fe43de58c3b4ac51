/*
 * Tests the map viewer and the invitation screen that AppDisplay's pages start. Each test taps a
 * page, takes the intent the app queued and opens it with open, which first checks that the intent
 * names the expected class. The invitation tests register StartContacts as the contacts app and
 * play the radio through send, which broadcasts the SMS shadow's sent intent with a chosen result
 * code.
 */
package com.weldetra.magandxxdownloadsmus;

import static com.weldetra.magandxxdownloadsmus.Screens.await;
import static com.weldetra.magandxxdownloadsmus.Screens.start;
import static com.weldetra.magandxxdownloadsmus.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapAndTellAFriendTest {

	/**
	 * Runs the activity with the app's own intent through setup and idles the looper, so its
	 * posted work is done on return.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * Opens the viewer without a page, with the given MapData as the mapdata extra.
	 */
	private static Intent mapIntent(MapData data) {
		return new Intent().setClassName("com.weldetra.magandxxdownloadsmus", MapViewerActivity.class.getName())
				.putExtra("mapdata", data);
	}

	@Test
	public void mapPageOpensTheViewerWithThePagesMapData() {
		AppDisplay app = start();
		tap(app, "Map");
		MapViewerActivity viewer = open(MapViewerActivity.class, shadowOf(app).getNextStartedActivity());
		assertEquals("Editorial office", viewer.getTitle().toString());
		assertEquals(0xff204060, ((ColorDrawable) viewer.findViewById(R.id.maplayout).getBackground()).getColor());
		MapView map = viewer.findViewById(R.id.mapview);
		// Map points are in millionths of a degree, as the E6 getters give them.
		assertEquals(60169858, map.getMapCenter().getLatitudeE6());
		assertEquals(24938379, map.getMapCenter().getLongitudeE6());
		assertEquals(14, map.getZoomLevel());
		// The viewer's first overlay holds the page's one marker.
		MapOverlay overlay = (MapOverlay) map.getOverlays().get(0);
		assertEquals(1, overlay.size());
		OverlayItem marker = overlay.getItem(0);
		assertEquals(60170000, marker.getPoint().getLatitudeE6());
		assertEquals(24940000, marker.getPoint().getLongitudeE6());
		// Intrinsic widths show the marker and logo images were loaded: 24 for the marker, 96 for
		// the logo.
		assertEquals(24, overlay.getDefaultMarker().getIntrinsicWidth());
		ImageView logo = viewer.findViewById(R.id.maplogo);
		assertEquals(View.VISIBLE, logo.getVisibility());
		assertEquals(96, logo.getDrawable().getIntrinsicWidth());

		viewer.findViewById(R.id.mapinfobtn).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		// The comment's two lines appear joined by a line break.
		assertEquals("Open Monday to Friday\n9 to 17", shadowOf(info).getMessage().toString());
	}

	@Test
	public void mapWithoutCommentOrLogoHidesTheInfoButtonAndTheLogo() {
		start();
		// An empty MapData has no comment and no logo, so both views are gone.
		MapViewerActivity viewer = open(MapViewerActivity.class, mapIntent(new MapData()));
		assertEquals(View.GONE, viewer.findViewById(R.id.mapinfobtn).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.maplogo).getVisibility());
	}

	/**
	 * StartContacts must be registered before the app queries a picked contact; the invitation
	 * screen is opened from the intent the tap queued.
	 */
	private static TellAFriend tellAFriend() {
		Robolectric.setupContentProvider(StartContacts.class, ContactsContract.AUTHORITY);
		AppDisplay app = start();
		tap(app, "Tell a friend");
		return open(TellAFriend.class, shadowOf(app).getNextStartedActivity());
	}

	/** The phone's radio reports the result of the SMS that the app sent last. */
	private static ShadowSmsManager.TextSmsParams send(TellAFriend activity, int result) {
		activity.findViewById(R.id.invitebtn).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// The result code is what the app's sent receiver reads; the progress dialog shown at the
		// click must be closed afterwards.
		activity.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, result, null, null);
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return sms;
	}

	@Test
	public void tellAFriendFillsInThePickedNumberAndSendsTheInvitation() throws Exception {
		TellAFriend activity = tellAFriend();
		activity.findViewById(R.id.pickbtn).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(pick.intent.getData(), "7")));
		EditText number = activity.findViewById(R.id.inviteedit);
		// The number is filled in off the main thread, so await polls up to 200 rounds of 25 ms,
		// about five seconds, before the value is checked.
		await(() -> number.getText().length() > 0);
		assertEquals(StartContacts.NUMBER, number.getText().toString());

		ShadowSmsManager.TextSmsParams sms = send(activity, Activity.RESULT_OK);
		assertEquals(StartContacts.NUMBER, sms.getDestinationAddress());
		assertEquals("Have a look at this magazine: http://127.0.0.1:8642/mobile/inva/1042", sms.getText());
		assertEquals(activity.getString(R.string.msg_smssent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledPickLeavesTheFieldAndAFailedSmsToastsTheError() throws Exception {
		TellAFriend activity = tellAFriend();
		activity.findViewById(R.id.pickbtn).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled pick with no data leaves the field as it was, empty.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		EditText number = activity.findViewById(R.id.inviteedit);
		assertEquals("", number.getText().toString());
		number.setText("5550999");
		// A generic failure code makes the app toast its SMS error.
		assertNotNull(send(activity, SmsManager.RESULT_ERROR_GENERIC_FAILURE));
		assertEquals(activity.getString(R.string.msg_smserror), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyNumberIsNotSentAndAResultBeforeAnySendIsOnlyToasted() {
		TellAFriend activity = tellAFriend();
		// A sent result with no send in flight still gets the sent toast, and there is no dialog
		// to close.
		activity.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.msg_smssent), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.invitebtn).performClick();
		ShadowLooper.idleMainLooper();
		// With the field empty the click opens no dialog and only toasts the error.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(activity.getString(R.string.msg_smserror), ShadowToast.getTextOfLatestToast());
	}
}
