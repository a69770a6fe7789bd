/*
 * Checks BGM and sound-effect playback started through the bridge. Every MediaPlayer the app
 * creates is recorded in creation order and its Robolectric state inspected. BGM loops and ends on
 * stop. With the sound setting off or the activity paused, each new player ends at once, and
 * restartBgm plays the same source again after resume. Sound effects rotate through three players,
 * and missing assets show a toast.
 */
package com.veldevo.nanpure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.IDLE;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * ページから呼ばれる BGM・効果音の再生。
 */
public class SoundTest extends AppTestBase {
	List<MediaPlayer> m_players = new ArrayList<>();
	JavaScriptInterface m_js;

	@Before
	public void setUpSound() {
		// 作られたプレーヤーを記録し、アセット内の位置で音源を見分ける
		ShadowMediaPlayer.setCreateListener((p, s) -> {
			m_players.add(p);
			// 実機同様、準備前の start() は例外でなくエラー状態にする
			s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		// The data source is named by the asset's offset, so two players of the same file compare
		// equal.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		start();
		m_js = (JavaScriptInterface) shadowOf(webView()).getJavascriptInterface("Android");
	}

	ShadowMediaPlayer player(int i) {
		return shadowOf(m_players.get(i));
	}

	@Test
	public void bgmLoopsAndStopsAndFollowsSoundSettingAndBackground() {
		m_js.startBgmPlayer("sound/bgm.wav");
		MediaPlayer bgm = m_players.get(0);
		assertTrue(bgm.isPlaying() && bgm.isLooping());
		m_js.stopBgmPlayer();
		assertEquals(END, player(0).getState());

		// 音オフでは BGM も効果音も鳴り続けない
		OptionSetting.m_nSetting[6] = 0;
		// With sound off, each call still creates a player, and each one ends released.
		m_js.startBgmPlayer("sound/bgm.wav");
		m_js.startSePlayer("sound/se.wav");
		assertEquals(END, player(1).getState());
		assertEquals(END, player(2).getState());

		// バックグラウンドでは鳴らず、復帰後に同じ BGM をやり直す
		OptionSetting.m_nSetting[6] = 1;
		// While paused, the new BGM player is released. After resume, restartBgm makes two more:
		// the first, at index 4, ends, and the one at index 5 loops the same source as index 0.
		controller.pause();
		m_js.startBgmPlayer("sound/bgm.wav");
		assertEquals(END, player(3).getState());
		controller.resume();
		app.restartBgm();
		assertEquals(6, m_players.size());
		assertEquals(END, player(4).getState());
		MediaPlayer again = m_players.get(5);
		assertTrue(again.isPlaying() && again.isLooping());
		assertEquals(player(0).getDataSource(), player(5).getDataSource());
	}

	@Test
	public void seCyclesThreeSlotsAndMissingFilesShowToast() {
		// Four calls fill three slots; the fourth replaces the first, releasing player 0 while
		// players 1 to 3 keep playing.
		for (int i = 0; i < 4; i++) {
			m_js.startSePlayer("sound/se.wav");
		}
		// 4 回目は 1 つ目の枠を使い回す
		assertEquals(END, player(0).getState());
		for (int i = 1; i < 4; i++) {
			assertEquals(STARTED, player(i).getState());
		}

		// The SE toast omits the file name while the BGM toast includes the path. Neither failed
		// player is ever started.
		m_js.startSePlayer("sound/none.wav");
		assertEquals("SE Error", ShadowToast.getTextOfLatestToast());
		m_js.startBgmPlayer("sound/none.wav");
		assertEquals("BGM Error: sound/none.wav", ShadowToast.getTextOfLatestToast());
		// 読み込めなかったプレーヤーは再生しない（実機ではエラー状態になる）
		assertEquals(IDLE, player(4).getState());
		assertEquals(IDLE, player(5).getState());
	}
}
