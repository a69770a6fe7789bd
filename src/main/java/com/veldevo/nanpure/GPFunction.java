/*
 * A two-step state machine polled from a timer. The first GPMain call shows WebAuth's connect
 * dialog. Later calls keep returning the stored result until that dialog exists, and then record
 * whether the subscription item is owned. StartGP sets the step and result, so a check can be run
 * again.
 */
package com.veldevo.nanpure;

/**
 * Google Play の契約チェック。StartGP で始め、GPMain をタイマーから呼んで進める。
 */
public class GPFunction {
	private static final int STEP_SHOW_DIALOG	= 0;	// 接続ダイアログ表示
	private static final int STEP_CHECK			= 1;	// 契約チェック

	private final WebAuth m_webAuth;
	private int m_nStep = STEP_SHOW_DIALOG;
	private int m_nResult = 0;

	public GPFunction(NanpureMain activity, WebAuth webAuth) {
		m_webAuth = webAuth;
	}

	public void StartGP(int step, int result) {
		m_nStep = step;
		m_nResult = result;
	}

	/**
	 * @return 0:チェック中 1:契約済み 2:未契約
	 */
	public int GPMain() {
		switch (m_nStep) {
		case STEP_SHOW_DIALOG:
			m_webAuth.showConnectDialog();
			m_nStep = STEP_CHECK;
			break;
		case STEP_CHECK:
			// 接続ダイアログが出てから確認する（先に閉じると後から出たダイアログが残るため）
			if (m_webAuth.getConnectDialog() != null) {
				// The result is 1 when an owned receipt exists and 2 when none does; until the
				// dialog appears, m_nResult keeps the value StartGP gave it, such as 0 while
				// checking.
				m_nResult = NewUserAuthManager.get().isSubscriptionItemPurchased() ? 1 : 2;
			}
			break;
		}
		return m_nResult;
	}
}
