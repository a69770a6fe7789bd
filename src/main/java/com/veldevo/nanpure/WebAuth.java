/*
 * Runs the app's login sequence as a polled state machine. A task from createAuthTask calls
 * taskAuth2 on each tick, and taskAuth2 moves m_nBackConnectState through these steps in turn:
 * receipt checking, device UUID lookup or takeover, server login, update prompts, ranking upload,
 * the new-problem check and prize retrieval, after which authentication is marked complete. Most
 * state lives in static fields, so any WebAuth instances share one progress dialog, one BsDialog
 * and one state value. Network requests and dialogs are started once and their results polled on
 * later ticks, while exiting and showing the connect dialog are posted through m_Handler.
 * BackReAuthInit sends the machine back to its start, where it waits until the stop and retry
 * flags are cleared.
 */
package com.veldevo.nanpure;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.veldevo.BsSDK.BsDialog;
import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.googleplay.auth.dialog.AvatarInvalidDialog;
import com.veldevo.googleplay.auth.dialog.TrialInvalidDialog;
import com.veldevo.googleplay.billing.data.BillingReceipt;

import java.util.Arrays;
import java.util.TimerTask;

public class WebAuth {
	/**
	 * Public values for m_nBackConnectState. They share one switch in taskAuth2 with the private
	 * BACK_ values below, so each value must be distinct from every other; a duplicate would not
	 * compile as a case label.
	 */
	public static final int AUTH_STATE_CHECK_RECEIPT = 1;
	public static final int AUTH_STATE_CONNECT = 11;
	public static final int AUTH_STATE_CONNECT_ERROR = 20001;
	public static final int AUTH_STATE_CONNECT_ERR_INIT = 20000;
	public static final int AUTH_STATE_CONNECT_INIT = 10;
	public static final int AUTH_STATE_INIT = 0;
	public static final int AUTH_STATE_NETWORKERROR = 1011;
	public static final int AUTH_STATE_NETWORKERROR_INIT = 1010;
	public static final int AUTH_STATE_PACKAGE_CONNECT = 10001;
	public static final int AUTH_STATE_PACKAGE_INIT = 10000;
	public static final int AUTH_STATE_TAKEOVER_CONNECT = 10011;
	public static final int AUTH_STATE_TAKEOVER_INIT = 10010;

	// バック接続ステート
	private static final int BACK_LOGIN_RESULT = 12;					// ログイン結果
	private static final int BACK_UPDATE = 20;							// アップデート
	private static final int BACK_UPDATE_NORMAL_CALL = 30;				// 非強制アップデート通知
	private static final int BACK_UPDATE_NORMAL_RESULT = 31;
	private static final int BACK_UPDATE_FORCE_CALL = 40;				// 強制アップデート通知
	private static final int BACK_UPDATE_FORCE_RESULT = 41;
	private static final int BACK_UPDATE_FORCE_CANCEL = 50;				// 強制アップデートキャンセル
	private static final int BACK_UPDATE_FORCE_CANCEL_RESULT = 51;
	private static final int BACK_CONNECT_RANK = 60;					// ランキング送信
	private static final int BACK_RANK_RESULT = 61;
	private static final int BACK_PROBLEM_UPDATE = 70;					// 新着問題チェック
	private static final int BACK_PROBLEM_RESULT = 71;
	private static final int BACK_AUTH_RESULT = 200;					// 認証結果判定
	private static final int BACK_AUTH_RESULT_CALL = 201;
	private static final int BACK_FREE_MEMBER = 210;					// 無料会員
	private static final int BACK_FREE_MEMBER_SELECT = 211;
	private static final int BACK_PRIZE_INIT = 300;						// プレゼント情報
	private static final int BACK_PRIZE_CONNECT = 350;
	private static final int BACK_AUTH_FINISHED = 400;					// 認証完了
	private static final int BACK_CONNECT_ERROR = 1000;					// 認証エラー
	private static final int BACK_CONNECT_ERROR_CALL = 1001;
	private static final int BACK_CONNECT_CANCEL = 1020;				// 通信中断
	private static final int BACK_CONNECT_CANCEL_CALL = 1021;
	private static final int BACK_CONNECT_SERVICE_INTERUPT = 2000;		// メンテナンス
	private static final int BACK_CONNECT_SERVICE_INTERUPT_CALL = 2001;
	/**
	 * Start value of m_nBackRetryState. A fresh attempt sets it to 0, and sending the ranking sets
	 * it to BACK_CONNECT_RANK.
	 */
	private static final int BACK_RETRY_INIT = -1;

	// ダイアログ項目
	private static final int DIALOG_TITLE_ITEM = 1;
	/**
	 * Item ids passed as they stand to BsDialog.setItemCaption to pick which caption is set.
	 */
	private static final int DIALOG_MESSAGE_ITEM = 2;
	private static final int DIALOG_YES_ITEM = 8;
	private static final int DIALOG_NO_ITEM = 32;
	// 押されたボタン
	private static final int DIALOG_BUTTON_YES = -1;
	/**
	 * Compared with BsDialog.getStdButtonIndex() on every poll after a dialog is shown, until one
	 * of them appears.
	 */
	private static final int DIALOG_BUTTON_NO = -2;

	/**
	 * Set by the constructor. Being static, they are reached in the same way by the inner tasks,
	 * the listeners and any other instance.
	 */
	private static NanpureMain		m_app;
	private static BsDialog			m_Dialog;
	private static SaveProblemInfo	m_saveProblemInfo;
	private static RankingData		m_rankData;
	private static GPFunction		m_gpFunction;
	/**
	 * Starts from the init result in the constructor. BACK_LOGIN_RESULT then overwrites it from
	 * the server's user status, and toProfileAction reads it together with m_bGooglePaidMember.
	 */
	private static boolean			m_bFreeMember=false;			// フリーメンバー状態

	/**
	 * Shared dialog instances used only by toProfileAction.
	 */
	public static final AvatarInvalidDialog avatarInvalidDialog = new AvatarInvalidDialog();
	public static final TrialInvalidDialog trialInvalidDialog = new TrialInvalidDialog();
	/**
	 * True only after BACK_AUTH_RESULT_CALL sees user status 1 and a purchased subscription item.
	 */
	private static boolean m_bGooglePaidMember = false;

	/**
	 * Replaced by the server's array on login, which may have any length. When none arrives it is
	 * rebuilt as six entries copied from m_strTips.
	 */
	public static String[]  	m_strServerTips=new String[6];	// サーバーから受け取ったチップス文字列 
	public static boolean	m_bOverwriteTips=false;			// 受け取ったチップスで書き換えるか（受け取っていなければ書き換えない）
	private static boolean	m_bConnectingFlag=false;  		// 接続中フラグ
	private static int		m_nConnectCnt=0;    			// 接続タイマー
	private static boolean  m_bCreateTips=false;    		// チップスを新しく作成したかどうか
	/**
	 * Default tips. Every entry is an empty string, and initVariable clears them again.
	 */
	private static String[]	m_strTips = {"", "", "", "", "", ""};	// 既定のチップス文字列
	
	private static int		m_nTipsCnt=0;    					// TIPSの個数
	public static boolean	m_bGCMSettingDialog=false;       	// GCM設定ダイアログ表示許可を出すかどうか
	public static boolean	m_bOpenedCatalogDialog=false;       	// カタログ問題が開かれた時に一旦上書きし、終了時に元に戻す
	public static String	m_strGpTranID = "";					// Google Play取引ID

	/**
	 * Null whenever no connect dialog exists. createConnectDialog builds one only when it is null,
	 * and closeConnectDialog sets it back to null, so callers test for null to avoid posting a
	 * second dialog.
	 */
	public static ProgressDialog m_prgConnectDialog;		// 接続ダイアログ用
	
	/**
	 * m_RunnableGPFunc sets the flag and the result once GPMain returns nonzero. resetGPCheck
	 * clears only the flag, so getGPResult keeps the last result.
	 */
	private static boolean	m_bGPCheckedFlag = false;		// Google Play契約チェックフラグ
	private static int		m_nGpRsult = 0;					// Google Play契約チェック結果
	
