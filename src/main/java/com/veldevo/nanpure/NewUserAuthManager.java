/*
 * A process-wide singleton that builds the registration dialogs and runs the subscription
 * purchase. initialize must come first: it stores the activity and handler the dialogs use, hands
 * any owned subscription receipt to the auth SDK, and then marks the start check as done.
 * showAuthDialog posts the choice list to the handler. A choice either goes straight to the
 * listener or passes through an info dialog whose OK runs the next step, while cancelling a dialog
 * sends onCANCEL to the listener of the dialog on screen. Purchases update
 * m_nGoogleBillingFinished, which other code can poll.
 */
package com.veldevo.nanpure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.googleplay.auth.text.AuthTextManager;
import com.veldevo.googleplay.billing.GoogleBilling;
import com.veldevo.googleplay.billing.data.BillingReceipt;

import java.util.Arrays;

/**
 * 会員登録ダイアログと Google Play 課金（定期購入）の窓口。
 */
public class NewUserAuthManager {
	private static final NewUserAuthManager m_instance = new NewUserAuthManager();

	private Activity m_activity;
	private Handler m_Handler;
	private String m_strBillingNotesUrl;
	private OnAuthSelectDialogListener m_authListener;		// doMember・doFreePlay の通知先
	private OnAuthSelectDialogListener m_selectListener;	// 表示中の登録ダイアログの通知先
	private AlertDialog m_registDialog;						// 登録方法選択ダイアログ
	private AlertDialog m_registInfoDialog;					// 料金案内・お試し案内ダイアログ
	/**
	 * Volatile, so a read from any thread sees the latest write.
	 */
	private volatile boolean m_bStartReceiptCheckFinished = false;
	/**
	 * Starts at 0, meaning no purchase has begun yet.
	 */
	private volatile int m_nGoogleBillingFinished = 0;		// 2:購入処理中 1:購入処理終了

	public static NewUserAuthManager get() {
		return m_instance;
	}

	/**
	 * 文言を設定し、購入済みの定期購入があればそのレシートを認証SDKに渡す。
	 */
	public void initialize(Activity activity, Handler handler, String billingNotesUrl) {
		m_activity = activity;
		m_Handler = handler;
		m_strBillingNotesUrl = billingNotesUrl;
		NewUserAuthConfig.initialize(activity);
		BillingReceipt receipt = GoogleBilling.get().getOwnedReceipt(NewUserAuthConfig.SubscriptionItemName);
		// An owned receipt's signed data goes to the SDK; with no owned receipt, null is passed
		// instead.
		BsTableGamesAuth3.get().setReceipt(receipt != null ? receipt.getSignedData() : null);
		// Set only after the receipt lookup and hand-off, so any reader that sees true knows the
		// SDK already holds the receipt state.
		m_bStartReceiptCheckFinished = true;
	}

	public void setLogEnable(boolean flg) {
		BsLog.setEnable(flg);
	}

	public void setAuthListener(OnAuthSelectDialogListener listener) {
		m_authListener = listener;
	}

	public boolean isStartReceiptCheckFinished() {
		return m_bStartReceiptCheckFinished;
	}

	public int getGoogleBillingFinished() {
		return m_nGoogleBillingFinished;
	}

	public void setGoogleBillingFinished(int state) {
		m_nGoogleBillingFinished = state;
	}

	public boolean isSubscriptionItemPurchased() {
		// Queries ownership afresh on every call instead of caching the result.
		return GoogleBilling.get().getOwnedReceipt(NewUserAuthConfig.SubscriptionItemName) != null;
	}

	public void doMember() {
		// setAuthListener must have been called before this.
		m_authListener.onMEMBER();
	}

	public void doFreePlay() {
		// The free-member flag is set before the listener is notified, so the listener already
		// sees it set.
		WebAuth.setFreeMember(true);
		m_authListener.onFREEPLAY();
	}

