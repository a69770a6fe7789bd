/*
 * The launcher activity hosts the game's WebView and exposes itself to page scripts as "Android"
 * through JavaScriptInterface. It drives login by running WebAuth's auth task on a Timer every 100
 * ms. The same Timer also runs the Google Play check task and the prize polling task, and
 * onDestroy stops all of them by cancelling it. Lifecycle callbacks are forwarded to WebAuth and
 * to the BGM player. getLoginBonusInfo is called from the timer thread, so it posts its toast
 * through the Handler created in onCreate.
 */
package com.veldevo.nanpure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 起動画面。ゲーム本体の WebView を表示し、ログインをタイマーで進める。
 */
public class NanpureMain extends Activity {
	/**
	 * Static reference set in onCreate and read by getVersionCode and the button callbacks, so it
	 * points at the most recently created activity.
	 */
	private static NanpureMain m_app;

	public boolean isBackGround = false;	// onPause から onResume までの間 true

	WebAuth webAuth;
	private OptionSetting m_optionSetting;
	private JavaScriptInterface m_jsInterface;
	private WebView m_webView;
	private Button m_btnTitle;
	private Button m_btnTwitter;
	private Button m_btnTweet;
	private Dialog m_missImageDialog;
	/**
	 * Created on the main thread in onCreate; used to move toast display off the timer thread.
	 */
	private Handler m_Handler;
	private Timer m_timer;
	/**
	 * The current login task, kept so that reauthEvent can cancel it before it schedules a
	 * replacement.
	 */
	private TimerTask m_authTask;

