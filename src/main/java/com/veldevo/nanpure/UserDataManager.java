/*
 * A singleton that finds the device UUID and runs three server checks. initialize reads the UUID
 * from this app's own ShareProvider and passes it to the auth SDK. checkSearchUUID probes the
 * provider of each package from the maker's package list, and the takeover request asks the server
 * for a UUID by device ID; both store the UUID in this app's provider. Each request sets
 * m_connState to CONNECT, and the shared listener sets FINISH or ERROR once
 * ConnectionManager.update delivers the result, which updateConnect and updateReceiptUser drive by
 * polling.
 */
package com.veldevo.nanpure;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 端末UUIDの管理。ShareProvider に保存した UUID を読み、無ければメーカーの他アプリの
 * プロバイダから探すか、端末引き継ぎでサーバーから受け取る。レシートの持ち主確認も行う。
 */
public class UserDataManager {
	public enum ConnectState { NONE, CONNECT, FINISH, ERROR }

	private static final int CONNECT_PACKAGE		= 1;	// パッケージ一覧取得
	private static final int CONNECT_TAKEOVER		= 2;	// 端末引き継ぎ
	private static final int CONNECT_RECEIPT_USER	= 3;	// レシートユーザー確認

	private static final UserDataManager m_instance = new UserDataManager();

	private NanpureMain m_app;
	private int m_nAppID;
	private String m_strAndroidUUID = null;
	/**
	 * Empty until a package-list reply arrives, so checkSearchUUID does nothing before then.
	 */
	private String[] m_strPackages = new String[0];
	/**
	 * Reset to NONE by initialize; each request moves it to CONNECT, and each reply moves it to
	 * FINISH or ERROR.
	 */
	private volatile ConnectState m_connState = ConnectState.NONE;

	public static UserDataManager get() {
		return m_instance;
	}

	public void initialize(Activity activity, Handler handler, int appId) {
		m_app = (NanpureMain) activity;
		m_nAppID = appId;
		m_connState = ConnectState.NONE;
		m_strAndroidUUID = readUUID(ShareProvider.USERDATA.CONTENT_URI);
		BsTableGamesAuth3.get().setUUID(m_strAndroidUUID);
	}

	public String getAndroidUUID() {
		return m_strAndroidUUID;
	}

	public ConnectState getConnState() {
		return m_connState;
	}

	/**
	 * メーカーのパッケージ一覧を取得する。返信は "1,\n" の後にパッケージ名が ",\n" 区切りで並ぶ。
	 */
	public void initPackageConnect(String url) {
		request(url, "app_id=" + m_nAppID, CONNECT_PACKAGE);
	}

	/**
	 * 端末IDから UUID を引き継ぐ。返信は "1,\n<uuid>"。
	 */
	public void initTakeOverDeviceConnect(String url) {
		request(url, "app_id=" + m_nAppID + "&device_id=" + encode(m_app.getDeviceID())
				+ "&subscriber_id=" + encode(m_app.getSubscriberID()), CONNECT_TAKEOVER);
	}

	/**
	 * 保存しているレシートが他のユーザーのものか確認する。返信は "1,\n<0|1>"、1 なら他ユーザー。
	 */
	public void initCheckReceiptUserConnect() {
		request(m_app.getString(R.string.url_android_receipt_user), "uuid=" + encode(m_strAndroidUUID)
				+ "&receipt=" + encode(BsTableGamesAuth3.get().getReceipt()), CONNECT_RECEIPT_USER);
	}

	public void updateConnect() {
		ConnectionManager.get().update();
	}

	/**
	 * @return 確認が終わった（FINISH か ERROR）なら true
	 */
	public boolean updateReceiptUser() {
		updateConnect();
		return m_connState == ConnectState.FINISH || m_connState == ConnectState.ERROR;
	}

	/**
	 * 一覧の各パッケージのプロバイダを探し、最初に見つかった UUID を自分のプロバイダに保存する。
	 */
	public void checkSearchUUID() {
		for (String strPackage : m_strPackages) {
			String uuid = readUUID(Uri.parse("content://" + strPackage + ".shareprovider/user_data"));
			if (uuid != null) {
				// The loop stops at the first package that has a UUID, so list order decides which
				// UUID wins.
				storeUUID(uuid);
				return;
			}
		}
	}

	private String readUUID(Uri uri) {
		String uuid = null;
		Cursor c = m_app.getContentResolver().query(uri,
				new String[] { ShareProvider.USERDATA.Columns.UUID }, null, null, null);
		if (c != null) {
			// Only the first column of the first row is read.
			if (c.moveToFirst()) {
				uuid = c.getString(0);
			}
			// The cursor is closed whether or not a row existed.
			c.close();
		}
		return uuid;
	}

	private void storeUUID(String uuid) {
		ContentValues values = new ContentValues();
		values.put(ShareProvider.USERDATA.Columns.UUID, uuid);
		// Inserted into this app's own provider and also kept in memory for getAndroidUUID.
		m_app.getContentResolver().insert(ShareProvider.USERDATA.CONTENT_URI, values);
		m_strAndroidUUID = uuid;
	}

	// null は空文字として URL エンコードする
	static String encode(String value) {
		return Uri.encode(value == null ? "" : value);
	}

	private void request(String url, String para, int connectionID) {
		m_connState = ConnectState.CONNECT;
		ConnectionManager.get().execute(url, para, connectionID, HttpConnection.ConnectionProtocol.POST,
				new OnConnectionFinishedListener() {
			@Override
			public void onSucceeded(int commandType, byte[] response) {
				// Trims, then splits on commas with any surrounding whitespace, newlines included.
				// For example, "1,\npkg.a,\npkg.b," gives ["1", "pkg.a", "pkg.b"], because a
				// trailing empty field is dropped.
				String[] strLine = new String(response, StandardCharsets.UTF_8).trim().split("\\s*,\\s*");
				// A first field other than "1" is an error for every command, and a takeover reply
				// also needs a UUID field. "1" alone is ERROR for a takeover, but for the package
				// list it gives an empty list and FINISH.
				if (!strLine[0].equals("1") || (commandType == CONNECT_TAKEOVER && strLine.length < 2)) {
					m_connState = ConnectState.ERROR;
					return;
				}
				switch (commandType) {
				case CONNECT_PACKAGE:
					// Skips the status field.
					m_strPackages = Arrays.copyOfRange(strLine, 1, strLine.length);
					break;
				case CONNECT_TAKEOVER:
					storeUUID(strLine[1]);
					break;
				case CONNECT_RECEIPT_USER:
					// A missing second field, or a value of "0", leaves the takeover flag
					// untouched.
					if (strLine.length > 1 && strLine[1].equals("1")) {
						BsTableGamesAuth3.get().setReceiptTakeover(1);
					}
					break;
				}
				m_connState = ConnectState.FINISH;
			}

			@Override
			public void onFailed(int commandType) {
				m_connState = ConnectState.ERROR;
			}

			@Override
			public void onTimeOut(int commandType) {
				m_connState = ConnectState.ERROR;
			}
		});
	}
}