	private static int		m_nAuthConnectState = 0;		// Google Play接続ステート
	/**
	 * Stays -1 until the login result arrives. BACK_AUTH_RESULT_CALL sends -1 to the error dialog,
	 * 0 to the free-member step and 1 to the prize step; any other value leaves that state
	 * polling.
	 */
	private static int		m_nAuthResult = -1;				// 認証結果
	/**
	 * Update kind from the login result. BACK_UPDATE turns 1 into the forced prompt and 2 into the
	 * optional prompt.
	 */
	private static int		m_nUpdateStatus = 0;			// アップデート通知ステータス
	private static String	m_strUID = "";					// UID
	private static int		m_nCarrierID = 0;				// Carrier ID
	private static int		m_nCourse = 0;					// コース番号

	private static int		m_nBackConnectState = AUTH_STATE_INIT;      	// バック接続ステート
	/**
	 * While this is true, every step that would show a dialog skips it and stays in its state. The
	 * dialog then appears on a later tick, once recoverParam or a listener clears the flag.
	 */
	private static boolean	m_bStoppedFlag = false;        	// バックグラウンド遷移によって中止ダイアログの再生成が必要かどうか
	/**
	 * Set by recoverParam when m_bCallOnStop was set, and cleared by BackReAuthInit. While it is
	 * set, callAuthUserManagerDoRegist and callAuthUserManagerDoMember restart login through
	 * checkReAuthConnect instead of opening a dialog.
	 */
	private static boolean	m_bReAuthFlag = false;    			// バックグラウンド遷移による再認証を行ったかどうかのフラグ
	private static boolean	m_bRankingFlag = false;   		// ランキング登録が成功しているかどうか
	/**
	 * The only value IsFinished returns. It is set at BACK_AUTH_FINISHED, which lets
	 * m_RunnableAuth cancel itself.
	 */
	private static boolean	m_bBTDAuthFlag = false;		// 認証成功時処理が完了しているかどうか	
	private static boolean	m_bMarketBindFlag = false;  		// Googleバインドダイアログを出力しているかどうか 
	private static boolean	m_bBUAuthFlag = false;     		// 成功・失敗の復帰フラグ
	/**
	 * While this is true, AUTH_STATE_INIT does nothing on each tick. BackReAuthInit sets it; the
	 * dialog listeners, reauthEvent and recoverParam clear it.
	 */
	private static boolean	m_bRetryStopFlag = false;  		// リトライ中断フラグ 
	private static boolean	m_bFrontStateReturn = false;  	// フロント状態への復帰フラグ 
	/**
	 * Read when the ranking request fails: if it is true the app exits instead of showing the
	 * network error. createConnectDialog and AUTH_STATE_INIT reset it to false.
	 */
	private static boolean	m_bConnectCancel = false;       // 通信キャンセルの状態にあるかどうか
	private static int     	m_nBackRetryState = BACK_RETRY_INIT;    			// リトライステート
	/**
	 * Filled at BACK_LOGIN_RESULT and read by the update and error dialogs on later ticks.
	 */
	private String			m_strRecvDialogTitle;				// 処理中ダイヤログタイトル受信用
	private String			m_strRecvDialogMessage;			// 処理中ダイヤログメッセージ受信用
	private String			m_strRecvURL;					// 受け取ったアップデートURL

	private static Context 	m_Context;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built this object.
	 */
	private Handler			m_Handler;						// ハンドラ
	/**
	 * Set outside this class. IsSuspend reports it, and recoverParam and activityResultFlg clear
	 * it.
	 */
	public boolean			m_bCallOnStop=false;			// コールONSTOPフラグ 
	
	// 認証プログレスダイアログ
	public Runnable m_RunnableConnect = new Runnable(){
		// Locks WebAuth.class, the same lock closeConnectDialog takes, so the dialog cannot be
		// dismissed and set to null between the create and the show. If a dialog already exists,
		// createConnectDialog keeps it and it is shown again.
		public synchronized void run(){
			synchronized(WebAuth.class) {
				createConnectDialog(m_Context,0);
				m_prgConnectDialog.show();
			}
		}
	};

	/**
	 * Posted rather than called, so doExit runs on m_Handler's thread and not on the thread
	 * running taskAuth2.
	 */
	private Runnable m_RunnableFinish= new Runnable(){
		public synchronized void run(){
			m_app.doExit();		
		}
	};

	/**
	 * Stops showBillingAuthDialog from opening a second dialog while one is up. Each of the six
	 * listener callbacks clears it, and so does checkReAuthConnect.
	 */
	private boolean m_bShowBillingDialog = false;
	/**
	 * Becomes true as soon as a dialog is requested, before the posted runnable builds it, and
	 * stays true until closeConnectDialog.
	 */
	private boolean isCreateProgressDialog=false;
	
	/**
	 * Puts the activity into the shared static fields and creates the helpers. m_Handler must
	 * exist before the auth listener is registered. initVariable runs last, so it resets the
	 * dialog field and every flag after setup.
	 */
	public WebAuth(NanpureMain activity){
		super();
		m_app = activity;
		m_Context = activity;
		m_gpFunction = new GPFunction(activity, this);
		m_Dialog = new BsDialog(m_Context);
		m_Handler = new Handler();
		int auth = BsTableGamesAuth3.get().init(activity, R.layout.news, R.id.news_view);
		// Any init result other than 1 marks the user as free for now; the login result later
		// decides for good.
		if(auth == 1) {
			m_bFreeMember = false;
		} else {
			m_bFreeMember = true;
		}
		
		// Passes the same value 11 that the login connect later sends to BsTableGamesAuth3.
		UserDataManager.get().initialize(m_app, m_Handler, 11);
		// The problem save data is loaded now because createSendRankData and the new-problem
		// request read it during login.
		m_saveProblemInfo = new SaveProblemInfo();
		m_saveProblemInfo.Init();
		m_saveProblemInfo.FileLoad(m_Context);
		m_rankData = new RankingData();
		
		NewUserAuthManager.get().initialize(m_app, new Handler(), m_app.getString(R.string.url_billing_notes));
		NewUserAuthManager.get().setLogEnable(true);

		// NewUserAuthManager listener registered at construction. The member and free-play choices
		// restart login and show the connect dialog, while carrier registration only opens the
		// registration page.
		NewUserAuthManager.get().setAuthListener(new OnAuthSelectDialogListener() {

			@Override
			public void onMEMBER() {
				// BackReAuthInit sets m_bStoppedFlag and m_bRetryStopFlag to true, so both are
				// cleared right after it. Otherwise AUTH_STATE_INIT would keep waiting and the
				// result dialogs would be skipped.
				BackReAuthInit();
				m_app.reauthEvent();
				m_bStoppedFlag = false;
				m_bRetryStopFlag = false;
				m_bShowBillingDialog = false;
				if (m_prgConnectDialog == null) {
					m_Handler.post(m_RunnableConnect);
				}
			}

			@Override
			public void onCARRIER_REG() {
				siteJumpRegist();
				m_bRetryStopFlag = false;
				m_bShowBillingDialog = false;
			}

			@Override
			public void onGOOGLEPLAY_REG() {}

			@Override
			public void onFREEPLAY() {
				BackReAuthInit();
				m_app.reauthEvent();
				m_bStoppedFlag = false;
				m_bRetryStopFlag = false;
				m_bShowBillingDialog = false;
				if (m_prgConnectDialog == null) {
					m_Handler.post(m_RunnableConnect);
				}
			}

			@Override
			public void onCANCEL() {}

			@Override
			public void onSMARTPASS_REG() {}
		});

		initVariable();
	
	}

