/*
 * Shared Robolectric setup. Each test starts a GameServer, fixes ANDROID_ID, clears the settings
 * array and the owned receipt, and then builds NanpureMain through its full lifecycle. Because the
 * app runs login on a Timer thread, the helpers sleep in real time and then drain the main looper
 * so that posted dialogs and page loads happen. loopUntil repeats this until a condition holds,
 * and the dialog helpers read what Robolectric's shadows recorded.
 */
package com.veldevo.nanpure;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.veldevo.googleplay.billing.GoogleBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.GameServer;

/**
 * テスト共通: 代替ゲームサーバーを起動し、NanpureMain をアプリと同じ手順で起動する。
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String DEVICE_ID = "test-device";
	/**
	 * A name-based UUID built from the device ID bytes, so it is the same on every run.
	 */
	static final String UUID_BY_TAKEOVER = UUID.nameUUIDFromBytes(DEVICE_ID.getBytes()).toString();
	static final String PAGE = "file:///android_asset/index.html";

	GameServer server;
	ActivityController<NanpureMain> controller;
	NanpureMain app;

	@Before
	public void setUpApp() throws Exception {
		server = GameServer.start();
		// Makes getDeviceID's ANDROID_ID fallback return DEVICE_ID when TelephonyManager gives no
		// ID.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		// OptionSetting.m_nSetting is static and survives between tests, so it is zeroed before
		// each one.
		Arrays.fill(OptionSetting.m_nSetting, 0);
		// With no owned receipt, isSubscriptionItemPurchased starts out false.
		GoogleBilling.get().setOwnedReceipt(null);
		// Gives every media source a 100 ms duration and no preparation delay, so the sound
		// players can prepare under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void tearDownApp() {
		if (controller != null) {
			// Runs the rest of the lifecycle, so onDestroy cancels the Timer before the server
			// stops.
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	NanpureMain start() {
		// Lets a test restart the app; the old activity is destroyed first, so its Timer stops.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// Clears recorded dialogs, so countShown and latestAlert see only the dialogs from this
		// start.
		ShadowDialog.reset();
		ShadowAlertDialog.reset();
		// setup drives create, start and resume, so onCreate schedules the auth task right away.
		controller = Robolectric.buildActivity(NanpureMain.class).setup();
		app = controller.get();
		return app;
	}

	// 起動してログインが終わりページが読み込まれるまで待つ
	NanpureMain startAndLogin() {
		start();
		loopUntil(() -> PAGE.equals(lastUrl()));
		return app;
	}

	// タイマースレッドからの投稿をメインスレッドで処理しながら条件を待つ（最長 10 秒）
	void loopUntil(BooleanSupplier condition) {
		// 1000 rounds of at least 10 ms each set the limit of about 10 seconds; the final assert
		// fails the test if the condition never held.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	void idle(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Runs the tasks posted to the main looper, such as dialogs and WebView loads coming from
		// the timer thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	WebView webView() {
		return (WebView) app.findViewById(R.id.web_view);
	}

	String lastUrl() {
		return shadowOf(webView()).getLastLoadedUrl();
	}

	AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// これまでに出た、この見出しかメッセージのダイアログの数
	long countShown(String text) {
		// Counts every shown AlertDialog whose title or message, turned into a string, equals
		// text.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
						|| text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))).count();
	}

	// 最新のダイアログがこのメッセージで出るまで待つ
	AlertDialog waitAlert(String message) {
		loopUntil(() -> latestAlert() != null && message.equals(String.valueOf(shadowOf(latestAlert()).getMessage())));
		return latestAlert();
	}
}
