/*
 * Tests the page-driven Google Play check through the "Android" bridge. It also tests the ranking
 * and new-problem data sent at login from a saved problem file, and WebAuth's check of a ranking
 * reply.
 */
package com.veldevo.nanpure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * ページからの Google Play 契約チェックと、ランキングの送受信。
 */
public class GpAndRankingTest extends AppTestBase {

	@Test
	public void gpCheckGivesNotContractedToThePage() {
		startAndLogin();
		JavaScriptInterface js = (JavaScriptInterface) shadowOf(webView()).getJavascriptInterface("Android");
		js.checkGPCount();
		// With the owned receipt cleared in setup, the check ends with result 2.
		loopUntil(() -> "javascript:setGpResult(2)".equals(lastUrl()));
		assertTrue(app.webAuth.isGPChecked());
		assertNull(app.webAuth.getConnectDialog());
		js.checkedGPResult();
		assertFalse(app.webAuth.isGPChecked());
	}

	@Test
	public void rankingIsSentFromTheProblemFileAndItsReplyChecked() {
		SaveProblemInfo problems = new SaveProblemInfo();
		problems.Init();
		// Only pack 1001 is cleared, so get_clear, get_time and get_answer list just its values
		// with a trailing comma, while get_data lists both packs.
		problems.SetData(0, 1001, 1, 0, 0, SaveProblemInfo.STATUS_CLEAR, 120, 3, 1, 1);
		problems.AddPackNum();
		problems.SetData(1, 1002, 2, 0, 0, SaveProblemInfo.STATUS_BUY, 9999, 0, 0, 0);
		problems.AddPackNum();
		problems.FileSave(RuntimeEnvironment.getApplication());
		startAndLogin();

		Map<String, String> rank = server.received.get("/rank");
		assertEquals("1001,1002,", rank.get("get_data"));
		assertEquals("1001,", rank.get("get_clear"));
		assertEquals("120,", rank.get("get_time"));
		assertEquals("3,", rank.get("get_answer"));
		assertEquals("1001,1002,", server.received.get("/new_problem").get("get_data"));
		assertEquals(1, OptionSetting.m_nSetting[45]);	// サーバーに未所持のパックがある

		// Builds a reply with a "1" status, five header fields and three identical five-field
		// records; the next checks show that dropping the last field, or changing the status to
		// "0", is rejected.
		String full = "1,\n3,\n10,\n2,\n1,\n5" + ",\n1,\n2,\n3,\n50.00,\n4".repeat(3);
		assertTrue(app.webAuth.checkRecvRankData(full));
		assertFalse(app.webAuth.checkRecvRankData(full.substring(0, full.lastIndexOf(",\n"))));
		assertFalse(app.webAuth.checkRecvRankData("0" + full.substring(1)));
	}
}
