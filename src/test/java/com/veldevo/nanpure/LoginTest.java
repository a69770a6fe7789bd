/*
 * Runs the app from launch through login against the test server and checks which requests it
 * sends and what each reply leads to. On the first start the app gets a UUID from /takeover using
 * the device id. That UUID then reaches /auth, the SDK auth singleton, /rank and /new_problem. A
 * second start reuses the UUID stored in ShareProvider, and a UUID found in a sibling app's
 * provider is adopted without /takeover. Network, auth, maintenance and update replies each show a
 * dialog whose button finishes the activity. A stop during login is resumed after restart.
 */
package com.veldevo.nanpure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;

import com.veldevo.BsSDK.BsTableGamesAuth3;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * 起動からログイン完了まで。
 */
public class LoginTest extends AppTestBase {

	/**
	 * Reads the uuid column of the first row in the app's own ShareProvider. It expects at least
	 * one row, which an earlier login has stored.
	 */
	String storedUuid() {
		Cursor c = app.getContentResolver().query(ShareProvider.USERDATA.CONTENT_URI, new String[] { "uuid" }, null, null, null);
		c.moveToFirst();
		String uuid = c.getString(0);
		c.close();
		return uuid;
	}

	@Test
	public void firstStartTakesOverUuidAndSecondStartReusesIt() {
		// No UUID is stored yet, so the app asks /takeover with the device id and passes the
		// returned UUID to each later request.
		startAndLogin();
		assertEquals(UUID_BY_TAKEOVER, storedUuid());
		assertEquals(DEVICE_ID, server.received.get("/takeover").get("device_id"));
		assertEquals(UUID_BY_TAKEOVER, server.received.get("/auth").get("uuid"));
		assertTrue(WebAuth.isFreeMember());
		assertEquals(UUID_BY_TAKEOVER, BsTableGamesAuth3.get().getUID());
		assertEquals(UUID_BY_TAKEOVER, server.received.get("/rank").get("uid"));
		assertEquals(UUID_BY_TAKEOVER, server.received.get("/new_problem").get("uid"));
		// The page can reach the app only through the bridge registered on the WebView under the
		// name "Android".
		assertTrue(shadowOf(webView()).getJavascriptInterface("Android") instanceof JavaScriptInterface);

		// Clearing the recorded requests lets the second run show what it skipped: the stored UUID
		// makes /package_list and /takeover unnecessary.
		server.received.clear();
		startAndLogin();
		assertFalse(server.received.containsKey("/package_list"));
		assertFalse(server.received.containsKey("/takeover"));
		assertEquals(UUID_BY_TAKEOVER, server.received.get("/auth").get("uuid"));
	}

	// ボタンを押して、アプリが終了するまで待つ
	void clickAndExpectExit(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		loopUntil(() -> app.isFinishing());
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call yields the next one, or
	 * null once none are left.
	 */
	String nextSite() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getDataString();
	}

	@Test
	public void serverDownShowsNetworkErrorThenExits() {
		// With the server down, the first request fails and the common network error dialog
		// appears; after OK the page URL has never been loaded.
		server.stop();
		start();
		clickAndExpectExit(waitAlert(app.getString(R.string.net_common_error)), AlertDialog.BUTTON_POSITIVE);
		assertNotEquals(PAGE, lastUrl());
	}

	@Test
	public void rejectedRankingReplyShowsNetworkError() {
		// A rank status of "0" counts as a failure, so /rank is sent but login stops before
		// /new_problem.
		server.rankStatus = "0";
		start();
		clickAndExpectExit(waitAlert(app.getString(R.string.net_common_error)), AlertDialog.BUTTON_POSITIVE);
		assertTrue(server.received.containsKey("/rank"));
		assertFalse(server.received.containsKey("/new_problem"));
	}

	@Test
	public void authErrorShowsServerMessageThenExits() {
		// An auth status of -1 makes the dialog show the message text from the server reply.
		server.authStatus = -1;
		start();
		clickAndExpectExit(waitAlert("認証できませんでした。"), AlertDialog.BUTTON_POSITIVE);
		assertNotEquals(PAGE, lastUrl());
	}

	@Test
	public void maintenanceWithUrlOpensItAndWithoutUrlOnlyExits() {
		// With a maintenance URL set, OK opens that URL and login stops before /rank.
		server.maintenance = true;
		server.maintenanceUrl = "https://portal.example/maintenance/";
		start();
		clickAndExpectExit(waitAlert("メンテナンス中です。"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(server.maintenanceUrl, nextSite());
		assertFalse(server.received.containsKey("/rank"));

		// With an empty URL, the negative button is hidden and OK only finishes the activity
		// without starting anything.
		server.maintenanceUrl = "";
		start();
		AlertDialog dialog = waitAlert("メンテナンス中です。");
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		clickAndExpectExit(dialog, AlertDialog.BUTTON_POSITIVE);
		assertNull(nextSite());
	}

	@Test
	public void forcedUpdateYesOpensUpdateAndNoEndsWithCancelMessage() {
		// Update kind 1 is forced. Yes opens updateUrl. No leads to a notice that cannot be
		// cancelled, and its OK exits without ever reaching /rank.
		server.updateKind = 1;
		start();
		clickAndExpectExit(waitAlert(server.updateMessage), AlertDialog.BUTTON_POSITIVE);
		assertEquals(server.updateUrl, nextSite());

		start();
		waitAlert(server.updateMessage).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AlertDialog cancel = waitAlert("アップデートしないと遊べません。");
		assertFalse(shadowOf(cancel).isCancelable());
		clickAndExpectExit(cancel, AlertDialog.BUTTON_POSITIVE);
		assertFalse(server.received.containsKey("/rank"));
	}

	@Test
	public void normalUpdateYesOpensUpdateAndNoGoesOnToThePage() {
		// Update kind 2 lets No carry on to PAGE while the activity keeps running.
		server.updateKind = 2;
		start();
		clickAndExpectExit(waitAlert(server.updateMessage), AlertDialog.BUTTON_POSITIVE);
		assertEquals(server.updateUrl, nextSite());

		start();
		waitAlert(server.updateMessage).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		loopUntil(() -> PAGE.equals(lastUrl()));
		assertFalse(app.isFinishing());
	}

	@Test
	public void uuidFoundInSiblingAppProviderIsAdopted() {
		// Registering SiblingProvider under another app's authority makes its row visible to the
		// app's UUID search, so /takeover is not called.
		ProviderInfo info = new ProviderInfo();
		info.authority = "com.veldevo.reversi.shareprovider";
		Robolectric.buildContentProvider(SiblingProvider.class).create(info);
		startAndLogin();
		assertEquals("sibling-uuid", storedUuid());
		assertFalse(server.received.containsKey("/takeover"));
		assertEquals("sibling-uuid", server.received.get("/auth").get("uuid"));
	}

	// メーカーの他アプリのプロバイダ
	public static class SiblingProvider extends ShareProvider {
		/**
		 * Ignores every argument and always returns one row, so any lookup yields "sibling-uuid".
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { "uuid" });
			c.addRow(new Object[] { "sibling-uuid" });
			return c;
		}
	}

	@Test
	public void stopDuringLoginIsRewoundAndResumedOnRestart() {
		// While stopped, even after 1500 ms, login must neither finish nor load a page; restart,
		// start and resume then let it reach PAGE.
		start();
		controller.pause().stop();
		idle(1500);
		assertFalse(app.webAuth.IsFinished());
		assertNull(lastUrl());
		controller.restart().start().resume();
		loopUntil(() -> PAGE.equals(lastUrl()));
	}
}
