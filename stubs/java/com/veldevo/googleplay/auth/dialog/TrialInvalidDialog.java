// 代替実装: メーカーの Google Play 認証ライブラリの TrialInvalidDialog の代わり。本物は入手できないため、呼ばれるメンバーだけを持つ。
package com.veldevo.googleplay.auth.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.veldevo.googleplay.auth.text.AuthTextManager;

public class TrialInvalidDialog {
	// handler のスレッドで表示。null の Runnable は実行しない
	public void showDialog(final Activity activity, Handler handler, final Runnable onPositive,
			final Runnable onNegative, final Runnable onCancel) {
		handler.post(new Runnable() {
			public void run() {
				AuthTextManager atm = AuthTextManager.get();
				new AlertDialog.Builder(activity)
						.setMessage(atm.getTrialInvalidDialogMessage())
						.setPositiveButton(atm.getTrialInvalidDialogPositiveButton(), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (onPositive != null) onPositive.run();
							}
						})
						.setNegativeButton(atm.getTrialInvalidDialogNegativeButton(), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (onNegative != null) onNegative.run();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								if (onCancel != null) onCancel.run();
							}
						})
						.show();
			}
		});
	}
}
