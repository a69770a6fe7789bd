/*
 * Queues HTTP requests onto one background worker thread and lets the caller collect their
 * outcomes by polling. execute wraps each request in a Connection, and the Connection constructor
 * hands an AsyncHttpConnection to the single-thread executor straight away, so requests run one at
 * a time in submission order. The worker moves a Connection's state from NONE to WORKING and then
 * to SUCCEEDED, FAILED or TIME_OUT under that Connection's lock. update runs on the caller's own
 * thread: it fires the matching listener callback for each finished Connection, removes it from
 * the shared list, and leaves unfinished ones for a later call.
 */
package com.veldevo.nanpure;

import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpConnection {

	/**
	 * Seconds, applied as 30 * 1000 = 30000 ms to both the connect timeout and the read timeout of
	 * each request.
	 */
	private static int secTimeOut = 30;
	/**
	 * The thread calling execute and the thread calling update both use this list. It is a
	 * synchronized list, and both methods also lock it explicitly because update iterates over it
	 * and removes entries.
	 */
	private List<Connection> connectionLines;
	/**
	 * Only one worker thread, so a slow request delays every request queued after it.
	 */
	private ExecutorService executor;

	HttpConnection() {
		this.connectionLines = Collections.synchronizedList(new LinkedList<Connection>());

		this.executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Returns at once, because the request is already submitted to the worker when the Connection
	 * is built. Its result reaches connectionListener only on a later update call, with
	 * connectionID passed back unchanged so the caller can tell requests apart; duplicate IDs are
	 * not checked.
	 */
	public void execute(String urlStr, String urlPara, int connectionID,
			ConnectionProtocol protocol,
			OnConnectionFinishedListener connectionListener) {

		synchronized (this.connectionLines) {
			this.connectionLines.add(new Connection(connectionID, urlStr, urlPara, protocol, connectionListener, executor));
		}

	}

	/**
	 * Must be called repeatedly for listeners to be notified. Callbacks run on the thread calling
	 * update, while it holds the list lock.
	 */
	public void update() {
		synchronized (this.connectionLines) {
			Iterator<Connection> iterator = this.connectionLines.iterator();
			while (iterator.hasNext()) {
				Connection connection = iterator.next();
				switch (connection.getConnectionState()) {
				case CONNECTION_SUCCEEDED:
					connection.connectionListener.onSucceeded(connection.connectionId,
							connection.byteReceived);

					iterator.remove();
					break;

				case CONNECTION_FAILED:
					connection.connectionListener.onFailed(connection.connectionId);
					iterator.remove();
					break;

				case CONNECTION_TIME_OUT:
					connection.connectionListener.onTimeOut(connection.connectionId);
					iterator.remove();
					break;

				// CONNECTION_NONE and CONNECTION_WORKING entries stay in the list until the worker
				// finishes them.
				default:
					break;
				}
			}
		}
	}

	private static class ConnectionResult {
		private byte[] receivedByte;
		ConnectionResult(byte[] receivedByte) {
			this.receivedByte = receivedByte;
		}
		byte[] GetByteResult() {
			return this.receivedByte;
		}
	}

	/**
	 * NONE until the worker starts the request, WORKING while it runs, then one of the three final
	 * states; only those final three make update report and remove the Connection.
	 */
	public static enum ConnectionState {
		CONNECTION_NONE, CONNECTION_WORKING, CONNECTION_SUCCEEDED, CONNECTION_FAILED, CONNECTION_TIME_OUT,
	}

	/**
	 * name holds the HTTP method text that Connection passes on to AsyncHttpConnection.
	 */
	public static enum ConnectionProtocol {
		POST("POST"),
		GET("GET"),;

		public final String name;
		private ConnectionProtocol(final String name) {
			this.name = name;
		}
	}

	/**
	 * Carries one request's ID, listener and outcome between two threads: the worker writes the
	 * state through the synchronized on* methods, and update reads it through getConnectionState.
	 */
	private static class Connection {
		private int responseCode;
		private final String url;
		private final int connectionId;
		/**
		 * Null until onSucceeded stores the body; onStart also resets it to null.
		 */
		private byte[] byteReceived = null;
		private ConnectionState connectionState = ConnectionState.CONNECTION_NONE;
		private final OnConnectionFinishedListener connectionListener;

		Connection(int connectionId,
				String urlStr, String urlPara, ConnectionProtocol protocol,
				OnConnectionFinishedListener connectionListener,
				ExecutorService executor) {
			this.url = urlStr;
			this.connectionId = connectionId;
			this.connectionListener = connectionListener;

			// Submitting here means the request can start before execute has added this Connection
			// to the list. That does no harm, because update only polls the state.
			executor.execute(new AsyncHttpConnection(this, urlPara, protocol.name));
		}

		private synchronized ConnectionState getConnectionState() {
			return this.connectionState;
		}

		synchronized void onStart() {
			this.byteReceived = null;

			this.connectionState = ConnectionState.CONNECTION_WORKING;
		}

		/**
		 * The data and the new state are both set under one lock, so update never sees SUCCEEDED
		 * while the bytes are still unset.
		 */
		synchronized void onSucceeded(byte[] receivedByteData) {

			this.byteReceived = receivedByteData;

			this.connectionState = ConnectionState.CONNECTION_SUCCEEDED;
		}

		synchronized void onFailed() {
			this.connectionState = ConnectionState.CONNECTION_FAILED;
		}

		synchronized void onTimeout() {
			this.connectionState = ConnectionState.CONNECTION_TIME_OUT;
		}
	}


	/**
	 * Runs on the executor's worker thread: run calls doInBackground and then onPostExecute on
	 * that same thread.
	 */
	private static class AsyncHttpConnection implements Runnable {
		private final String data;
		private final String protocol;
		private final Connection connection;
		private static final byte[] resourceData = new byte[512 * 1024];

		AsyncHttpConnection(Connection connection, String urlPara, String protocol) {
			this.connection = connection;
			this.data = urlPara;
			this.protocol = protocol;
		}

		@Override
		public void run() {
			onPostExecute(doInBackground());
		}

		private ConnectionResult doInBackground() {

			if (BsLog.isEnable()) {
				BsLog.info("info", "AsyncHttpConnection.doInBackground start connectionHandle = " + connection.connectionId);
			}
			this.connection.onStart();

			return post();
		}

		/**
		 * A null result means post has already set FAILED or TIME_OUT itself, so only the success
		 * case is recorded here.
		 */
		private void onPostExecute(ConnectionResult result) {

			if (BsLog.isEnable()) {
				BsLog.info("info", "AsyncHttpConnection.onPostExecute start connectionHandle = " + connection.connectionId);
			}
			if (result != null) {
				this.connection.onSucceeded(result.GetByteResult());
			}
		}

		/**
		 * POST通信を実行します。
		 * 
		 * @return 受信結果。失敗時はnull
		 */
		private ConnectionResult post() {

			ConnectionResult result = null;
			HttpURLConnection urlConnection = null;
			String urlstr = this.connection.url;

			if (BsLog.isEnable()) {
				BsLog.info("info", "AsyncHttpConnection.post start connectionHandle = " + connection.connectionId);
			}

			// A null or empty URL fails at once, without opening a connection.
			if (urlstr == null || urlstr.length() < 1) {
				if (BsLog.isEnable()) {
					BsLog.error("error", "AsyncHttpConnection invalid URL length : " + urlstr);
				}
				this.connection.onFailed();
				return null;
			}

			URL url = null;
			try {
				url = new URL(urlstr);
			} catch (MalformedURLException e) {
				if (BsLog.isEnable()) {
					BsLog.error("error", "AsyncHttpConnection invalid URL : " + urlstr + ", error =" + e);
				}
				this.connection.onFailed();
				return null;
			}

			// Every request is sent as a form-encoded POST. The data string is the body, and a
			// carrier ID header is taken from BsTableGamesAuth3.get().getCarrierID().
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(1000 * secTimeOut);
				urlConnection.setReadTimeout(1000 * secTimeOut);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				urlConnection.setRequestProperty("X-OTHETEBU-CARRIER-ID", "" + BsTableGamesAuth3.get().getCarrierID());

				urlConnection.setDoOutput(true);
				// OutputStreamWriter without a charset writes the body in the platform default
				// encoding.
				OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream());
				os.write(this.data);
				os.flush();
				os.close();

				// getResponseCode waits for the status line, so the read timeout can surface here
				// as a SocketTimeoutException.
				this.connection.responseCode = urlConnection.getResponseCode();

				// 200 reads the body, while 408 and 504 count as timeouts. Any other status,
				// including other 2xx codes, counts as a failure.
				switch (this.connection.responseCode) {
				case HttpURLConnection.HTTP_OK:
					if (BsLog.isEnable()) {
						BsLog.info("info", "AsyncHttpConnection succeeded connectionId = " + connection.connectionId
								+ " responseCode=" + this.connection.responseCode);
					}

					byte[] connectionData = readByteData(urlConnection);
					if (BsLog.isEnable()) {
						BsLog.info("info", "AsyncHttpConnection succeeded urlConnection data = " + connectionData);
					}

					// The state stays WORKING here; onPostExecute turns this result into SUCCEEDED
					// after post returns.
					result = new ConnectionResult(connectionData);
					break;

				case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
					this.connection.onTimeout();
					break;

				default:
					if (BsLog.isEnable()) {
						BsLog.info("info", "AsyncHttpConnection failed Response Code = " + this.connection.responseCode);
					}
					this.connection.onFailed();
					break;
				}

			} catch (SocketTimeoutException e) {
				// This catch must come before the IOException one because SocketTimeoutException
				// is a subclass of it; in the other order, timeouts would be reported as failures.
				if (BsLog.isEnable()) {
					BsLog.error("error", "AsynchHttpConnection.checkConnection timeout" + e);
				}
				e.printStackTrace();
				this.connection.onTimeout();

			} catch (IOException e) {
				// The status is read again only for logging. That read can throw by itself, for
				// example a NullPointerException when openConnection failed and urlConnection is
				// still null, so it is guarded separately and the Connection is still marked
				// failed below.
				try {
					this.connection.responseCode = urlConnection.getResponseCode();
					if (BsLog.isEnable()) {
						BsLog.error("error", "AsyncHttpConnection IOException occurred error responseCode" + this.connection.responseCode + ", error = " + e);
					}
				} catch (Exception e1) {
					if (BsLog.isEnable()) {
						BsLog.error("error", "AsyncHttpConnection new Exception occurred error = " + e1);
					}
				}

				e.printStackTrace();
				this.connection.onFailed();

			} finally {
				// urlConnection is still null when openConnection itself threw.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return result;
		}

		/**
		 * 
		 * URL接続から受信データをバイト列で読み取ります。
		 * @param urlConn URL接続オブジェクト
		 * @return 読み取ったデータ
		 */
		private byte[] readByteData(HttpURLConnection urlConn) throws IOException {
			InputStream in = new BufferedInputStream(urlConn.getInputStream());

			// getContentLength returns -1 when the header is missing or cannot be parsed, which
			// selects the chunked read below.
			int size = urlConn.getContentLength();
			if (BsLog.isEnable()) {
				BsLog.info(getClass().getSimpleName(), "readByteData size=" + size);
			}

			int offset = 0;
			byte[] buff = null;
			// Content-Lengthが無い場合、終端まで少しずつ読み込む.
			if (size <= 0) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				buff = new byte[1024];
				// Reads 1024 bytes at a time into a growing buffer until read returns -1, so a
				// body of any length is collected in full.
				while (true) {
					int len = in.read(buff);
					if (len == -1) break;
					if (len > 0) {
						os.write(buff, 0, len);
					}
				}
				buff = os.toByteArray();
			} else {
				// Example: with size 3000, reads of 1024, 1024 and 952 move offset 0 → 1024 → 2048
				// → 3000, and the loop ends. A stream that ends early throws, and post then
				// reports FAILED.
				buff = new byte[size];
				while (true) {
					if (offset == buff.length) break; //受信完了.
					int len = in.read(buff, offset, buff.length - offset);
					if (len < 0) {
						throw new IOException("unexpected end of stream");
					}
					offset += len;
				}
				if (BsLog.isEnable()) {
					BsLog.info(getClass().getSimpleName(), "readByteData finished size=" + size);
				}
			}
			return buff;
		}
	}
}