	/**
	 * 登録方法選択ダイアログを表示する。選ばれた方法は listener に、購入結果は billingListener に届く。
	 */
	public void showAuthDialog(final OnAuthSelectDialogListener listener,
			final OnGoogleBillingCompletedListener billingListener, final boolean showFreePlay) {
		// Stored at once, before the dialog exists, so that closeRegistDialog and
		// closeRegistInfoDialog notify this listener.
		m_selectListener = listener;
		// The dialog is built on the handler's thread, and showAuthDialog returns before it
		// exists.
		m_Handler.post(new Runnable() {
			public void run() {
				final AuthTextManager atm = AuthTextManager.get();
				String[] items = {
						atm.getAuthSelectDialogMemberAu(), atm.getAuthSelectDialogMemberDocomo(),
						atm.getAuthSelectDialogCarrierAu(), atm.getAuthSelectDialogCarrierDocomo(),
						atm.getAuthSelectDialogGooglewallet(), atm.getAuthSelectDialogPlayTrial() };
				TextView message = new TextView(m_activity);
				message.setText(atm.getAuthSelectDialogMessage());
				m_registDialog = new AlertDialog.Builder(m_activity)
						.setTitle(atm.getAuthSelectDialogTitle())
						.setView(message)
						.setItems(Arrays.copyOf(items, showFreePlay ? 6 : 5), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Cleared before dispatch because a list-item click dismisses the
								// dialog itself; with the field null, a later closeRegistDialog
								// sends no second onCANCEL.
								m_registDialog = null;
								switch (which) {
								// Both member entries behave the same.
								case 0:		// 会員の方
								case 1:
									listener.onMEMBER();
									break;
								case 2:		// キャリア決済
								case 3:
									// Index 2 shows the first billing info text and index 3 the
									// second; OK on either one leads to onCARRIER_REG.
									showRegistInfoDialog(which == 2 ? atm.getBillingInfoAu() : atm.getBillingInfoDocomo(), new Runnable() {
										public void run() {
											listener.onCARRIER_REG();
										}
									});
									break;
								case 4:		// Google Play
									// The purchase starts only after the user presses OK in the
									// info dialog.
									showRegistInfoDialog(atm.getBillingInfoGooglewallet(), new Runnable() {
										public void run() {
											purchase(listener, billingListener);
										}
									});
									break;
								case 5:		// お試し
									showInfoDialog(null, atm.getTrialInfoDialogMessage(), atm.getTrialInfoDialogButton(), new Runnable() {
										public void run() {
											listener.onFREEPLAY();
										}
									});
									break;
								}
							}
						})
						.setNegativeButton(m_activity.getString(R.string.cmn_str_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The Cancel button and a back-key cancel both come here with
								// true, so the choice listener gets onCANCEL exactly once.
								closeRegistDialog(true);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								closeRegistDialog(true);
							}
						})
						.create();
				m_registDialog.show();
			}
		});
	}

	// 料金案内ダイアログ。注意事項ボタンは閉じずに案内ページを開く
	private void showRegistInfoDialog(String message, Runnable onOk) {
		// showInfoDialog assigns m_registInfoDialog synchronously, and the next line needs that
		// field to fetch the neutral button.
		showInfoDialog(AuthTextManager.get().getBillingInfoTitle(), message, m_activity.getString(R.string.cmn_str_ok), onOk);
		// The builder defines no neutral button, so its hidden slot is made visible and given a
		// click listener. A listener set directly on the Button replaces the dialog's own handler,
		// so this button does not dismiss the dialog the way builder buttons do.
		Button notes = m_registInfoDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		notes.setText(R.string.billing_info_notes);
		notes.setVisibility(View.VISIBLE);
		notes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_strBillingNotesUrl)));
			}
		});
	}

	private void showInfoDialog(String title, String message, String button, final Runnable onOk) {
		m_registInfoDialog = new AlertDialog.Builder(m_activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cleared before onOk runs, so a later closeRegistInfoDialog sends no
						// extra onCANCEL.
						m_registInfoDialog = null;
						onOk.run();
					}
				})
				.setNegativeButton(m_activity.getString(R.string.cmn_str_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancels go to m_selectListener, which is the listener from the most
						// recent showAuthDialog call.
						closeRegistInfoDialog(true);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						closeRegistInfoDialog(true);
					}
				})
				.create();
		m_registInfoDialog.show();
	}

	// 定期購入を購入する。失敗したときは選択をキャンセル扱いにする
	private void purchase(final OnAuthSelectDialogListener listener, final OnGoogleBillingCompletedListener billingListener) {
		// Set to 2 before the billing call, so pollers see "in progress" as soon as the purchase
		// begins; both outcomes then set it to 1.
		m_nGoogleBillingFinished = 2;
		GoogleBilling.get().purchase(m_activity, NewUserAuthConfig.SubscriptionItemName, new GoogleBilling.OnPurchaseListener() {
			public void onPurchased(BillingReceipt receipt) {
				m_nGoogleBillingFinished = 1;
				// On success the order is: state 1, receipt to the SDK, billing listener, then
				// onGOOGLEPLAY_REG. The selection listener therefore runs after the SDK already
				// holds the new receipt.
				BsTableGamesAuth3.get().setReceipt(receipt.getSignedData());
				billingListener.onSucceeded(receipt);
				listener.onGOOGLEPLAY_REG();
			}

			public void onFailed() {
				m_nGoogleBillingFinished = 1;
				billingListener.onFailed();
				listener.onCANCEL();
			}
		});
	}

	/**
	 * @param bCancel true なら表示中のダイアログの通知先に onCANCEL を送る
	 */
	public void closeRegistDialog(boolean bCancel) {
		// Does nothing when no dialog is open, so repeated calls send no cancel.
		if (m_registDialog != null) {
			m_registDialog.dismiss();
			m_registDialog = null;
			if (bCancel) {
				m_selectListener.onCANCEL();
			}
		}
	}

	public void closeRegistInfoDialog(boolean bCancel) {
		if (m_registInfoDialog != null) {
			m_registInfoDialog.dismiss();
			m_registInfoDialog = null;
			if (bCancel) {
				m_selectListener.onCANCEL();
			}
		}
	}

	/**
	 * @return 課金の結果として処理したなら true
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return GoogleBilling.get().handleActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy() {
		// Passes false, so tearing down the dialogs on destroy sends no onCANCEL.
		closeRegistDialog(false);
		closeRegistInfoDialog(false);
	}
}