	// ログイン完了後にゲーム画面を読み込む
	public Runnable loadWebView = new Runnable() {
		public void run() {
			m_webView.loadUrl("file:///android_asset/index.html");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_app = this;
		m_Handler = new Handler();
		setContentView(R.layout.main);

		m_webView = (WebView) findViewById(R.id.web_view);
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_jsInterface = new JavaScriptInterface(this);
		// The page calls these Java methods through the global name "Android"; the tests look the
		// interface up by the same name.
		m_webView.addJavascriptInterface(m_jsInterface, "Android");

		m_btnTitle = (Button) findViewById(R.id.title_button);
		m_btnTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOptionDialog(OptionSetting.DIALOG_TITLE);
			}
		});
		m_btnTwitter = (Button) findViewById(R.id.twitter_button);
		m_btnTwitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				siteJump(m_app, getString(R.string.url_twitter));
			}
		});
		m_btnTweet = (Button) findViewById(R.id.tweet_button);
		m_btnTweet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				siteJump(m_app, getString(R.string.url_tweet));
			}
		});

		m_optionSetting = new OptionSetting(this);
		webAuth = new WebAuth(this);
		// WebAuth の生成で初期化された設定をファイルから戻す
		OptionSetting.load();
		// PrizeManager needs the activity before the timer starts, because its prize requests
		// build their URLs from this activity's string resources.
		PrizeManager.get().initialize(this);

		m_timer = new Timer();
		m_authTask = webAuth.createAuthTask();
		// With zero initial delay and a 100 ms period, the auth task runs at once on the Timer's
		// background thread and then every tenth of a second until it is cancelled.
		m_timer.schedule(m_authTask, 0, 100);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isBackGround = false;
		m_jsInterface.restartBgmPlayer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isBackGround = true;
		m_jsInterface.stopBgmPlayer();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Tells WebAuth that the activity was stopped; onRestart then calls recoverParam.
		webAuth.m_bCallOnStop = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		webAuth.recoverParam();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the Timer first stops the auth, GP and prize tasks before WebAuth is torn
		// down.
		m_timer.cancel();
		webAuth.doDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The super call happens only when activityResultFlg returns true; what true means is
		// decided inside WebAuth.
		if (webAuth.activityResultFlg(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// 戻るキーはゲーム側に渡す（ゲームが backEventReturn で終了を返す）
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			m_webView.loadUrl("javascript:backEvent()");
			// Returning true consumes the key, so the back key never finishes the activity by
			// itself.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads versionCode through the static activity, so onCreate must have run first; returns 0 if
	 * the package lookup fails.
	 */
	public static int getVersionCode() {
		try {
			return m_app.getPackageManager().getPackageInfo(m_app.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	// SIMのID。取得できなければ空文字
	public String getSubscriberID() {
		try {
			// A SecurityException, for example when phone-state permission is missing, falls
			// through to the empty string, just like a null ID does.
			String id = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			if (id != null) {
				return id;
			}
		} catch (SecurityException e) {
		}
		return "";
	}

	// 端末ID。取得できなければ ANDROID_ID
	public String getDeviceID() {
		try {
			String id = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (id != null) {
				return id;
			}
		} catch (SecurityException e) {
		}
		// The tests set ANDROID_ID, so this fallback supplies the device ID they expect.
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public void siteJump(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void doExit() {
		finish();
	}

	public void taskExit() {
		finish();
	}

	// ログインをやり直す。終わった認証タスクの代わりに新しいタスクを動かす
	public void reauthEvent() {
		webAuth.reauthEvent();
		// The old task is cancelled before the new one is created, so it does not run again; the
		// replacement first runs after 100 ms rather than at once.
		m_authTask.cancel();
		m_authTask = webAuth.createAuthTask();
		m_timer.schedule(m_authTask, 100, 100);
	}

	// ログイン応答の login_bonus を表示する（タイマースレッドから呼ばれる）
	public void getLoginBonusInfo(String strReply) {
		for (String line : strReply.split("\n")) {
			// Only lines with text after the 12-character "login_bonus=" prefix count. For
			// example, "login_bonus=100 coins" shows a toast of "100 coins", while a bare
			// "login_bonus=" is skipped. Each matching line posts its own toast.
			if (line.startsWith("login_bonus=") && line.length() > 12) {
				final String bonus = line.substring(12);
				m_Handler.post(new Runnable() {
					public void run() {
						Toast.makeText(m_app, bonus, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	public void startVibrate() {
		OptionSetting.vibrateStart(100);
	}

	public void restartBgm() {
		m_jsInterface.restartBgmPlayer();
	}

	public void stopAllSound() {
		m_jsInterface.stopBgmPlayer();
		m_jsInterface.stopSePlayer(-1);
	}

	public void showTitleButton() {
		// The tweet button is not shown here; only showTweetButton makes it visible.
		m_btnTitle.setVisibility(View.VISIBLE);
		m_btnTwitter.setVisibility(View.VISIBLE);
	}

	public void hideTitleButton() {
		m_btnTitle.setVisibility(View.GONE);
		m_btnTwitter.setVisibility(View.GONE);
		m_btnTweet.setVisibility(View.GONE);
	}

	public void hideTwitterButton() {
		m_btnTwitter.setVisibility(View.GONE);
	}

	public void showTweetButton() {
		m_btnTweet.setVisibility(View.VISIBLE);
	}

	public void showMissImageDialog() {
		// Any earlier miss dialog is dismissed first, so m_missImageDialog holds only the one on
		// screen.
		hideMissImageDialog();
		ImageView image = new ImageView(this);
		image.setImageResource(R.drawable.miss);
		m_missImageDialog = new Dialog(this);
		m_missImageDialog.setContentView(image);
		m_missImageDialog.show();
	}

	public void hideMissImageDialog() {
		if (m_missImageDialog != null) {
			m_missImageDialog.dismiss();
			m_missImageDialog = null;
		}
	}

	public void showOptionDialog(int dialogType) {
		m_optionSetting.showOptionDialog(dialogType);
	}

	// 盤面ガイドの設定をゲーム側に渡す
	public void setOptionData() {
		// The setting is joined in as a number literal, for example setOptionData(1).
		m_webView.loadUrl("javascript:setOptionData(" + OptionSetting.m_nSetting[62] + ")");
	}

	public void showHowtoDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.howto_title))
				.setMessage(getString(R.string.howto_text))
				.setPositiveButton(getString(R.string.cmn_str_ok), null)
				.show();
	}

	// 機種変更の引き継ぎページを開く
	public void setTakeoverProcess() {
		// The UUID from UserDataManager is filled into the url_takeover format string.
		siteJump(this, getString(R.string.url_takeover, UserDataManager.get().getAndroidUUID()));
	}

	public void setGpTimer() {
		// Each call schedules a new GP task at zero delay; WebAuth builds the task, and this
		// method keeps no reference to it.
		m_timer.schedule(webAuth.createGPFuncTask(), 0, 100);
	}

	public void sendGpResult() {
		// Passes WebAuth's current GP result as a number, for example setGpResult(2) when there is
		// no subscription; the GP test waits for exactly that URL.
		m_webView.loadUrl("javascript:setGpResult(" + webAuth.getGPResult() + ")");
	}

	public void checkedGpResult() {
		webAuth.resetGPCheck();
	}

	// プレゼントの通信が終わるまで進める
	public void setPrizeProcess() {
		// Polls ConnectionManager through PrizeManager.connect every 100 ms and cancels itself
		// once no prize request or input dialog is pending. It runs on the Timer thread, so the
		// reply listeners fire on that thread too.
		m_timer.schedule(new TimerTask() {
			public void run() {
				if (PrizeManager.get().connect()) {
					cancel();
				}
			}
		}, 0, 100);
	}
}
