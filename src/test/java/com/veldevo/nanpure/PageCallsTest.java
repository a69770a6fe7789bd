/*
 * Calls the "Android" bridge methods directly, as the page would, and checks their effect on the
 * activity. The checks cover button visibility, the miss image dialog, the option dialog, the
 * vibrator, the log and the back-key handoff. Each visibility call changes only its own buttons,
 * except hideTitleButton, which hides all three.
 */
package com.veldevo.nanpure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * ページからインターフェース経由で呼ばれる画面操作。
 */
public class PageCallsTest extends AppTestBase {

	/**
	 * Returns the bridge object the app registered on its WebView under the name "Android".
	 */
	JavaScriptInterface js() {
		return (JavaScriptInterface) shadowOf(webView()).getJavascriptInterface("Android");
	}

	/**
	 * Returns a View visibility constant such as VISIBLE or GONE for the activity's view.
	 */
	int shown(int id) {
		return app.findViewById(id).getVisibility();
	}

	// オプションダイアログが出ていること
	AlertDialog optionDialog() {
		AlertDialog d = latestAlert();
		assertTrue(d.isShowing());
		assertEquals(app.getString(R.string.menu_option), shadowOf(d).getTitle().toString());
		return d;
	}

	@Test
	public void buttonsAndDialogs() {
		startAndLogin();
		JavaScriptInterface js = js();
		// showTitleButton shows the title and Twitter buttons and leaves the tweet button hidden.
		js.showTitleButton();
		idle(0);
		assertEquals(View.VISIBLE, shown(R.id.title_button));
		assertEquals(View.VISIBLE, shown(R.id.twitter_button));
		assertEquals(View.GONE, shown(R.id.tweet_button));

		// タイトルボタンでオプション、Twitter ボタンでブラウザ
		app.findViewById(R.id.title_button).performClick();
		optionDialog().dismiss();
		app.findViewById(R.id.twitter_button).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(app.getString(R.string.url_twitter), intent.getDataString());

		// Showing the tweet button and hiding the Twitter one swaps the pair while the title
		// button stays visible.
		js.showTweetButton();
		js.hideTwitterButton();
		idle(0);
		assertEquals(View.VISIBLE, shown(R.id.title_button));
		assertEquals(View.GONE, shown(R.id.twitter_button));
		assertEquals(View.VISIBLE, shown(R.id.tweet_button));
		js.showTitleButton();
		// hideTitleButton also hides the tweet button that was visible before.
		js.hideTitleButton();
		idle(0);
		assertEquals(View.GONE, shown(R.id.title_button));
		assertEquals(View.GONE, shown(R.id.twitter_button));
		assertEquals(View.GONE, shown(R.id.tweet_button));

		// ミス画像ダイアログ
		js.showMissImageDialogTimerSet();
		idle(0);
		Dialog miss = ShadowDialog.getLatestDialog();
		assertTrue(miss.isShowing());
		// The miss dialog's content holds an ImageView created from R.drawable.miss as its first
		// child.
		ImageView image = (ImageView) ((ViewGroup) miss.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.miss, shadowOf(image.getDrawable()).getCreatedFromResId());
		js.hideMissImageDialogTimerSet();
		idle(0);
		assertFalse(miss.isShowing());

		// Opening the option dialog again with DIALOG_GAME must create a new AlertDialog rather
		// than reuse the earlier one.
		AlertDialog first = latestAlert();
		js.showOptionDialog(OptionSetting.DIALOG_GAME);
		idle(0);
		assertNotSame(first, optionDialog());
	}

	@Test
	public void vibrationLogAndBackKey() {
		startAndLogin();
		JavaScriptInterface js = js();
		// バイブは設定がオンの時だけ
		Vibrator vibrator = app.getSystemService(Vibrator.class);
		// Slot 5 gates vibration: with 0 nothing vibrates, with 1 the vibrator runs for 100 ms.
		OptionSetting.m_nSetting[5] = 0;
		js.startVibration();
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		OptionSetting.m_nSetting[5] = 1;
		js.startVibration();
		assertEquals(100, shadowOf(vibrator).getMilliseconds());

		// showToast writes a log line under the tag TouchPos, with two spaces between the parts.
		js.showToast("12", "34");
		assertEquals("x:12  y:34", ShadowLog.getLogsForTag("TouchPos").get(0).msg);

		// 戻るキーはページに渡し、ページの返事で終了する
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:backEvent()", lastUrl());
		js.backEventReturn();
		assertFalse(app.isFinishing());
		idle(0);
		assertTrue(app.isFinishing());
	}
}
