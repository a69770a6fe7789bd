/*
 * Checks that choices in the membership select dialog reach an OnAuthDialogListener, and that the
 * member, free-play and regist actions each run the login again up to /prize_info. It also checks
 * where the profile action leads for a free member, a paid member with a subscription receipt and
 * a paid member without one. The listener appends each callback to calls, so the order of
 * callbacks can be compared as one string.
 */
package com.veldevo.nanpure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.googleplay.billing.GoogleBilling;
import com.veldevo.googleplay.billing.data.BillingReceipt;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 会員登録ダイアログ、課金、プロフィール（アバター）への導線。
 */
public class RegistrationTest extends AppTestBase {
	final List<String> calls = new ArrayList<String>();
	final OnAuthDialogListener listener = new OnAuthDialogListener() {
		public void onDialogCancel() {
			calls.add("cancel");
		}

		public void onDialogRegist() {
			calls.add("regist");
		}
	};

	// このタイトルのダイアログが最新になるまで待つ
	AlertDialog waitTitle(int title) {
		loopUntil(() -> latestAlert() != null && app.getString(title).equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
		return latestAlert();
	}

	// 選択肢を選び、出た案内ダイアログの OK を押す
	void choose(int item, int infoMessage) {
		// Picks an entry of the select dialog by index, then confirms the info dialog that the
		// choice brings up.
		shadowOf(waitTitle(R.string.auth_select_dialog_title)).clickOnItem(item);
		waitAlert(app.getString(infoMessage)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	// ログインがもう一度最後まで動くのを待つ
	void expectLoginRerun(Runnable action) {
		// Waits for the current login to end before clearing, so its leftover requests cannot
		// satisfy the wait for /prize_info afterwards.
		loopUntil(() -> app.webAuth.IsFinished());
		server.received.clear();
		action.run();
		loopUntil(() -> server.received.containsKey("/prize_info") && app.webAuth.IsFinished());
	}

	@Test
	public void billingDialogChoicesReachTheirListeners() {
		startAndLogin();
		// Asking twice still leaves a single select dialog on screen; with true it offers six
		// entries.
		app.webAuth.showBillingAuthDialog(listener, true);
		app.webAuth.showBillingAuthDialog(listener, true);
		assertEquals(6, shadowOf(waitTitle(R.string.auth_select_dialog_title)).getItems().length);
		assertEquals(1, countShown(app.getString(R.string.auth_select_dialog_title)));

		// Google Play: 購入は失敗し（未課金）、キャンセル扱いになる
		choose(4, R.string.billing_info_googlewallet);
		assertEquals("[cancel]", calls.toString());
		assertEquals(1, NewUserAuthManager.get().getGoogleBillingFinished());
		assertFalse(NewUserAuthManager.get().isSubscriptionItemPurchased());

		// キャリア決済: 登録ページを開く
		app.webAuth.showBillingAuthDialog(listener, true);
		// Entry 2 opens the portal registration page with the UUID and reg=true, and counts as a
		// second cancel.
		choose(2, R.string.billing_info_au);
		assertEquals("https://portal.example/android/?uid=" + UUID_BY_TAKEOVER + "&reg=true",
				shadowOf(app).getNextStartedActivity().getDataString());

		// お試し: 登録扱いで接続ダイアログを出す
		app.webAuth.showBillingAuthDialog(listener, true);
		// Entry 5, the trial, calls onDialogRegist and leaves a connect dialog in place.
		choose(5, R.string.trial_info_dialog_message);
		assertEquals("[cancel, cancel, regist]", calls.toString());
		assertNotNull(app.webAuth.getConnectDialog());
	}

	@Test
	public void memberFreePlayAndRegistAfterReturnRerunLogin() {
		startAndLogin();
		// Member and free-play each rerun the whole login; free play leaves the user a free
		// member.
		expectLoginRerun(() -> app.webAuth.callAuthUserManagerDoMember());
		expectLoginRerun(() -> app.webAuth.callAuthUserManagerDoFreePlay());
		assertTrue(WebAuth.isFreeMember());
		// 裏から戻った後の登録要求はダイアログを出さずにログインし直す
		controller.pause().stop();
		controller.restart().start().resume();
		expectLoginRerun(() -> app.webAuth.callAuthUserManagerDoRegist());
		assertEquals(0, countShown(app.getString(R.string.auth_select_dialog_title)));
	}

	@Test
	public void freeMemberProfileLeadsToBillingDialog() {
		startAndLogin();
		// A free member's profile action first shows the trial notice, then the select dialog with
		// five entries.
		app.webAuth.toProfileAction();
		waitAlert(app.getString(R.string.trial_invalid_dialog_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(5, shadowOf(waitTitle(R.string.auth_select_dialog_title)).getItems().length);
	}

	@Test
	public void paidMemberWithSubscriptionSeesAvatarDialog() {
		// An owned subscription receipt makes login send its signed data to /receipt_user and
		// /auth. Auth status 1 makes the user a paid member, and the profile action then shows the
		// avatar notice.
		GoogleBilling.get().setOwnedReceipt(new BillingReceipt(NewUserAuthConfig.SubscriptionItemName, "order", "signed", "sig"));
		server.authStatus = 1;
		startAndLogin();
		assertEquals("signed", server.received.get("/receipt_user").get("receipt"));
		assertEquals("signed", server.received.get("/auth").get("receipt"));
		assertFalse(WebAuth.isFreeMember());
		app.webAuth.toProfileAction();
		waitAlert(app.getString(R.string.avatar_invalid_dialog_message));
	}

	@Test
	public void paidMemberWithoutSubscriptionOpensAvatarEdit() {
		server.authStatus = 1;
		startAndLogin();
		// Without a receipt, /receipt_user is never called. The login bonus toast is awaited
		// before the profile action, which opens avatar editing with app_id 11 and the SDK's UID.
		assertFalse(server.received.containsKey("/receipt_user"));
		loopUntil(() -> "ログインボーナス獲得！".equals(ShadowToast.getTextOfLatestToast()));
		app.webAuth.toProfileAction();
		assertEquals("http://portal.example/android/avatar_edit/?app_id=11&uid=" + BsTableGamesAuth3.get().getUID(),
				shadowOf(app).getNextStartedActivity().getDataString());
	}
}
