// 代替実装: メーカー SDK の BsDialog の代わり。本物は入手できないため、呼ばれるメンバーだけを持つ。
package com.veldevo.BsSDK;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class BsDialog {
	private final Context m_Context;
	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private String m_strTitle;		// 次の表示で使う見出し（未設定は null）
	private String m_strMessage;
	private String m_strYes;
	private String m_strNo;
	private volatile int m_nButtonIndex = 0;		// -1:はい, -2:いいえ, 0:未選択
	private volatile boolean m_bCanceled = false;
	private volatile boolean m_bCancelable = true;

	public BsDialog(Context ctx) {
		m_Context = ctx;
	}

	// 1:タイトル, 2:メッセージ, 8:はい, 32:いいえ
	public void setItemCaption(int item, String text) {
		switch (item) {
		case 1: m_strTitle = text; break;
		case 2: m_strMessage = text; break;
		case 8: m_strYes = text; break;
		case 32: m_strNo = text; break;
		}
	}

	// 状態と見出しは呼び出し側スレッドで確定し、生成と表示はメインスレッドで行う
	public void doShowDialog(int type) {
		m_nButtonIndex = 0;
		m_bCanceled = false;
		final String strTitle = m_strTitle, strMessage = m_strMessage, strYes = m_strYes, strNo = m_strNo;
		final boolean bCancelable = m_bCancelable;
		m_strTitle = m_strMessage = m_strYes = m_strNo = null;
		m_Handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
				if (strTitle != null) builder.setTitle(strTitle);
				if (strMessage != null) builder.setMessage(strMessage);
				if (strYes != null) {
					builder.setPositiveButton(strYes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							m_nButtonIndex = -1;
						}
					});
				}
				if (strNo != null) {
					builder.setNegativeButton(strNo, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							m_nButtonIndex = -2;
						}
					});
				}
				builder.setCancelable(bCancelable);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						m_bCanceled = true;
					}
				});
				builder.create().show();
			}
		});
	}

	public int getStdButtonIndex() {
		return m_nButtonIndex;
	}

	public boolean IsCanceled() {
		return m_bCanceled;
	}

	public void setCancelable(boolean cancelable) {
		m_bCancelable = cancelable;
	}

	// 代替実装はカスタムビューを出さないので常に 0
	public int getCustomViewID() {
		return 0;
	}
}