	/**
	 * メンバー変数の初期化.
	 *
	 */
	private void initVariable() {
		// Resets the shared state fields to their start values. Because they are static, this also
		// drops progress left by an earlier instance. m_bMarketBindFlag and m_bBUAuthFlag start
		// true, unlike the other flags.
		m_prgConnectDialog = null;
		m_bGooglePaidMember = false;
		m_bCallOnStop=false;
		// A new six-slot array whose entries stay null until the login result fills them.
		m_strServerTips=new String[6];		
		m_bOverwriteTips=false;
		m_bConnectingFlag=false;
		m_nConnectCnt=0;
		m_bCreateTips=false;
		m_strTips[0]="";
		m_strTips[1]="";
		m_strTips[2]="";
		m_strTips[3]="";
		m_strTips[4]="";
		m_strTips[5]="";
		m_nTipsCnt = 0;
		m_bGCMSettingDialog=false;
		m_bOpenedCatalogDialog = false;
		m_strGpTranID = "";

		m_nAuthConnectState = 0;
		m_nAuthResult = -1;
		m_nUpdateStatus = 0;
		m_nCarrierID = 0;
		m_nCourse = 0;
		m_nBackConnectState = AUTH_STATE_INIT;
		m_bStoppedFlag = false;
		m_bReAuthFlag = false;
		m_bRankingFlag = false;
		m_bBTDAuthFlag = false;
		m_bMarketBindFlag = true;
		m_bBUAuthFlag = true;
		m_bRetryStopFlag = false;
		m_bFrontStateReturn = false;
		m_bConnectCancel = false;
		m_nBackRetryState= BACK_RETRY_INIT;	
		isCreateProgressDialog = false;
	}

	
	/**
	 * Each call returns a new task, meant to be scheduled repeatedly so that taskAuth2 advances
	 * one step per run.
	 */
	public TimerTask createAuthTask(){
		return new m_RunnableAuth();
	}
	
	public class m_RunnableAuth extends TimerTask{
		@Override
		public void run() {
			taskAuth2();
			// Once authentication finishes, the activity's loadWebView is posted and the task
			// cancels itself. Without the cancel, every later tick would post loadWebView again,
			// because IsFinished stays true.
			if(IsFinished()){
				m_Handler.post(m_app.loadWebView);
				cancel();
			}
		}
	}

	public TimerTask createGPFuncTask() {
		// StartGP runs once for each task created, before the first poll.
		m_gpFunction.StartGP(0, 0);
		
		return new m_RunnableGPFunc();
	}
	
	public class m_RunnableGPFunc extends TimerTask {
		@Override
		public void run() {
			int gpResult = m_gpFunction.GPMain();
			
			// GPMain returns 0 while the check is still running. The first nonzero result is
			// stored, reported to the activity through m_Handler, and then the dialog is closed
			// and the task ends.
			if (gpResult != 0) {
				m_nGpRsult = gpResult;
				m_bGPCheckedFlag = true;
				// 契約チェック後処理
				m_Handler.post(new Runnable() {
					public void run() {
						m_app.sendGpResult();
					}
				});
				
				closeConnectDialog();
				cancel();
			}
		}
	}

	public void reauthEvent() {
		// Lets AUTH_STATE_INIT start a new login on the next tick.
		m_bRetryStopFlag = false;
	}
	
	public String getUID() {
		return m_strUID;

	}
	
	public static boolean isGooglePlay() {
		return true;
	}
	
	public int getCarrierID() {
		return m_nCarrierID;
	}
	
	public static boolean isFreeMember() {
		return m_bFreeMember;
	}
	
	public static void setFreeMember(boolean flg) {
		m_bFreeMember = flg;
	}
	
	public boolean isGPChecked() {
		return m_bGPCheckedFlag;
	}
	
	public void resetGPCheck() {
		m_bGPCheckedFlag = false;
	}
	
	public int getGPResult() {
		return m_nGpRsult;
	}

	public void doStop(){
	}

	public void doDestroy(){

		// Passes the destroy event on to NewUserAuthManager.
		NewUserAuthManager.get().onDestroy();
	
	}

	
	
	/**
	 * 通信用ダイアログ作成
	 * @param context	：	コンテキスト
	 */
	private boolean createConnectDialog(Context context,int cancelState) {
		// Returns true only when a new dialog was built. When one already exists it is kept and
		// false is returned.
		boolean ret=false;
		if(m_prgConnectDialog == null) {
			m_prgConnectDialog = new ProgressDialog(context);
		
			
			if(m_prgConnectDialog != null) {
				m_bConnectCancel = false;
				m_prgConnectDialog.setIndeterminate(false);
				// Not cancelable, so the spinner stays up until closeConnectDialog dismisses it.
				m_prgConnectDialog.setCancelable(false);	

				m_prgConnectDialog.setMessage("通信中・・・");
				m_prgConnectDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				isCreateProgressDialog = true;
				ret=true;
			}
		}
		return ret;

	}

	
	/**
	 * プログレスダイアログを返す
	 */
	public ProgressDialog getConnectDialog() {

		return m_prgConnectDialog;
	}
	
	public boolean getCreateProgressDialog() {
		return isCreateProgressDialog;
	}

	/**
	 * サーバー通信用ダイアログ表示
	 */
	public void showConnectDialog() {
		// Posts only when no dialog exists, and the dialog is built later on m_Handler's thread.
		// Several posts made before the first one runs end up showing the same dialog, because
		// createConnectDialog reuses it.
		if(m_prgConnectDialog == null) {
			m_Handler.post(m_RunnableConnect);
		}
		
		isCreateProgressDialog = true;

	}

	/**
	 * サーバー通信用ダイアログ破棄
	 */
	public void closeConnectDialog() {
		// Dismissing the dialog and setting the field to null happen under one lock with
		// m_RunnableConnect. The flags below are reset even when no dialog was open.
		synchronized(WebAuth.class) {
			if(m_prgConnectDialog != null) {
				m_prgConnectDialog.dismiss();
				m_prgConnectDialog = null;
			}
		}
		m_bConnectingFlag=false;
		m_bCreateTips = false;
		isCreateProgressDialog=false;
	}

	public void connectCancelFunc() {
	}
	
