/*
 * A singleton that talks to the prize server and shows the prize dialogs. setUserParam sends the
 * prize-info query through the shared ConnectionManager. Replies are delivered only when connect,
 * or another caller of ConnectionManager.update, runs. m_bPending stays true from each request or
 * input dialog until its reply, failure, timeout or cancel. showPrizeInfo shows the stored message
 * once per initialize; its OK opens the name-and-mail input and starts NanpureMain's polling task,
 * which ends when connect returns true.
 */
package com.veldevo.nanpure;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.nio.charset.StandardCharsets;

/**
 * プレゼント情報の確認と、プレゼント応募（名前とメールアドレスの登録）。
 */
public class PrizeManager {
	public enum Platform { GooglePlay }

	/**
	 * These IDs come back as commandType, so the shared listener can tell which request finished.
	 */
	private static final int CONNECT_PRIZE_INFO		= 1;	// プレゼント情報
	private static final int CONNECT_PRIZE_REGIST	= 2;	// 名前とメールアドレスの登録

	private static final PrizeManager m_instance = new PrizeManager();

	private NanpureMain m_app;
	private Handler m_Handler;
	private volatile boolean m_bPending = false;		// 通信中・入力中
	private volatile boolean m_bExistPrize = false;
	/**
	 * Reset only by initialize, so the notice appears at most once per activity start.
	 */
	private boolean m_bShownPrize = false;
	/**
	 * Filled from the second part of a successful info reply; it stays empty until one arrives.
	 */
	private String m_strPrizeMessage = "";

	public static PrizeManager get() {
		return m_instance;
	}

	public void initialize(NanpureMain activity) {
		m_app = activity;
		// Created on the thread that calls initialize; NanpureMain calls it from onCreate, so the
		// dialogs are posted to the main thread.
		m_Handler = new Handler();
		m_bExistPrize = false;
		m_bShownPrize = false;
	}

	/**
	 * プレゼント情報の問い合わせを送る。返信 "1,\n<メッセージ>" ならプレゼントあり。
	 */
	public void setUserParam(Platform platform, String imsi, String imei, String uid, boolean flg) {
		// Null IDs are sent as empty values, because encode maps null to an empty string.
		request(m_app.getString(R.string.url_prize_info), "platform=" + platform.name() + "&imsi=" + UserDataManager.encode(imsi)
				+ "&imei=" + UserDataManager.encode(imei) + "&uid=" + UserDataManager.encode(uid), CONNECT_PRIZE_INFO);
	}

	/**
	 * @return 通信中・入力中のものが無ければ true
	 */
	public boolean connect() {
		// Finished replies are delivered on this thread first, so the returned value already
		// reflects any reply that just arrived.
		ConnectionManager.get().update();
		return !m_bPending;
	}

	public boolean isExistPrize() {
		return m_bExistPrize;
	}

	/**
	 * プレゼントのお知らせを一度だけ表示する。OK で応募の入力に進む。
	 */
	public void showPrizeInfo() {
		if (m_bShownPrize) {
			return;
		}
		// The flag is set before posting, so a second call made before the dialog shows still
		// returns early.
		m_bShownPrize = true;
		m_Handler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(m_app)
						.setTitle(m_app.getString(R.string.prize_info_title))
						.setMessage(m_strPrizeMessage)
						.setPositiveButton(m_app.getString(R.string.cmn_str_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								executeInputNameAndMail(0);
								// executeInputNameAndMail sets m_bPending before this polling task
								// starts, so the task cannot see false and stop before the input
								// is finished.
								m_app.setPrizeProcess();
							}
						})
						.show();
			}
		});
	}

	/**
	 * 名前とメールアドレスの入力ダイアログ。OK で登録を送り、返信 "1" で m_nSetting[61] を立てて保存する。
	 * @param mode 0:プレゼント応募 1:メールアドレス変更
	 */
	public void executeInputNameAndMail(final int mode) {
		// Set before the dialog is posted, so a poller started right after this call keeps running
		// until the OK reply or a cancel clears it.
		m_bPending = true;
		m_Handler.post(new Runnable() {
			public void run() {
				final EditText name = new EditText(m_app);
				name.setHint(R.string.prize_name_hint);
				final EditText mail = new EditText(m_app);
				mail.setHint(R.string.prize_mail_hint);
				LinearLayout layout = new LinearLayout(m_app);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.addView(name);
				layout.addView(mail);
				new AlertDialog.Builder(m_app)
						.setTitle(m_app.getString(mode == 1 ? R.string.prize_mailchange_title : R.string.prize_regist_title))
						.setView(layout)
						.setPositiveButton(m_app.getString(R.string.cmn_str_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// OK leaves m_bPending true; request sets it again, and the reply
								// listener clears it.
								request(m_app.getString(R.string.url_prize_regist), "uid=" + UserDataManager.encode(BsTableGamesAuth3.get().getUID())
										+ "&name=" + UserDataManager.encode(name.getText().toString()) + "&mail=" + UserDataManager.encode(mail.getText().toString())
										+ "&mode=" + mode, CONNECT_PRIZE_REGIST);
							}
						})
						.setNegativeButton(m_app.getString(R.string.cmn_str_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								m_bPending = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								m_bPending = false;
							}
						})
						.show();
			}
		});
	}

	private void request(String url, String para, int connectionID) {
		m_bPending = true;
		ConnectionManager.get().execute(url, para, connectionID, HttpConnection.ConnectionProtocol.POST,
				new OnConnectionFinishedListener() {
			@Override
			public void onSucceeded(int commandType, byte[] response) {
				// Splits at most once on ",\n". For example, "1,\nWin a prize" gives ["1", "Win a
				// prize"], so the message itself may contain ",\n". A reply of "1" alone gives one
				// element and an empty message.
				String[] strLine = new String(response, StandardCharsets.UTF_8).trim().split(",\n", 2);
				if (strLine[0].equals("1")) {
					if (commandType == CONNECT_PRIZE_INFO) {
						m_strPrizeMessage = strLine.length > 1 ? strLine[1] : "";
						m_bExistPrize = true;
					} else {
						OptionSetting.m_nSetting[61] = 1;
						OptionSetting.save();
					}
				}
				// Cleared even when the first field is not "1", so a refused reply ends polling
				// just as a success does.
				m_bPending = false;
			}

			@Override
			public void onFailed(int commandType) {
				m_bPending = false;
			}

			@Override
			public void onTimeOut(int commandType) {
				m_bPending = false;
			}
		});
	}
}
