/*
 * Bridge whose public methods JavaScript in a WebView calls to play asset audio, vibrate, and
 * drive native UI on NanpureMain. Background music uses one looping MediaPlayer, and its file name
 * is remembered so restartBgmPlayer can resume it. Sound effects rotate through three MediaPlayer
 * slots, so up to three can overlap. Both kinds are stopped right after starting when
 * OptionSetting.m_nSetting[6] is 0, and most UI methods post a Runnable to m_Handler instead of
 * calling NanpureMain directly.
 */
package com.veldevo.nanpure;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class JavaScriptInterface {

	Context context;
	/**
	 * Handler() binds to the Looper of the thread running the constructor, so posted work runs on
	 * that thread; a thread without a Looper makes it throw.
	 */
	Handler m_Handler;

	/**
	 * Static, so each new instance replaces the activity that every instance sees.
	 */
	private static NanpureMain m_app;

	/**
	 * Empty means no BGM has been requested yet; stopBgmPlayer leaves it set.
	 */
	private String bgmName		=	"";
	private MediaPlayer bgmSound;
	private MediaPlayer seSound[] = {null, null, null};	//同時に鳴らす音数
	/**
	 * Starts at -1 so the first pre-increment in startSePlayer selects slot 0.
	 */
	private int seIndex			=	-1;

	public JavaScriptInterface(NanpureMain activity) {
		m_app = activity;
		this.context = activity;
		this.m_Handler = new Handler();
	}

	@JavascriptInterface
	public void startBgmPlayer(final String fileName) {
		//音楽の再生. //Loop
		if (bgmSound != null) {
			stopBgmPlayer();	//先に音楽を停めないといけない
		}

		bgmSound = new MediaPlayer();
		try {
			AssetFileDescriptor afd = context.getAssets().openFd(fileName);
			try {
				bgmSound.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
			bgmSound.prepare();
			bgmSound.setLooping(true);
			bgmSound.start();
		} catch (Exception e) {
			// A failure while opening, preparing or starting only shows a toast. bgmName is still
			// set below, so a later restartBgmPlayer retries the same file.
			Toast.makeText(context, "BGM Error: " + fileName , Toast.LENGTH_LONG).show();
		}

		// Playback stops at once when OptionSetting.m_nSetting[6] is 0 or the app is in the background.
		// bgmName is still kept so restartBgmPlayer() can resume it later.
		if (OptionSetting.m_nSetting[6] == 0 || m_app.isBackGround) {
			stopBgmPlayer();
		}

		bgmName = fileName;
	}

	@JavascriptInterface
	public void stopBgmPlayer() {
		// Stop, reset and release free the native player, and nulling the field tells later start
		// and stop calls that nothing is loaded.
		if (bgmSound != null) {
			bgmSound.stop();
			bgmSound.reset();
			bgmSound.release();
			bgmSound = null;
		}
	}

	/**
	 * Not annotated, so only Java code can call it; it does nothing until some BGM has been
	 * requested.
	 */
	public void restartBgmPlayer() {
		if (bgmName.length() != 0) {
			startBgmPlayer(bgmName);
		}
	}

	@JavascriptInterface
	public void startSePlayer(final String fileName) {
		// With three slots, successive calls use slots 0, 1, 2, 0, ...; the fourth sound stops and
		// replaces the first if that player still exists.
		seIndex = (++seIndex) % seSound.length;
		if (seSound[seIndex] != null) {
			//先にそのインスタンスを停止する
			stopSePlayer(seIndex);
		}

		seSound[seIndex] = new MediaPlayer();

		try {
			AssetFileDescriptor afd = context.getAssets().openFd(fileName);
			try {
				seSound[seIndex].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
			seSound[seIndex].prepare();
			seSound[seIndex].start();
		} catch(Exception e) {
			Toast.makeText(context, "SE Error", Toast.LENGTH_LONG).show();
		}

		// With m_nSetting[6] equal to 0, each effect is released right after it starts, so sound
		// effects are effectively muted.
		if (OptionSetting.m_nSetting[6] == 0) {
			stopSePlayer(seIndex);
		}
	}

	@JavascriptInterface
	public void stopSePlayer(int index) {

		//nullの場所の めそっどを呼び出さない
		if (index == -1) {
			for (int i = 0; i < seSound.length; i++) {
				stopSePlayer(i);
			}
			return;
		}

		if (seSound[index] != null) {
			// stop is only called while the player is playing; release by itself frees a player
			// that has already finished.
			if (seSound[index].isPlaying()) {
				seSound[index].stop();
			}
			seSound[index].release();
			seSound[index] = null;
		}
	}

	@JavascriptInterface
	public void startVibration() {
		m_app.startVibrate();
	}

	@JavascriptInterface
	public void showTitleButton() {
		// Posting moves the call onto m_Handler's thread, so the JavaScript caller returns before
		// the button changes; the methods below follow the same pattern.
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				m_app.showTitleButton();
			}
		});
	}

	@JavascriptInterface
	public void hideTitleButton() {
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				m_app.hideTitleButton();
			}
		});
	}

	@JavascriptInterface
	public void hideTwitterButton() {
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				m_app.hideTwitterButton();
			}
		});
	}

	@JavascriptInterface
	public void showTweetButton() {
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				m_app.showTweetButton();
			}
		});
	}

	@JavascriptInterface
	public void showMissImageDialogTimerSet() {
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				m_app.showMissImageDialog();
			}
		});
	}

	@JavascriptInterface
	public void hideMissImageDialogTimerSet() {
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				m_app.hideMissImageDialog();
			}
		});
	}

	@JavascriptInterface
	public void showOptionDialog(int dialogType) {
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				// The Runnable captures dialogType, which works because the parameter is never
				// reassigned.
				m_app.showOptionDialog(dialogType);
			}
		});
	}

	@JavascriptInterface
	public void backEventReturn() {
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				m_app.taskExit();
			}
		});
	}

	@JavascriptInterface
	public void checkGPCount() {
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				m_app.setGpTimer();
			}
		});
	}

	@JavascriptInterface
	public void checkedGPResult() {
		// Unlike the UI calls above, this runs directly on the thread that invoked it, not through
		// m_Handler.
		m_app.checkedGpResult();
	}

	@JavascriptInterface
	public void showToast(String posx, String posy) {
		// Only writes the coordinates to the log under the tag TouchPos; no toast is shown.
		Log.w("TouchPos", "x:" + posx + "  y:" + posy);
	}
}
