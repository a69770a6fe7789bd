/*
 * Exercises the UUID provider through the ContentResolver: insert, query sorted by _id, and update
 * and delete selected by _id. It also calls a provider instance directly to check that a cursor
 * opened before a later insert still reads the database.
 */
package com.veldevo.nanpure;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * UUID 共有用の ContentProvider。
 */
@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {
	ContentResolver m_Resolver = RuntimeEnvironment.getApplication().getContentResolver();
	Uri m_Uri = ShareProvider.USERDATA.CONTENT_URI;

	// _id 順の uuid を "," でつなぐ
	String uuids() {
		// Sorting by _id keeps insertion order, so inserting "a" then "b" gives "a,b,".
		Cursor c = m_Resolver.query(m_Uri, new String[] { "_id", "uuid" }, null, null, "_id");
		String s = "";
		while (c.moveToNext()) {
			s += c.getString(1) + ",";
		}
		c.close();
		return s;
	}

	ContentValues uuid(String value) {
		ContentValues v = new ContentValues();
		v.put("uuid", value);
		return v;
	}

	@Test
	public void insertQueryUpdateDeleteById() {
		// The returned URI ends in the new row's _id, which the update and delete below select on.
		String id = m_Resolver.insert(m_Uri, uuid("a")).getLastPathSegment();
		m_Resolver.insert(m_Uri, uuid("b"));
		assertEquals("a,b,", uuids());

		// Only the row with that _id changes, so the result is "c,b," with "b" untouched.
		assertEquals(1, m_Resolver.update(m_Uri, uuid("c"), "_id = ?", new String[] { id }));
		assertEquals("c,b,", uuids());

		assertEquals(1, m_Resolver.delete(m_Uri, "_id = ?", new String[] { id }));
		assertEquals("b,", uuids());
	}

	// 別スレッドの読み出し中に追加しても、共有のデータベースは閉じない
	@Test
	public void insertKeepsDatabaseOpenForOtherCallers() {
		// The cursor is first filled when getCount runs, after the second insert, so it counts 2
		// only if that insert left the database open.
		ShareProvider provider = Robolectric.setupContentProvider(ShareProvider.class);
		provider.insert(m_Uri, uuid("a"));
		Cursor c = provider.query(m_Uri, new String[] { "uuid" }, null, null, null);
		provider.insert(m_Uri, uuid("b"));
		assertEquals(2, c.getCount());
		c.close();
	}
}
