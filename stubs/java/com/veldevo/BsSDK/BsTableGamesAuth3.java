// 代替実装: メーカーのサインイン SDK (BsTableGamesAuth3) の代わり。本物は入手できないため、呼ばれるメンバーだけを持つ。
package com.veldevo.BsSDK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BsTableGamesAuth3 {
	private static final BsTableGamesAuth3 m_instance = new BsTableGamesAuth3();

	private SharedPreferences m_Prefs;
	private volatile boolean m_bWaiting = false;	// 応答待ち
	private int m_nInternalError = 0;

	// 送信値
	private String m_strUUID = "";
	private String m_strReceipt = null;
	private int m_nReceiptTakeover = 0;

	// 応答値
	private int m_nStatus = -1;
	private String m_strUID = "";
	private String m_strUserID = "";
	private int m_nCarrierID = 0;
	private int m_nCourse = 0;
	private String m_strMessage = "";
	private int m_nUpdateKind = 0;
	private String m_strUpdateMessage = "";
	private String m_strUpdateURL = "";
	private String m_strUpdateCancelMessage = "";
	private int m_nMaintenance = 0;
	private String m_strMaintenanceURL = "";
	private String[] m_strTips = null;

	public static BsTableGamesAuth3 get() {
		return m_instance;
	}

	// 保存済みの会員情報を読み込む。有料会員(status=1)なら 1。layoutId/viewId は未使用
	public int init(Activity activity, int layoutId, int viewId) {
		m_Prefs = activity.getSharedPreferences("BsTableGamesAuth3", Context.MODE_PRIVATE);
		m_strUID = m_Prefs.getString("uid", "");
		m_strUserID = m_Prefs.getString("user_id", "");
		m_nStatus = m_Prefs.getInt("status", -1);
		return m_nStatus == 1 ? 1 : 0;
	}

	public void connect(String url, int appId, int versionCode) {
		String strBody = "app_id=" + appId + "&version=" + versionCode + "&uuid=" + encode(m_strUUID)
				+ "&uid=" + encode(m_strUID) + "&carrier=" + m_nCarrierID + "&receipt=" + encode(m_strReceipt)
				+ "&receipt_takeover=" + m_nReceiptTakeover;
		byte[] data = strBody.getBytes();
		m_nInternalError = 0;
		BsHttp.get().connect(url, data, 0, data.length);
		m_bWaiting = true;
	}

	// 0:待機中, 2:完了, -4:メンテナンス, -1:通信エラー
	public int getConnectState() {
		if (!m_bWaiting) return 0;
		switch (BsHttp.get().getState()) {
		case 1:
			m_bWaiting = false;
			parse(BsHttp.get().getString());
			if (m_nMaintenance == 1) return -4;
			m_Prefs.edit().putString("uid", m_strUID).putString("user_id", m_strUserID)
					.putInt("status", m_nStatus).apply();
			return 2;
		case 2:
			m_bWaiting = false;
			m_nInternalError = -1;
			return -1;
		case 4:
			m_bWaiting = false;
			m_nInternalError = -2;
			return -1;
		default:
			return 0;
		}
	}

	public int getInternalErrorCode() {
		return m_nInternalError;
	}

	// 待機をやめる（BsHttp の受信本文は残す）
	public void cancel() {
		m_bWaiting = false;
	}

	public boolean isSucceededLoginOnWebView() {
		return false;
	}

	// 応答は key=value の行
	private void parse(String strRecv) {
		m_nStatus = -1;
		m_strUID = m_strUserID = m_strMessage = "";
		m_nCarrierID = m_nCourse = m_nUpdateKind = m_nMaintenance = 0;
		m_strUpdateMessage = m_strUpdateURL = m_strUpdateCancelMessage = m_strMaintenanceURL = "";
		m_strTips = null;
		for (String strLine : strRecv.split("\n")) {
			int idx = strLine.indexOf('=');
			if (idx < 0) continue;
			String key = strLine.substring(0, idx);
			String value = strLine.substring(idx + 1);
			switch (key) {
			case "status": m_nStatus = ATOI(value, -1); break;
			case "uid": m_strUID = value; break;
			case "user_id": m_strUserID = value; break;
			case "carrier": m_nCarrierID = ATOI(value, 0); break;
			case "course": m_nCourse = ATOI(value, 0); break;
			case "message": m_strMessage = value; break;
			case "update_kind": m_nUpdateKind = ATOI(value, 0); break;
			case "update_message": m_strUpdateMessage = value; break;
			case "update_url": m_strUpdateURL = value; break;
			case "update_cancel_message": m_strUpdateCancelMessage = value; break;
			case "maintenance": m_nMaintenance = ATOI(value, 0); break;
			case "maintenance_url": m_strMaintenanceURL = value; break;
			case "tips": m_strTips = value.isEmpty() ? null : value.split("\\|"); break;
			}
		}
	}

	// 数値でなければ既定値
	private static int ATOI(String src, int def) {
		try {
			return Integer.parseInt(src);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// null は空文字として URL エンコード
	private static String encode(String src) {
		try {
			return src == null ? "" : URLEncoder.encode(src, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public int getUserStatus() { return m_nStatus; }
	public String getUID() { return m_strUID; }
	public String getUserID() { return m_strUserID; }
	public int getCarrierID() { return m_nCarrierID; }
	public int getCourse() { return m_nCourse; }
	public String getMessage() { return m_strMessage; }
	public int getUpdateKind() { return m_nUpdateKind; }
	public boolean isExistUpdate() { return m_nUpdateKind != 0; }
	public String getUpdateMessage() { return m_strUpdateMessage; }
	public String getUpdateURL() { return m_strUpdateURL; }
	public String getUpdateCancelMessage() { return m_strUpdateCancelMessage; }
	public String getMaintenanceURL() { return m_strMaintenanceURL; }
	public boolean isExistMaintenanceURL() { return !TextUtils.isEmpty(m_strMaintenanceURL); }
	public String[] getTipsMessages() { return m_strTips; }
	public boolean isExistUID() { return !TextUtils.isEmpty(m_strUID); }
	public String getReceipt() { return m_strReceipt; }

	public void setUID(String uid) { m_strUID = uid; }
	public void setUUID(String uuid) { m_strUUID = uuid; }
	// name と flag は未使用
	public void setUseCarrier(int carrierId, String name, boolean flag) { m_nCarrierID = carrierId; }
	public void setReceipt(String receipt) { m_strReceipt = receipt; }
	public void setReceiptTakeover(int takeover) { m_nReceiptTakeover = takeover; }
}
