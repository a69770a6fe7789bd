// 代替実装: ゲームサーバーの代わり。本物は入手できないため、アプリが呼ぶ API だけを 127.0.0.1 で返す。
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
	public static final int PORT = 18080;

	// テストが設定する値
	public volatile int authStatus = 0;				// -1:エラー 0:無料会員 1:有料会員
	public volatile boolean maintenance = false;
	public volatile String maintenanceUrl = "";
	public volatile int updateKind = 0;				// 0:なし 1:強制 2:通常
	public volatile String updateMessage = "新しいバージョンがあります。";
	public volatile String updateUrl = "https://portal.example/android/update/";
	public volatile String rankStatus = "1";		// ランキング応答の状態（1 以外で拒否される応答）
	public final Map<String, String> prizes = new ConcurrentHashMap<String, String>();
	public final List<String> packages = new CopyOnWriteArrayList<String>(Arrays.asList("com.veldevo.nanpure", "com.veldevo.reversi"));
	public final Map<String, Map<String, String>> received = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());	// 届いた順

	private static final int[] PACK_IDS = {1001, 1002, 1003, 1004, 1005};	// サーバーにあるパック
	private final Map<String, String> m_receiptOwner = new ConcurrentHashMap<String, String>();	// レシート → 最初の uuid
	private HttpServer m_server;

	public static GameServer start() throws IOException {
		final GameServer gs = new GameServer();
		gs.m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		gs.m_server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				gs.handle(ex);
			}
		});
		gs.m_server.start();
		return gs;
	}

	public void stop() {
		m_server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> f = new HashMap<String, String>();
		for(String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			if(kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		String body;
		switch(path) {
		case "/auth": {
			String uuid = f.getOrDefault("uuid", "");
			body = "status=" + authStatus
				+ "\nuid=" + uuid
				+ "\nuser_id=" + uuid.substring(0, Math.min(8, uuid.length())).toUpperCase()
				+ "\ncarrier=23\ncourse=0"
				+ "\nmessage=" + (maintenance ? "メンテナンス中です。" : authStatus == -1 ? "認証できませんでした。" : "")
				+ "\nupdate_kind=" + updateKind
				+ "\nupdate_message=" + updateMessage
				+ "\nupdate_url=" + updateUrl
				+ "\nupdate_cancel_message=アップデートしないと遊べません。"
				+ "\nmaintenance=" + (maintenance ? 1 : 0)
				+ "\nmaintenance_url=" + maintenanceUrl
				+ "\ntips=ヒントを使うと候補の数字が分かります。|毎日新しい問題に挑戦しよう。"
				+ "\nlogin_bonus=" + (authStatus == 1 ? "ログインボーナス獲得！" : "");
			break;
		}
		case "/package_list":
			body = "1,\n" + String.join(",\n", packages);
			break;
		case "/takeover":
			body = "1,\n" + UUID.nameUUIDFromBytes(f.getOrDefault("device_id", "").getBytes(StandardCharsets.UTF_8));
			break;
		case "/receipt_user": {
			String first = m_receiptOwner.putIfAbsent(f.getOrDefault("receipt", ""), f.getOrDefault("uuid", ""));
			body = "1,\n" + (first != null && !first.equals(f.get("uuid")) ? 1 : 0);
			break;
		}
		case "/rank": {
			int point = 0;
			for(String s : f.getOrDefault("get_answer", "").split(",")) {
				if(!s.isEmpty()) point += Integer.parseInt(s.trim());
			}
			int clear = 0;
			for(String s : f.getOrDefault("get_clear", "").split(",")) {
				if(!s.isEmpty()) clear++;
			}
			StringBuilder sb = new StringBuilder(rankStatus + ",\n" + point + ",\n0,\n0,\n" + clear + ",\n0");
			for(int lv = 0; lv < 3; lv++) sb.append(",\n0,\n0,\n0,\n0.00,\n0");
			body = sb.toString();
			break;
		}
		case "/new_problem": {
			List<String> have = Arrays.asList(f.getOrDefault("get_data", "").split(","));
			int n = 0;
			for(int id : PACK_IDS) {
				if(!have.contains(String.valueOf(id))) n++;
			}
			body = "1,\n" + n;
			break;
		}
		case "/prize_info": {
			String msg = prizes.get(f.getOrDefault("uid", ""));
			body = msg != null ? "1,\n" + msg : "0";
			break;
		}
		case "/prize_regist":
			body = "1";
			break;
		default:
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		received.put(path, f);
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}
}