	/**
	 * One tick of the login state machine. Each case either starts work and moves to the next
	 * state, or polls earlier work and stays put until it completes. Cases marked fall through
	 * start a request or show a dialog and then poll it in the same tick.
	 */
	private void taskAuth2(){
		// ConnectionManager is updated on every tick, whatever the state.
		ConnectionManager.get().update();

		switch (m_nBackConnectState){
		case AUTH_STATE_INIT:				// レシート確認開始
  			// Waits until the start-up receipt check has finished and the billing state is not 2.
  			// A billing state of 1 is reset to 0 here before going on.
  			if(NewUserAuthManager.get().isStartReceiptCheckFinished()
  					&& (NewUserAuthManager.get().getGoogleBillingFinished()) != 2) {
				
				if(NewUserAuthManager.get().getGoogleBillingFinished() == 1) {
					// 数値をクリアしておく
					NewUserAuthManager.get().setGoogleBillingFinished(0);
				}
				
				// With no stored Android UUID the package list is fetched first. That path comes
				// back here once a UUID has been found or taken over.
				if(UserDataManager.get().getAndroidUUID() == null) {
					m_nBackConnectState = AUTH_STATE_PACKAGE_INIT;
					break;
				}
				// While m_bRetryStopFlag is set, this state does nothing on each tick.
				if(m_bRetryStopFlag == false) {
					
					m_strRecvDialogTitle = "";
					m_strRecvDialogMessage = "";
					m_strRecvURL = "";
					m_bConnectCancel = false;
				
					m_nBackRetryState = 0;
				
					// With no receipt, the receipt-user check is skipped and login starts at once.
					// With a receipt, its user is checked first.
					if(BsTableGamesAuth3.get().getReceipt() == null || BsTableGamesAuth3.get().getReceipt().isEmpty()) {
						m_nBackConnectState = AUTH_STATE_CONNECT_INIT;
					} else {
						// ダイアログを表示する
						showConnectDialog();
						BsTableGamesAuth3.get().setReceiptTakeover(0);
						UserDataManager.get().initCheckReceiptUserConnect();
						m_nBackConnectState = AUTH_STATE_CHECK_RECEIPT;
					}

				}
			}
			break;
		case AUTH_STATE_CHECK_RECEIPT:		// レシートユーザー確認
			// updateReceiptUser returns true once the check has ended. An error goes to the
			// network error dialog; any other end starts login.
			if(UserDataManager.get().updateReceiptUser()) {
				if(UserDataManager.get().getConnState() == UserDataManager.ConnectState.ERROR ) {
					m_nBackConnectState = AUTH_STATE_NETWORKERROR_INIT;
					break;
				}
				m_nBackConnectState = AUTH_STATE_CONNECT_INIT;
			}
			break;
		case AUTH_STATE_CONNECT_INIT	:			// ログイン初期化
			// Any earlier BsTableGamesAuth3 request is cancelled before the new connect, and the
			// result fields are reset so values from an earlier attempt are not reused.
			showConnectDialog();
			m_nAuthConnectState = 0;
			m_nAuthResult = -1;
			m_nUpdateStatus = 0;
			BsTableGamesAuth3.get().cancel();
			BsTableGamesAuth3.get().connect(m_Context.getString(R.string.url_android_auth), 11, NanpureMain.getVersionCode());
			m_nBackConnectState = AUTH_STATE_CONNECT;
			// fall through
		case AUTH_STATE_CONNECT		:			// ログイン接続
			// Codes handled: -4 shows the maintenance dialog, -3 closes the dialog, resets and
			// exits, -2 and -1 lead to the network error, 1 watches web login and 2 reads the
			// result. Any other value keeps polling.
			m_nAuthConnectState = BsTableGamesAuth3.get().getConnectState();
			switch( m_nAuthConnectState )
			{
			case -4:	// メンテナンス
				closeConnectDialog();
				m_nBackConnectState = BACK_CONNECT_SERVICE_INTERUPT;
				break;
			case -3:
				closeConnectDialog();
				BackReAuthInit();
				m_Handler.post(m_RunnableFinish);
				break;
			case -2:
				m_nBackConnectState = AUTH_STATE_NETWORKERROR_INIT;
				break;
			case -1:	// 接続エラー
				m_nBackConnectState = AUTH_STATE_NETWORKERROR_INIT;
				// For internal codes -5 and -4, doFreePlay is also called, and the state set above
				// stays AUTH_STATE_NETWORKERROR_INIT.
				switch(BsTableGamesAuth3.get().getInternalErrorCode()) {
				case -5:
				case -4:
					// 特定の内部エラーは無料会員として扱う
					callAuthUserManagerDoFreePlay();
					break;
				default:
					m_nBackConnectState = AUTH_STATE_NETWORKERROR_INIT;
					break;
				}
				break;
			case 1:		// Webログイン
				// Once web login has succeeded, the connect dialog is posted again if it was
				// closed, and the stopped flag is cleared so later dialogs are not held back.
				if( BsTableGamesAuth3.get().isSucceededLoginOnWebView() ) {
					if(m_prgConnectDialog == null) {
						m_Handler.post(m_RunnableConnect);
					}
					m_bStoppedFlag = false;
				}

				break;
			case 2:		// 接続完了
				// The request is cancelled once it is complete. Its result is read from
				// BsTableGamesAuth3 and BsHttp on the next tick.
				BsTableGamesAuth3.get().cancel();
				m_nBackConnectState = BACK_LOGIN_RESULT;
				break;
			default:
				break;
			}
			// When m_bCallOnStop is set, the machine is sent back to its start.
			if( IsSuspend() )
			{
				BackReAuthInit();
			}
			break;
		case BACK_LOGIN_RESULT	:			// ログイン結果
			// The raw reply is read first. It goes to getLoginBonusInfo only when the user status
			// is not 0.
			final String bonusInfo = BsHttp.get().getString();
			m_nAuthResult = BsTableGamesAuth3.get().getUserStatus();
			// Status 0 makes the user a free member: carrier id 23 is set on both BsHttp and
			// BsTableGamesAuth3, and the Android UUID becomes the UID.
			if(m_nAuthResult == 0) {
				m_bFreeMember = true;
				BsHttp.get().setCarrierId(23);
				BsTableGamesAuth3.get().setUseCarrier(23, "", true);
				BsTableGamesAuth3.get().setUID(UserDataManager.get().getAndroidUUID());
			} else {
				m_bFreeMember = false;
				m_app.getLoginBonusInfo(bonusInfo);

			}
			m_nUpdateStatus = BsTableGamesAuth3.get().getUpdateKind();
			// Copied here for getUID, getCarrierID and the later request bodies.
			m_strUID = BsTableGamesAuth3.get().getUID();
			m_nCarrierID = BsTableGamesAuth3.get().getCarrierID();
			m_nCourse = BsTableGamesAuth3.get().getCourse();
			// The title, message and URL are kept for the BACK_UPDATE prompts.
			m_strRecvDialogTitle = "確認";
			m_strRecvDialogMessage = BsTableGamesAuth3.get().getUpdateMessage();
			m_strRecvURL = BsTableGamesAuth3.get().getUpdateURL();
			try{
				m_strServerTips  = BsTableGamesAuth3.get().getTipsMessages();
				// A non-empty server array is kept as it is, whatever its length, and marks the
				// tips to be overwritten. A null or empty array, or an exception while reading,
				// falls back to a copy of the six defaults.
				if(m_strServerTips!=null && m_strServerTips.length >0){
					for(int i = 0 ; i < m_strServerTips.length ; i++){
					}
					m_bOverwriteTips=true;
				}
				else{
					// サーバーから受け取れなかった場合は既定のチップスを使う
					m_strServerTips=new String[6];
					for(int i=0;i<6;i++){
						m_strServerTips[i] = m_strTips[i];
					}
					m_bOverwriteTips=false;
				}
			}
			catch (Exception e) {
				m_strServerTips=new String[6];
				for(int i=0;i<6;i++){
					m_strServerTips[i] = m_strTips[i];
				}
				m_bOverwriteTips=false;
			}
			OptionSetting.save();
			// An update notice goes to BACK_UPDATE; otherwise the ranking upload starts.
			if(BsTableGamesAuth3.get().isExistUpdate()) {
				m_nBackConnectState = BACK_UPDATE;
			} else {
				m_nBackConnectState = BACK_CONNECT_RANK;
			}
			break;
		case BACK_UPDATE		:			// アップデート
			closeConnectDialog();
			// Update kinds other than 1 and 2 leave the state at BACK_UPDATE, so it is checked
			// again on every tick.
			switch(m_nUpdateStatus) {
			case 1:		// 強制アップデート
				m_nBackConnectState = BACK_UPDATE_FORCE_CALL;
				break;
			case 2:		// 非強制アップデート
				m_nBackConnectState = BACK_UPDATE_NORMAL_CALL;
				break;
			}
			break;
		case BACK_UPDATE_NORMAL_CALL	:	// 非強制アップデート通知
			// While stopped, the prompt is held back and tried again on a later tick.
			if(m_bStoppedFlag) {
				break;
			}
			m_Dialog.setItemCaption(DIALOG_TITLE_ITEM, m_strRecvDialogTitle);
			m_Dialog.setItemCaption(DIALOG_MESSAGE_ITEM,m_strRecvDialogMessage);
			m_Dialog.setItemCaption(DIALOG_YES_ITEM,m_Context.getString(R.string.cmn_str_yes));
			m_Dialog.setItemCaption(DIALOG_NO_ITEM,m_Context.getString(R.string.cmn_str_no));
			m_Dialog.doShowDialog(1);
			m_nBackConnectState = BACK_UPDATE_NORMAL_RESULT;
			// fall through
		case BACK_UPDATE_NORMAL_RESULT		:
			// Yes opens the update URL and exits. No or cancel goes on to the ranking upload
			// without updating.
			if(m_Dialog.getStdButtonIndex() == DIALOG_BUTTON_YES) {
				m_app.siteJump(m_Context,m_strRecvURL);
				BackReAuthInit();
				m_Handler.post(m_RunnableFinish);
			}
			if(m_Dialog.getStdButtonIndex() == DIALOG_BUTTON_NO || m_Dialog.IsCanceled())
			{
				m_nBackConnectState = BACK_CONNECT_RANK;
			}
			if( IsSuspend() )
			{
				BackReAuthInit();
			}
			break;
		case BACK_UPDATE_FORCE_CALL		:	// 強制アップデート通知
			if(m_bStoppedFlag) {
				break;
			}
			m_Dialog.setItemCaption(DIALOG_TITLE_ITEM,m_strRecvDialogTitle);
			m_Dialog.setItemCaption(DIALOG_MESSAGE_ITEM,m_strRecvDialogMessage);
			m_Dialog.setItemCaption(DIALOG_YES_ITEM,m_Context.getString(R.string.cmn_str_yes));
			m_Dialog.setItemCaption(DIALOG_NO_ITEM,m_Context.getString(R.string.cmn_str_no));
			m_Dialog.doShowDialog(1);
			m_nBackConnectState = BACK_UPDATE_FORCE_RESULT;
			// fall through
		case BACK_UPDATE_FORCE_RESULT :
			// Yes opens the update URL and exits. Declining leads to the cancel notice rather than
			// continuing login.
			if(m_Dialog.getStdButtonIndex() == DIALOG_BUTTON_YES) {
				m_app.siteJump(m_Context,m_strRecvURL);
				BackReAuthInit();
				m_Handler.post(m_RunnableFinish);
			}
			if(m_Dialog.getStdButtonIndex() == DIALOG_BUTTON_NO || m_Dialog.IsCanceled())
			{
				m_nBackConnectState = BACK_UPDATE_FORCE_CANCEL;
			}
			if( IsSuspend() )
			{
				BackReAuthInit();
			}
			break;
		case BACK_UPDATE_FORCE_CANCEL:	// 強制アップデートキャンセル
			m_Dialog.setItemCaption(DIALOG_TITLE_ITEM, "エラー");
			m_Dialog.setItemCaption(DIALOG_MESSAGE_ITEM, BsTableGamesAuth3.get().getUpdateCancelMessage());
			m_Dialog.setItemCaption(DIALOG_YES_ITEM,m_Context.getString(R.string.cmn_str_ok));
			// Cancelable is turned off before the show. The next case turns it back on straight
			// after, on every poll.
			m_Dialog.setCancelable(false);
			m_Dialog.doShowDialog(1);
			m_nBackConnectState = BACK_UPDATE_FORCE_CANCEL_RESULT;
			// fall through
		case BACK_UPDATE_FORCE_CANCEL_RESULT:
			m_Dialog.setCancelable(true);
			// Every outcome here exits: Yes, No and cancel all post m_RunnableFinish.
			if(m_Dialog.getStdButtonIndex() == DIALOG_BUTTON_YES) {
				m_Handler.post(m_RunnableFinish);
			}
			if(m_Dialog.getStdButtonIndex() == DIALOG_BUTTON_NO || m_Dialog.IsCanceled()) {
				m_Handler.post(m_RunnableFinish);
			}
			if( IsSuspend() )
			{
				BackReAuthInit();
			}
			break;
		case BACK_CONNECT_RANK:
			// The request body comes from createSendRankData. getBytes() with no argument encodes
			// it with the platform's default charset.
			String strSendData = createSendRankData();
			byte[] ucBuf = strSendData.getBytes();
			BsHttp.get().connect(m_Context.getString(R.string.url_logic_rank),ucBuf, 0, ucBuf.length);
			m_nBackRetryState = BACK_CONNECT_RANK;
			m_nBackConnectState = BACK_RANK_RESULT;
			// fall through
		case BACK_RANK_RESULT	:
			// State 1 means the reply has arrived, 2 and 4 take the failure path, and any other
			// state keeps waiting.
			switch(BsHttp.get().getState()) {
			case 2:
			case 4:
				// A failure after the user cancelled exits directly instead of showing the network
				// error.
				if(m_bConnectCancel) {

					m_Handler.post(m_RunnableFinish);
	
					BackReAuthInit();
					break;
				}
				closeConnectDialog();
				m_nBackConnectState = AUTH_STATE_NETWORKERROR_INIT;
				break;
			case 1:		// 受信完了
				String strBuf = BsHttp.get().getString();
				if(strBuf != null) {
					// Trimming lets the first field match "1" even when the reply has leading or
					// trailing whitespace.
					strBuf = strBuf.trim();
				}
				if(strBuf != null && checkRecvRankData(strBuf)) {
					m_bRankingFlag = true;
					m_nBackConnectState = BACK_PROBLEM_UPDATE;
				} else {
					// ランキングデータが正常に受信されたか検査に失敗
					m_nBackConnectState = AUTH_STATE_NETWORKERROR_INIT;
				}
				
				break;
			default:
				break;
			}
			break;
		case BACK_PROBLEM_UPDATE:
			// The same identity fields as the ranking request plus the owned pack list. The
			// request asks whether new problems exist.
			final String strPost = "&imsi="+m_app.getSubscriberID()+"&imei="+m_app.getDeviceID()+"&uid="+BsTableGamesAuth3.get().getUID()+"&get_data="+m_saveProblemInfo.CreateHavePackIDList();
			// The value 3600 is passed to BsHttp as it stands before this request.
			BsHttp.get().setTimeOut(3600);
			ucBuf = strPost.getBytes();
			BsHttp.get().connect(m_Context.getString(R.string.url_check_new_problem),ucBuf, 0, ucBuf.length);
			m_nBackConnectState = BACK_PROBLEM_RESULT;
			// fall through
		case BACK_PROBLEM_RESULT :
			switch(BsHttp.get().getState()) {
			case 1:		// 受信完了
				String strPacks = BsHttp.get().getString();

				if(strPacks != null) {
					// Reply format: first field "1" for success, second field the new problem
					// count. A count above 0 sets m_nSetting[45] to 1, and any other count or status sets
					// it to 0.
					String[] strLine = strPacks.trim().split(",\n",10);
					if(strLine[0].equals("1")) {
						int nNum = ATOI(strLine[1]);
						OptionSetting.m_nSetting[45] = nNum > 0 ? 1:0;
					} else {
						OptionSetting.m_nSetting[45] = 0;
					}
				}

				m_nBackConnectState = BACK_AUTH_RESULT;
				break;
			// A failed new problem check does not stop login. m_nSetting[45] is left as it was.
			case 2:
			case 4:
				m_nBackConnectState = BACK_AUTH_RESULT;
				break;
			default:
				// 待機
				break;
			}
			break;
		case BACK_AUTH_RESULT:
			// The login status stored at BACK_LOGIN_RESULT decides the branch only now, after the
			// ranking and problem checks have finished.
			m_nBackConnectState = BACK_AUTH_RESULT_CALL;
			// fall through
		case BACK_AUTH_RESULT_CALL:
			// Any connect dialog still open is closed before a result dialog or the prize step.
			closeConnectDialog();
			switch(m_nAuthResult) {
			case -1:
				m_strRecvDialogMessage = BsTableGamesAuth3.get().getMessage();
				m_nBackConnectState = BACK_CONNECT_ERROR;
				break;
			case 0:
				m_strRecvDialogMessage = BsTableGamesAuth3.get().getMessage();
				m_nBackConnectState = BACK_FREE_MEMBER;
				break;
			case 1:
				// Together with m_bFreeMember, this later decides which notice toProfileAction
				// shows.
				if(NewUserAuthManager.get().isSubscriptionItemPurchased()) {
					m_bGooglePaidMember = true;
				} else {
					m_bGooglePaidMember = false;
				}
				m_nBackConnectState = BACK_PRIZE_INIT;
				break;
			default:
				break;
			}
			break;
		case BACK_FREE_MEMBER:
			closeConnectDialog();
			// While stopped, this state repeats on later ticks. Otherwise the server's carrier id
			// is applied to BsHttp and BsTableGamesAuth3. Without a UID, login runs again with
			// that carrier; with one, the prize step follows.
			if(!m_bStoppedFlag) {
				int tgCarrierId = 23;
				if(BsTableGamesAuth3.get().getCarrierID() != 23) {
					tgCarrierId = BsTableGamesAuth3.get().getCarrierID();
				}
				BsHttp.get().setCarrierId(tgCarrierId);
				BsTableGamesAuth3.get().setUseCarrier(tgCarrierId, "", true);
				if(!BsTableGamesAuth3.get().isExistUID()) {
					m_nBackConnectState = AUTH_STATE_CONNECT_INIT;
				} else {
					m_nBackConnectState = BACK_PRIZE_INIT;
				}
			}
			break;
		case BACK_FREE_MEMBER_SELECT: {
			// Reads which custom-view button was pressed. Pay registration opens the registration
			// page and resets; free play goes on to the prize step.
			int nRetCode = m_Dialog.getCustomViewID();
			switch(nRetCode) {
			case R.id.BtnPayRegist:
				String strURL = String.format("https://portal.example/android/?uid=%s&reg=true", BsTableGamesAuth3.get().getUID());
				m_app.siteJump(m_Context,strURL);
				BackReAuthInit();
				break;
			case R.id.BtnPlayFreeMember:
				m_nBackConnectState = BACK_PRIZE_INIT;
				break;
			default:
				break;
			}
			if(m_Dialog.IsCanceled() || IsSuspend()) {
				m_Handler.post(m_RunnableFinish);
				BackReAuthInit();
			}
			break;
		}
		case BACK_PRIZE_INIT:
			m_nBackConnectState = BACK_PRIZE_CONNECT;
			// The prize user parameters are set once, and the connection is polled in the next
			// state.
			PrizeManager.get().setUserParam(PrizeManager.Platform.GooglePlay, m_app.getSubscriberID(), m_app.getDeviceID(), BsTableGamesAuth3.get().getUID(), true);
			break;
		case BACK_PRIZE_CONNECT: {
			PrizeManager prize = PrizeManager.get();
			// connect() is polled on each tick until it returns true. When a prize exists it is
			// shown and connect() is called again; if that is not yet true, this case runs again
			// on the next tick.
			if(prize.connect()) {
				if(prize.isExistPrize()) {
					prize.showPrizeInfo();
					if(prize.connect()) {
						m_nBackConnectState = BACK_AUTH_FINISHED;
					}
				} else {
					m_nBackConnectState = BACK_AUTH_FINISHED;
				}
			}
			break;
		}
		case BACK_AUTH_FINISHED:
			// Setting m_bBTDAuthFlag makes IsFinished true, which stops m_RunnableAuth. The state
			// stays here.
			m_bBTDAuthFlag = true;
			m_bRetryStopFlag = false;
			closeConnectDialog();
			break;
		case BACK_CONNECT_ERROR:
			closeConnectDialog();
			if(m_bStoppedFlag) {
				break;
			}
			// The server message, such as R.string.unknowncarrier, is shown, and the state moves on
			// to wait for a button.
			m_Dialog.setItemCaption(DIALOG_MESSAGE_ITEM, m_strRecvDialogMessage);
			m_Dialog.setItemCaption(DIALOG_YES_ITEM,m_Context.getString(R.string.cmn_str_ok));
			m_Dialog.doShowDialog(1);
			m_nBackConnectState = BACK_CONNECT_ERROR_CALL;
			// fall through
		case BACK_CONNECT_ERROR_CALL:
			// Polled on each tick: OK, cancel or m_bCallOnStop exits the app and resets the
			// machine.
			if(m_Dialog.getStdButtonIndex() == DIALOG_BUTTON_YES || m_Dialog.IsCanceled() || IsSuspend())
			{
				m_Handler.post(m_RunnableFinish);
				BackReAuthInit();
			}
			break;

		case AUTH_STATE_NETWORKERROR_INIT		: 	// ネットワークエラー発生
			closeConnectDialog();
			if(m_bStoppedFlag) {
				break;
			}
			m_Dialog.setItemCaption(DIALOG_MESSAGE_ITEM, m_Context.getString(R.string.net_common_error));
			m_Dialog.setItemCaption(DIALOG_YES_ITEM,m_Context.getString(R.string.cmn_str_ok));
			m_Dialog.doShowDialog(1);
			m_nBackConnectState = AUTH_STATE_NETWORKERROR;
			// fall through
		case AUTH_STATE_NETWORKERROR		:
			if(m_Dialog.getStdButtonIndex() == DIALOG_BUTTON_YES || m_Dialog.IsCanceled() || IsSuspend())
			{
				BackReAuthInit();
				m_Handler.post(m_RunnableFinish);
			}
			break;

		case BACK_CONNECT_CANCEL	:	// 通信中断
			closeConnectDialog();
			if(m_bStoppedFlag) {
				break;
			}
			m_Dialog.setItemCaption(DIALOG_MESSAGE_ITEM, "通信を中断しました。");
			m_Dialog.setItemCaption(DIALOG_YES_ITEM,m_Context.getString(R.string.cmn_str_ok));
			m_Dialog.doShowDialog(1);
			// Marks the auth result as failed while the interruption notice is up.
			m_nAuthResult = -1;
			m_nBackConnectState = BACK_CONNECT_CANCEL_CALL;
			// fall through
		case BACK_CONNECT_CANCEL_CALL:
			if(m_Dialog.getStdButtonIndex() == DIALOG_BUTTON_YES || m_Dialog.IsCanceled() || IsSuspend())
			{
				m_Handler.post(m_RunnableFinish);	
				BackReAuthInit();
			}
			break;

		case BACK_CONNECT_SERVICE_INTERUPT	: // メンテナンス
			closeConnectDialog();
			if(m_bStoppedFlag) {
				break;
			}
			m_Dialog.setItemCaption(DIALOG_MESSAGE_ITEM,BsTableGamesAuth3.get().getMessage());
			// With a maintenance URL the dialog offers OK and Cancel, otherwise only OK. The next
			// case reads the buttons by the same test.
			if(BsTableGamesAuth3.get().isExistMaintenanceURL()) {
				m_Dialog.setItemCaption(DIALOG_YES_ITEM,m_Context.getString(R.string.cmn_str_ok));
				m_Dialog.setItemCaption(DIALOG_NO_ITEM,m_Context.getString(R.string.cmn_str_cancel));
			
			} else {
				m_Dialog.setItemCaption(DIALOG_YES_ITEM,m_Context.getString(R.string.cmn_str_ok));
			
			}
			m_Dialog.doShowDialog(1);
			m_nBackConnectState = BACK_CONNECT_SERVICE_INTERUPT_CALL;
			// fall through
		case BACK_CONNECT_SERVICE_INTERUPT_CALL	:
			// With a URL, OK opens it and exits, and Cancel only exits; m_bCallOnStop is not
			// checked in this branch. Without a URL, OK, cancel or a stop exits.
			if(BsTableGamesAuth3.get().isExistMaintenanceURL()) {
				if(m_Dialog.getStdButtonIndex() == DIALOG_BUTTON_YES) {
					m_app.siteJump(m_Context,BsTableGamesAuth3.get().getMaintenanceURL());
					m_Handler.post(m_RunnableFinish);
					BackReAuthInit();
				}
				if(m_Dialog.getStdButtonIndex() == DIALOG_BUTTON_NO || m_Dialog.IsCanceled())
				{
					m_Handler.post(m_RunnableFinish);
					BackReAuthInit();
				}
			} else {
				if(m_Dialog.getStdButtonIndex() == DIALOG_BUTTON_YES || m_Dialog.IsCanceled() || IsSuspend())
				{
					m_Handler.post(m_RunnableFinish);
					BackReAuthInit();
				}
			}
			break;

		case AUTH_STATE_PACKAGE_INIT: {		// パッケージ一覧取得
			// Starts the package-list request. updateConnect is then polled on each tick until the
			// state is FINISH or ERROR.
			String url = m_Context.getString(R.string.url_android_package_list);
			UserDataManager.get().initPackageConnect(url);
			m_nBackConnectState = AUTH_STATE_PACKAGE_CONNECT;
		}
			// fall through
		case AUTH_STATE_PACKAGE_CONNECT: {
			UserDataManager.get().updateConnect();
			UserDataManager.ConnectState state = UserDataManager.get().getConnState();
			if(state == UserDataManager.ConnectState.FINISH) {
				// If the UUID is still null after checkSearchUUID, device takeover is tried next.
				// If a UUID is found, it goes to BsTableGamesAuth3 and login restarts from
				// AUTH_STATE_INIT.
				UserDataManager.get().checkSearchUUID();
				if(UserDataManager.get().getAndroidUUID() == null) {
					m_nBackConnectState = AUTH_STATE_TAKEOVER_INIT;
				} else {
					BsTableGamesAuth3.get().setUUID(UserDataManager.get().getAndroidUUID());
					m_nBackConnectState = AUTH_STATE_INIT;
				}
			} else if(state == UserDataManager.ConnectState.ERROR) {
				m_nBackConnectState = AUTH_STATE_CONNECT_ERR_INIT;
			}
			break;
		}
		case AUTH_STATE_TAKEOVER_INIT: {		// 端末引き継ぎ
			String url = m_Context.getString(R.string.url_android_takeover);
			UserDataManager.get().initTakeOverDeviceConnect(url);
			m_nBackConnectState = AUTH_STATE_TAKEOVER_CONNECT;
		}
			// fall through
		case AUTH_STATE_TAKEOVER_CONNECT: {
			UserDataManager.get().updateConnect();
			UserDataManager.ConnectState state = UserDataManager.get().getConnState();
			// On FINISH the UUID from UserDataManager is handed over and the machine restarts. If
			// that UUID is still null, AUTH_STATE_INIT goes back to the package list once its
			// other conditions pass.
			if(state == UserDataManager.ConnectState.FINISH) {
				BsTableGamesAuth3.get().setUUID(UserDataManager.get().getAndroidUUID());
				m_nBackConnectState = AUTH_STATE_INIT;
			} else if(state == UserDataManager.ConnectState.ERROR) {
				m_nBackConnectState = AUTH_STATE_CONNECT_ERR_INIT;
			}
			break;
		}
		case AUTH_STATE_CONNECT_ERR_INIT:
			closeConnectDialog();
			// While stopped, the state stays here and the dialog is tried again on later ticks.
			if(!m_bStoppedFlag) {
				m_Dialog.setItemCaption(DIALOG_MESSAGE_ITEM, m_Context.getString(R.string.net_common_error));
				m_Dialog.setItemCaption(DIALOG_YES_ITEM,m_Context.getString(R.string.cmn_str_ok));
				m_Dialog.doShowDialog(1);
				m_nBackConnectState = AUTH_STATE_CONNECT_ERROR;
			}
			break;
		case AUTH_STATE_CONNECT_ERROR:
			if(m_Dialog.getStdButtonIndex() == DIALOG_BUTTON_YES || m_Dialog.IsCanceled() || IsSuspend())
			{
				BackReAuthInit();
				m_Handler.post(m_RunnableFinish);
			}
			break;
		default:
			break;
	  }
	}


