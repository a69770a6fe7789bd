/*
 * Tests the prize notice shown at login and the name and mail form sent to /prize_regist. The form
 * is reached either from the notice (mode "0") or from the option dialog's mail-change button
 * (mode "1"). Slot 61 becoming 1 marks a finished registration.
 */
package com.veldevo.nanpure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;

import java.util.Map;

/**
 * プレゼントのお知らせと応募、オプションからのメールアドレス変更。
 */
public class PrizeTest extends AppTestBase {

	// 名前とメールアドレスを入れて OK し、登録の返信を待つ
	Map<String, String> registNameAndMail(int title) {
		// Waits until the newest alert carries the given title. Its view is a LinearLayout with
		// the name field first and the mail field second.
		loopUntil(() -> latestAlert() != null && app.getString(title).equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
		AlertDialog dialog = latestAlert();
		LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText("山田太郎");
		((EditText) fields.getChildAt(1)).setText("taro@example.com");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The form is read only after slot 61 becomes 1, once the registration reply has been
		// handled.
		loopUntil(() -> OptionSetting.m_nSetting[61] == 1);
		Map<String, String> form = server.received.get("/prize_regist");
		assertEquals("山田太郎", form.get("name"));
		assertEquals("taro@example.com", form.get("mail"));
		return form;
	}

	@Test
	public void prizeIsShownOnceAtLoginAndRegistSetsTheFlag() {
		server.prizes.put(UUID_BY_TAKEOVER, "プレゼントが当たりました！");
		startAndLogin();
		waitAlert("プレゼントが当たりました！").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("0", registNameAndMail(R.string.prize_regist_title).get("mode"));

		// ログインし直しても二度は出さない
		server.received.clear();
		// A second member login reaches /prize_info again, yet after finishing and 200 ms more the
		// notice has still been shown only once.
		app.webAuth.callAuthUserManagerDoMember();
		loopUntil(() -> server.received.containsKey("/prize_info") && app.webAuth.IsFinished());
		idle(200);
		assertEquals(1, countShown("プレゼントが当たりました！"));
	}

	@Test
	public void mailChangeFromOptionsSendsNameAndMail() {
		startAndLogin();
		assertNotEquals(1, OptionSetting.m_nSetting[61]);
		app.showOptionDialog(OptionSetting.DIALOG_TITLE);
		latestAlert().findViewById(R.id.mailchange_button).performClick();
		assertEquals("1", registNameAndMail(R.string.prize_mailchange_title).get("mode"));
	}
}
