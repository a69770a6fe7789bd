// 代替実装: メーカー SDK の BsHttp の代わり。本物は入手できないため、呼ばれるメンバーだけを持つ。
package com.veldevo.BsSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class BsHttp {
	private static final BsHttp m_instance = new BsHttp();

	private volatile int m_nCarrierId = 0;
	private volatile int m_nTimeOut = 30000;
	private volatile int m_nState = 0;			// 0:通信中, 1:受信完了, 2:失敗, 4:タイムアウト
	private volatile String m_strRecv = "";		// 最後に受信した本文
	private int m_nRequestNo = 0;				// 最新の要求番号

	public static BsHttp get() {
		return m_instance;
	}

	public void setCarrierId(int id) {
		m_nCarrierId = id;
	}

	public void setTimeOut(int ms) {
		m_nTimeOut = ms;
	}

	public int getState() {
		return m_nState;
	}

	public String getString() {
		return m_strRecv;
	}

	// 別スレッドで POST する。新しい connect() が古い要求の結果を無効にする
	public synchronized void connect(final String url, final byte[] data, final int off, final int len) {
		final int nNo = ++m_nRequestNo;
		final int nTimeOut = m_nTimeOut;
		final int nCarrierId = m_nCarrierId;
		m_nState = 0;
		new Thread(new Runnable() {
			public void run() {
				post(nNo, url, data, off, len, nTimeOut, nCarrierId);
			}
		}).start();
	}

	private void post(int nNo, String url, byte[] data, int off, int len, int nTimeOut, int nCarrierId) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(nTimeOut);
			conn.setReadTimeout(nTimeOut);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setRequestProperty("X-OTHETEBU-CARRIER-ID", "" + nCarrierId);
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(data, off, len);
			os.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				setResult(nNo, 2, null);
				return;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) >= 0) {
				bos.write(buf, 0, n);
			}
			in.close();
			setResult(nNo, 1, new String(bos.toByteArray(), "UTF-8"));
		} catch (SocketTimeoutException e) {
			setResult(nNo, 4, null);
		} catch (IOException e) {
			setResult(nNo, 2, null);
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	// 古い要求の結果は捨てる
	private synchronized void setResult(int nNo, int nState, String strRecv) {
		if (nNo != m_nRequestNo) return;
		if (strRecv != null) m_strRecv = strRecv;
		m_nState = nState;
	}
}