	/**
	 * Cancels any BsTableGamesAuth3 request and returns to AUTH_STATE_INIT. It also sets
	 * m_bStoppedFlag and m_bRetryStopFlag, so nothing restarts and no dialog shows until a caller
	 * clears them. Callers that want an immediate retry clear both right after it, as
	 * checkReAuthConnect does.
	 */
	public void BackReAuthInit(){//再接続時変数の初期化
		BsTableGamesAuth3.get().cancel();
		m_nBackConnectState=AUTH_STATE_INIT;//はじめから（会員状態のチェック)
		m_nBackRetryState=BACK_RETRY_INIT;//はじめから（会員状態のチェック)
		m_bStoppedFlag=true;              //バックグラウンド遷移によって中止ダイアログの再生成が必要
		m_bRetryStopFlag=true;            //リトライ中断フラグ	
		m_bFrontStateReturn=true;
		m_bMarketBindFlag=true;
		m_bBUAuthFlag=true;
		m_bBTDAuthFlag=false;           	//認証成功状態に無い
		m_bRankingFlag=false;           	//ランキング未送信
		m_bReAuthFlag=false;           	//再認証中かどうか
	}


	public void recoverParam(){
		// When m_bCallOnStop was set, it is cleared, the registration dialogs of
		// NewUserAuthManager are closed, and m_bReAuthFlag is set so that registration or member
		// actions restart login. The retry stop is lifted only while authentication is unfinished,
		// and the stopped flag is always cleared so held dialogs can show.
		if(m_bCallOnStop){
			m_bCallOnStop=false;
			if(!m_bMarketBindFlag || !m_bBUAuthFlag){
				if(m_nBackConnectState==BACK_PRIZE_INIT){
					BackReAuthInit();
				}
				CheckDialogDraw();

			}
			NewUserAuthManager.get().closeRegistDialog(true);
			NewUserAuthManager.get().closeRegistInfoDialog(true);
			m_bReAuthFlag=true;
		}
		if(!IsFinished())m_bRetryStopFlag=false;//認証未完了ならリトライ中断を解除
		m_bStoppedFlag=false;//終了メッセージの再生成要求は取り消す。
	}


