/*
 * Holds one process-wide HttpConnection and forwards every request to it, so all callers share the
 * same queue. Listeners run only when some caller later invokes update; PrizeManager and
 * UserDataManager collect their replies by polling it.
 */
package com.veldevo.nanpure;

/**
 * アプリ内で一つだけの HttpConnection を持ち、要求の登録と結果の受け取りを仲介する。
 */
public class ConnectionManager {
	private static final ConnectionManager m_instance = new ConnectionManager();
	private final HttpConnection m_connection = new HttpConnection();

	public static ConnectionManager get() {
		return m_instance;
	}

	public void execute(String urlStr, String urlPara, int connectionID,
			HttpConnection.ConnectionProtocol protocol,
			OnConnectionFinishedListener connectionListener) {
		m_connection.execute(urlStr, urlPara, connectionID, protocol, connectionListener);
	}

	// 終わった要求のリスナーを呼び出し元のスレッドで呼ぶ
	public void update() {
		m_connection.update();
	}
}
