// 代替実装: メーカーの Google Play 認証ライブラリの AvatarInvalidDialog の代わり。本物は入手できないため、呼ばれるメンバーだけを持つ。
package com.veldevo.googleplay.auth.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.veldevo.googleplay.auth.text.AuthTextManager;

public class AvatarInvalidDialog {
	// handler のスレッドで表示し、ボタンで onOk を実行
	public void showDialog(final Activity activity, Handler handler, final Runnable onOk) {
		handler.post(new Runnable() {
			public void run() {
				AuthTextManager atm = AuthTextManager.get();
				new AlertDialog.Builder(activity)
						.setMessage(atm.getAvatarInvalidDialogMessage())
						.setPositiveButton(atm.getAvatarInvalidDialogButton(), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (onOk != null) onOk.run();
							}
						})
						.show();
			}
		});
	}
}