	private void CheckDialogDraw(){//ダイアログ再表示要求
		m_bStoppedFlag = false;
	}



	private boolean IsSuspend(){
		// The polling cases use this to leave a dialog wait and reset while m_bCallOnStop is set.
		return m_bCallOnStop;
	}


	public boolean IsFinished(){
		return (m_bBTDAuthFlag);
	}

	 public void siteJumpRegist() {
		 // Opens the registration page with the current UID put into the query.
		 String strURL = String.format("https://portal.example/android/?uid=%s&reg=true", BsTableGamesAuth3.get().getUID());
		 m_app.siteJump(m_Context,strURL);
	 }

	/**
	 * Shows the auth dialog of NewUserAuthManager only when none is already open. Each choice
	 * reports to the optional listener. Restarting login is left to listener.onDialogRegist, which
	 * the callers in this class implement with BackReAuthInit and reauthEvent; the flags are
	 * cleared after that call so the new attempt is not held back. The billing-completed callbacks
	 * do nothing.
	 */
	public void showBillingAuthDialog(final OnAuthDialogListener listener, final boolean showfreeplayflag) {


		if (!m_bShowBillingDialog) {
			m_bShowBillingDialog = true;
			NewUserAuthManager.get().showAuthDialog(new OnAuthSelectDialogListener() {

				@Override
				public void onMEMBER() {
					if (listener != null) {
						listener.onDialogRegist();
					}
					m_bStoppedFlag = false;
					m_bRetryStopFlag = false;
					m_bShowBillingDialog = false;
					if (m_prgConnectDialog == null) {
						m_Handler.post(m_RunnableConnect);
					}
				}

				@Override
				public void onCARRIER_REG() {
					siteJumpRegist();
					if (listener != null) {
						listener.onDialogCancel();
					}
					m_bShowBillingDialog = false;
				}

				@Override
				public void onGOOGLEPLAY_REG() {
					if (listener != null) {
						listener.onDialogRegist();
					}
					m_bStoppedFlag = false;
					m_bRetryStopFlag = false;
					m_bShowBillingDialog = false;
					if (m_prgConnectDialog == null) {

						m_Handler.post(m_RunnableConnect);
					}
				}

				@Override
				public void onFREEPLAY() {
					if (listener != null) {
						listener.onDialogRegist();
					}
					m_bStoppedFlag = false;
					m_bRetryStopFlag = false;
					m_bShowBillingDialog = false;
					if (m_prgConnectDialog == null) {
						m_Handler.post(m_RunnableConnect);
					}
				}

				@Override
				public void onCANCEL() {
					if (listener != null) {
						listener.onDialogCancel();
					}
					m_bStoppedFlag = false;
					m_bRetryStopFlag = false;
					m_bShowBillingDialog = false;
				}

				@Override
				public void onSMARTPASS_REG() {
					siteJumpSmartpassLP();
					if (listener != null) {
						listener.onDialogCancel();
					}
					m_bShowBillingDialog = false;
				}
			}, new OnGoogleBillingCompletedListener() {

				@Override
				public void onSucceeded(BillingReceipt _receipt) {
				}

				@Override
				public void onFailed() {
				}
			}, showfreeplayflag);
		}

	}
	 /**
	  * Returns 0 for null, empty or unparsable text, so a missing or malformed field reads as 0.
	  * For example, "12" gives 12, while "1.5" and " 7" both give 0.
	  */
	 private int	ATOI(String src){
	     	int		nDstNum=0;

	     	if(src == null || src.equals("")) return 0;

	     	try{		// 数値に変換できなければ0
	     		nDstNum = Integer.parseInt(src);
	     	}catch(Exception e){
	     		nDstNum = 0;
	     	}

	     	return(nDstNum);
	}


