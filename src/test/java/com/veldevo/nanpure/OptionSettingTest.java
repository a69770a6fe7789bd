/*
 * Tests the option dialog and the settings file save.dat. The file is read back directly as
 * big-endian ints at byte offsets, to check that each change lands both in
 * OptionSetting.m_nSetting and on disk. Slot 6 is stored at offset 4, slot 5 at 12, slot 62 at
 * 349, slot 26 at 160 and slot 53 at 188. Closing the dialog by OK, by back key or by restoring
 * defaults sends javascript:setOptionData to the page, and in every case checked its argument
 * equals slot 62. A round trip, a file with a different version and a missing file are also
 * covered.
 */
package com.veldevo.nanpure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veldevo.BsSDK.BsTableGamesAuth3;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * オプションダイアログと設定ファイル save.dat。
 */
public class OptionSettingTest extends AppTestBase {

	// save.dat の addr にある int（ビッグエンディアン）
	int saved(int addr) throws Exception {
		// ByteBuffer reads big-endian by default, and addr is a byte offset rather than a slot
		// index; for example, saved(4) reads slot 6.
		return ByteBuffer.wrap(Files.readAllBytes(app.getFileStreamPath("save.dat").toPath())).getInt(addr);
	}

	/**
	 * The idle step lets the dialog appear before latestAlert picks it up.
	 */
	AlertDialog openDialog() {
		app.showOptionDialog(OptionSetting.DIALOG_TITLE);
		idle(0);
		return latestAlert();
	}

	ToggleButton toggle(AlertDialog d, int id) {
		return (ToggleButton) d.findViewById(id);
	}

	/**
	 * Only ACTION_DOWN is sent, so the dialog must react on key down.
	 */
	void key(AlertDialog d, int keyCode) {
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void dialogTogglesSaveAndButtonsApply() throws Exception {
		startAndLogin();
		AlertDialog d = openDialog();
		// The user id comes from the SDK auth singleton; it must be non-empty and shown in the
		// dialog's label.
		String userId = BsTableGamesAuth3.get().getUserID();
		assertFalse(userId.isEmpty());
		assertEquals(userId, ((TextView) d.findViewById(R.id.label_userid_core)).getText().toString());

		// トグルは m_nSetting を切り替えてすぐ保存する
		toggle(d, R.id.soundflag_button).performClick();
		// All three toggles start at 1, so one click turns each to 0 in memory and in the file.
		assertEquals(0, OptionSetting.m_nSetting[6]);
		assertEquals(0, saved(4));
		toggle(d, R.id.vibration_button).performClick();
		assertEquals(0, OptionSetting.m_nSetting[5]);
		assertEquals(0, saved(12));
		toggle(d, R.id.guid_bar_button).performClick();
		assertEquals(0, OptionSetting.m_nSetting[62]);
		assertEquals(0, saved(349));

		// OK でページへ渡す
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// OK closes the dialog and passes 0, the current value of slot 62.
		idle(0);
		assertFalse(d.isShowing());
		assertEquals("javascript:setOptionData(0)", lastUrl());

		// 初期設定で音・振動・ガイドが ON に戻る
		d = openDialog();
		assertFalse(toggle(d, R.id.guid_bar_button).isChecked());
		// Restoring defaults sets sound, vibration and the guide bar back to 1, saves the file and
		// sends setOptionData(1).
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals(1, OptionSetting.m_nSetting[6]);
		assertEquals(1, OptionSetting.m_nSetting[5]);
		assertEquals(1, OptionSetting.m_nSetting[62]);
		assertEquals(1, saved(12));
		assertEquals(1, saved(349));
		assertEquals("javascript:setOptionData(1)", lastUrl());

		// 音量キーは 1 段ずつ動き、最大と 0 で止まる
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Each loop presses the key max + 1 times, one more than the range needs, so the last
		// press tests the bound; with a max of 15, sixteen presses leave the volume at 15.
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		d = openDialog();
		SeekBar bar = (SeekBar) d.findViewById(R.id.volume_seek_bar);
		for (int i = 0; i <= max; i++) {
			key(d, KeyEvent.KEYCODE_VOLUME_UP);
		}
		assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(max, bar.getProgress());
		// One press moves the volume by exactly one step.
		key(d, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(max - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		for (int i = 0; i <= max; i++) {
			key(d, KeyEvent.KEYCODE_VOLUME_DOWN);
		}
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0, bar.getProgress());

		// 戻るキーも閉じてページへ渡す
		toggle(d, R.id.guid_bar_button).performClick();
		key(d, KeyEvent.KEYCODE_BACK);
		idle(0);
		assertFalse(d.isShowing());
		assertEquals("javascript:setOptionData(0)", lastUrl());
	}

	// 既定値が m_nSetting とファイルの両方にあること {スロット, ファイル位置, 値}
	void assertDefaults() throws Exception {
		// Each row is {slot, file offset, value}. The int at offset 0 must be 1, the version that
		// load accepts.
		int[][] want = { { 6, 4, 1 }, { 5, 12, 1 }, { 26, 160, OptionSetting.BG_ACTION_ID_RAND }, { 53, 188, -1 }, { 62, 349, 1 } };
		assertEquals(1, saved(0));
		for (int[] w : want) {
			assertEquals(w[2], OptionSetting.m_nSetting[w[0]]);
			assertEquals(w[2], saved(w[1]));
		}
	}

	@Test
	public void settingsFileRoundTripAndBrokenFiles() throws Exception {
		startAndLogin();
		// The slots get distinct values 10 to 15, so a value written to the wrong offset would
		// show.
		int[] slots = { 6, 5, 26, 53, 61, 62 };
		for (int i = 0; i < slots.length; i++) {
			OptionSetting.m_nSetting[slots[i]] = 10 + i;
		}
		// The GCM dialog flag is saved in the same file, so it must come back true after load.
		WebAuth.m_bGCMSettingDialog = true;
		OptionSetting.save();
		// Memory is cleared before load, so the values checked afterwards can only come from the
		// file.
		Arrays.fill(OptionSetting.m_nSetting, 0);
		WebAuth.m_bGCMSettingDialog = false;
		OptionSetting.load();
		for (int i = 0; i < slots.length; i++) {
			assertEquals(10 + i, OptionSetting.m_nSetting[slots[i]]);
		}
		assertTrue(WebAuth.m_bGCMSettingDialog);

		// 保存した m_nSetting[53]==0 は -1（続きなし）で戻る
		OptionSetting.m_nSetting[53] = 0;
		OptionSetting.save();
		OptionSetting.load();
		assertEquals(-1, OptionSetting.m_nSetting[53]);

		// 版の違うファイルは既定値で書き直す
		File f = app.getFileStreamPath("save.dat");
		byte[] b = Files.readAllBytes(f.toPath());
		// Byte 3 is the low byte of the big-endian int at offset 0, so this turns version 1 into 2
		// and load rewrites the file with defaults.
		b[3] = 2;
		Files.write(f.toPath(), b);
		OptionSetting.load();
		assertDefaults();

		// ファイルがなければ既定値で作る
		assertTrue(f.delete());
		Arrays.fill(OptionSetting.m_nSetting, 0);
		OptionSetting.load();
		assertDefaults();
		assertEquals(1024, f.length());
	}
}
