// 起動用: Robolectric の上で NanpureMain を起動し、代替ゲームサーバー (GameServer) に対するログインの
// 様子（送った要求、出たダイアログ、WebView が読み込んだページ）を表示する。実機の代わり。
// 名前に Test が付かないので通常のテストでは動かず、`mvn -q test -Dtest=RunNanpure` で動かす。
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.veldevo.nanpure.NanpureMain;
import com.veldevo.nanpure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RunNanpure {
	@Test
	public void run() throws Exception {
		GameServer server = GameServer.start();
		try {
			Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
					Settings.Secure.ANDROID_ID, "run-nanpure-device");
			NanpureMain app = Robolectric.buildActivity(NanpureMain.class).setup().get();
			WebView webView = (WebView) app.findViewById(R.id.web_view);
			Set<String> paths = new HashSet<String>();
			Dialog dialog = null;
			String toast = null;
			// ログインが終わって WebView がページを読み込むまで（最長 30 秒）
			for (int i = 0; i < 1500 && shadowOf(webView).getLastLoadedUrl() == null && !app.isFinishing(); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
				for (String path : server.received.keySet().toArray(new String[0])) {
					if (paths.add(path)) {
						System.out.println("要求: " + path + " " + server.received.get(path));
					}
				}
				if (ShadowDialog.getLatestDialog() != dialog) {
					dialog = ShadowDialog.getLatestDialog();
					System.out.println("ダイアログ: " + (dialog instanceof AlertDialog
							? shadowOf((AlertDialog) dialog).getTitle() + " " + shadowOf((AlertDialog) dialog).getMessage() : dialog));
				}
				if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
					toast = ShadowToast.getTextOfLatestToast();
					System.out.println("トースト: " + toast);
				}
			}
			System.out.println("ユーザーID: " + com.veldevo.BsSDK.BsTableGamesAuth3.get().getUserID());
			System.out.println("WebView: " + shadowOf(webView).getLastLoadedUrl());
		} finally {
			server.stop();
		}
	}
}