	/**
	 * Builds a form-style body from the identity fields and four lists from the save data. A null
	 * subscriber id, device id or UID appears as the text "null", because string concatenation
	 * converts it.
	 */
	public String createSendRankData(){
		String dstData;

		String	strIMSI   = m_app.getSubscriberID();		// ＳＩＭカードのＩＤを取得
		dstData = "&imsi="+strIMSI+"&imei="+m_app.getDeviceID()+"&uid="+BsTableGamesAuth3.get().getUID();

		// Prefixing "" turns whatever the list methods return into a String, a null result
		// included.
		String strHaveID =""+m_saveProblemInfo.CreateHavePackIDList();		//所有パック一覧
		String strClearData =""+m_saveProblemInfo.CreateClearPackIDList();	//クリア済みパック一覧
		String strClearTime=""+m_saveProblemInfo.CreateClearTimeList();		//クリアタイム一覧
		String strAnswerFlg=""+m_saveProblemInfo.CreatePointFlgList();		//解答済み一覧
		return dstData+"&get_data="+strHaveID+"&get_clear="+strClearData+"&get_time="+strClearTime+"&get_answer="+strAnswerFlg;

	}

	/**
	 * Holds the ranking numbers parsed by checkRecvRankData. The three-element arrays hold
	 * per-level values, filled at indexes 0 to 2 in the order the reply gives them.
	 */
	class RankingData{
		public int		nTotalPoint;		//トータルポイント
		public int		nRank;           //全体ランキング順位
		public int		nRankTotal;      //ランキングのトータルユーザ数
		public int		nRankNum;        //パック別ランキング順位
		public int		nTotalClearNum;  //累計クリア数

