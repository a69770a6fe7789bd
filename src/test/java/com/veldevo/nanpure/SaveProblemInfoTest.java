/*
 * Round-trips problem pack records through SaveProblemInfo's file in the app's files directory
 * without starting the activity. Each record is nine ints, written with SetData and read back with
 * GetDataIntArray. The pack count is kept apart from the records, so AddPackNum and SubPackNum
 * must accompany SetData and DeleteData. A file that is too short makes FileLoad return false,
 * empty the data and rewrite the file at full size.
 */
package com.veldevo.nanpure;

import static com.veldevo.nanpure.SaveProblemInfo.STATUS_BUY;
import static com.veldevo.nanpure.SaveProblemInfo.STATUS_CLEAR;
import static com.veldevo.nanpure.SaveProblemInfo.STATUS_CLEAR_NOPOINT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * 問題パックの保存ファイル problem_info.dat。
 */
@RunWith(RobolectricTestRunner.class)
public class SaveProblemInfoTest {
	Context m_Context = RuntimeEnvironment.getApplication();

	/**
	 * Init must run before a fresh instance is used.
	 */
	SaveProblemInfo create() {
		SaveProblemInfo info = new SaveProblemInfo();
		info.Init();
		return info;
	}

	@Test
	public void savedPacksLoadBackAndListsHoldClearedOnly() {
		// Columns follow SetData's order. Column 4 is the status, column 5 feeds
		// CreateClearTimeList and column 6 feeds CreatePointFlgList, as the lists checked below
		// show.
		int[][] rows = {
			{ 1001, 1, 20240101, 300, STATUS_CLEAR, 120, 1, 3, 1 },
			{ 1002, 2, 20240102, 400, STATUS_BUY, 9999, 0, 1, 0 },
			{ 1003, 3, 20240103, 500, STATUS_CLEAR_NOPOINT, 250, 0, 2, 1 } };
		SaveProblemInfo info = create();
		for (int i = 0; i < rows.length; i++) {
			int[] r = rows[i];
			info.SetData(i, r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8]);
			// SetData does not change the count, so each record needs its own AddPackNum.
			info.AddPackNum();
		}
		info.FileSave(m_Context);

		SaveProblemInfo loaded = create();
		assertTrue(loaded.FileLoad(m_Context));
		assertEquals(3, loaded.GetPackNum());
		for (int i = 0; i < rows.length; i++) {
			assertArrayEquals(rows[i], loaded.GetDataIntArray(i));
		}
		// 一覧はクリア済みだけ（保有一覧は全部）
		assertEquals("1001,1002,1003,", loaded.CreateHavePackIDList());
		assertEquals("1001,1003,", loaded.CreateClearPackIDList());
		assertEquals("120,250,", loaded.CreateClearTimeList());
		assertEquals("1,0,", loaded.CreatePointFlgList());

		// 削除で後ろが詰まり、末尾は空になる
		loaded.DeleteData(0);
		loaded.SubPackNum();
		assertEquals("1002,1003,", loaded.CreateHavePackIDList());
		assertArrayEquals(rows[2], loaded.GetDataIntArray(1));
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 9999, 0, 0, 0 }, loaded.GetDataIntArray(2));
	}

	@Test
	public void shortFileResetsDataAndIsRewritten() throws Exception {
		File f = m_Context.getFileStreamPath(SaveProblemInfo.FILE_NAME_PROBLEM_INFO);
		// An eight-byte file is too short. FileLoad returns false, drops the record set
		// beforehand, sets the count to 0 and rewrites the file at PROBLEM_FILE_SIZE.
		Files.write(f.toPath(), new byte[] { 0, 0, 0, 1, 0, 0, 3, -23 });
		SaveProblemInfo info = create();
		info.SetData(0, 1001, 1, 20240101, 300, STATUS_CLEAR, 120, 1, 3, 1);
		info.AddPackNum();
		assertFalse(info.FileLoad(m_Context));
		assertEquals(0, info.GetPackNum());
		assertEquals(0, info.GetPackID(0));
		assertEquals(SaveProblemInfo.PROBLEM_FILE_SIZE, f.length());
	}
}