		public int[]		nLevelPoint = new int[3];
		public int[]		nLevelPlayNum = new int[3];
		public int[]		nLevelClearNum = new int[3];
		public String[]	strLevelParcent = new String[3];
		public int[]   	nLevelAvgTime = new int[3];

		public RankingData(){
			init();
		}

		/**
		 * Sets the counters to zero and every level percentage to the text "0.00".
		 */
		public void init(){
			nTotalPoint = 0;
			nRank = 0;
			nRankTotal = 0;
			nRankNum = 0;
			nTotalClearNum = 0;
			ArrayDataInit(nLevelPoint, 0);
			ArrayDataInit(nLevelPlayNum, 0);
			ArrayDataInit(nLevelClearNum, 0);
			ArrayDataInit(strLevelParcent, "0.00");
			ArrayDataInit(nLevelAvgTime, 0);

		}
	}

	/**
	 * Splits the reply on a comma followed by a newline into at most 32 fields. It accepts the
	 * reply only when the first field is "1" and there are at least 21 fields: fields 1 to 5 are
	 * totals, and 6 to 20 form three groups of point, play count, clear count, percentage text and
	 * average time. A reply starting "0" returns false and leaves m_rankData as it was.
	 */
	public boolean checkRecvRankData(String recvData) {
		boolean ret = false;

		String strLine1[] = recvData.split(",\n",32);
		for(int i=0;i<strLine1.length;i++) {
			if(strLine1[i] == null || strLine1[i].equals("")) break;
		}

		if(strLine1[0].equals("1") && strLine1.length > 20) {
			m_rankData.nTotalPoint = ATOI(strLine1[1]);
			m_rankData.nRankTotal = ATOI(strLine1[2]);
			m_rankData.nRank = ATOI(strLine1[3]);
			m_rankData.nTotalClearNum = ATOI(strLine1[4]);
			m_rankData.nRankNum = ATOI(strLine1[5]);

			m_rankData.nLevelPoint[0] = ATOI(strLine1[6]);
			m_rankData.nLevelPlayNum[0] = ATOI(strLine1[7]);
			m_rankData.nLevelClearNum[0] = ATOI(strLine1[8]);
			m_rankData.strLevelParcent[0] = strLine1[9];
			m_rankData.nLevelAvgTime[0] = ATOI(strLine1[10]);
			m_rankData.nLevelPoint[1] = ATOI(strLine1[11]);
			m_rankData.nLevelPlayNum[1] = ATOI(strLine1[12]);
			m_rankData.nLevelClearNum[1] = ATOI(strLine1[13]);
			m_rankData.strLevelParcent[1] = strLine1[14];
			m_rankData.nLevelAvgTime[1] = ATOI(strLine1[15]);
			m_rankData.nLevelPoint[2] = ATOI(strLine1[16]);
			m_rankData.nLevelPlayNum[2] = ATOI(strLine1[17]);
			m_rankData.nLevelClearNum[2] = ATOI(strLine1[18]);
			m_rankData.strLevelParcent[2] = strLine1[19];
			m_rankData.nLevelAvgTime[2] = ATOI(strLine1[20]);
			
			ret = true;
		} 

		return ret;

	}
	
	
	public void ArrayDataInit(int[] buf,int data) {
		Arrays.fill(buf, data);
	}
	
	/**
	 * Also fills String arrays. A value of the wrong type for the array would throw
	 * ArrayStoreException.
	 */
	public void ArrayDataInit(Object[] buf,Object data) {
		Arrays.fill(buf, data);
	}

	public boolean activityResultFlg(int requestCode, int resultCode, Intent data) {
		boolean ret = false;
		// An unfinished login has its stop marker cleared before the result is passed on.
		if(!IsFinished()) {
			m_bCallOnStop = false;
		}
		// Returns true when NewUserAuthManager did not handle the result, leaving it to the
		// caller.
		if(!NewUserAuthManager.get().onActivityResult(requestCode, resultCode, data)) {
			
			ret = true;
		}
		return ret;
	}
	
	public void toProfileAction() {
		// A paid user who is not free sees the avatar notice. An unpaid free user sees the trial
		// notice, whose action opens the billing dialog. Any other mix opens the avatar edit page,
		// but only after authentication has finished.
		if (m_bGooglePaidMember && !m_bFreeMember) {
			avatarInvalidDialog.showDialog(m_app, m_Handler, new Runnable() {
				@Override
				public void run() {}
			});
		} else if (!m_bGooglePaidMember && m_bFreeMember) {
			trialInvalidDialog.showDialog(m_app, m_Handler, new Runnable() {

				@Override
				public void run() {
					showBillingAuthDialog(new OnAuthDialogListener() {

						@Override
						public void onDialogCancel() {
							m_bRetryStopFlag = false;
						}

						@Override
						public void onDialogRegist() {
							BackReAuthInit();
							m_app.reauthEvent();
						}
					}, false);
				}
			}, null, null);
		} else {
			if(IsFinished()) {
				String url = String.format("http://portal.example/android/avatar_edit/?app_id=11&uid=%s", BsTableGamesAuth3.get().getUID());
				m_app.siteJump(m_Context,url);
			}
		}
	}

	public void siteJumpSmartpassLP() {
		String strURL = m_Context.getString(R.string.url_smartpsss_lp);
		m_app.siteJump(m_Context,strURL);
	}

	public void showCatalog()  {
		m_app.siteJump(m_Context,"https://portal.example/googleplay/index.html");
	}
	
	public void callAuthUserManagerDoRegist() {
		// While m_bReAuthFlag is set, login restarts at once. Otherwise the billing dialog is
		// shown, and a registration choice restarts login.
		if (m_bReAuthFlag) {
			checkReAuthConnect();
		} else {
			showBillingAuthDialog(new OnAuthDialogListener() {

				@Override
				public void onDialogCancel() {
					m_bRetryStopFlag = false;
				}

				@Override
				public void onDialogRegist() {
					BackReAuthInit();
					m_app.reauthEvent();
				}
			}, false);
		}
	}

	public void callAuthUserManagerDoMember() {
		// While m_bReAuthFlag is set, login restarts at once instead of calling doMember.
		if (m_bReAuthFlag) {
			checkReAuthConnect();
		} else {
			NewUserAuthManager.get().doMember();
		}
	}

	public void callAuthUserManagerDoFreePlay() {
		NewUserAuthManager.get().doFreePlay();
	}

	/**
	 * Restarts login at once. BackReAuthInit resets the state, then the stop and retry flags it
	 * set are cleared so AUTH_STATE_INIT goes ahead on the next tick, and the connect dialog is
	 * posted if none is open.
	 */
	public void checkReAuthConnect() {
		BackReAuthInit();
		m_app.reauthEvent();
		m_bStoppedFlag = false;
		m_bRetryStopFlag = false;
		m_bShowBillingDialog = false;
		if (m_prgConnectDialog == null) {
			m_Handler.post(m_RunnableConnect);
		}
	}
	
	public String getStringDeviceID() {
		return String.valueOf(m_app.getDeviceID());
	}

}
