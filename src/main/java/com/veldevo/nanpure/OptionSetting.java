/*
 * Keeps game settings in a static int table, stores them in a 1024-byte save.dat file through
 * save() and load(), and builds the options dialog that edits some of them. The constructor stores
 * the activity and context in static fields and builds the first dialog. The static save, load and
 * vibrate methods rely on those fields, so an instance must exist before they are used. Each
 * dialog toggle writes its slot and saves right away. The OK button, the back key and the reset
 * button then call the activity's setOptionData so it picks up the table. The volume seek bar and
 * the volume keys set the music stream directly through AudioManager.
 */
package com.veldevo.nanpure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veldevo.BsSDK.BsFile;
import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.util.Random;

public class OptionSetting {
	/**
	 * Shared settings table, indexed by fixed slot numbers; save() and load() map only some slots
	 * to fixed file offsets, and the rest (slot 30, for example) live only in memory.
	 */
	public static int[] m_nSetting = new int[100]; // config setting
	public static String m_strSUID = "";
	/**
	 * Written as up to 128 bytes at offset 28 of the save file; being private, it is reassigned
	 * only in load().
	 */
	private static String m_strGpTranID = "";	// GoogleplayトランザクションID保存用
	private static ToggleButton m_netToggle;
	private static ToggleButton m_soundflagToggle;
	private static ToggleButton m_vibToggle;
	private static ImageView m_ivPenThumb;
	private static ImageView m_ivBgThumb;
	private static ImageView m_ivSkinThumb;
	
	private static Button m_btnHowto;
	private static Button m_btnMailChange;
	private static Button m_btnTakeOver;
	
	private static ToggleButton m_gcmSettingToggle; 
	private static ToggleButton m_tglGuidBar;
	// オーディオ
	private static AudioManager m_Audio;
	/**
	 * Cached music-stream volume, re-read from AudioManager after each change so it follows the
	 * level the stream reports.
	 */
	private static int m_nAudioVolume;
	private static int m_nAudioVolumeMax;
	private static SeekBar m_volumeSeekBar;
	// バイブレータ
	private static Vibrator m_vibrator;
	
	private static Context m_Context;
	private static ToggleButton m_tglBgMove;
	private static RadioGroup m_rbgBgAction;
	
    public static final int DIALOG_TITLE              = 0;
    public static final int DIALOG_GAME               = 1;
	/**
	 * Static, so every instance and the static save, load and vibrate methods share whatever
	 * activity was last passed to the constructor.
	 */
	private static NanpureMain m_app;
	private static AlertDialog m_optionDialog;
	private static int optionType = 0;
	
	
	public static final int CURSOR_CONTROL_TYPE_A     = 0;
	public static final int CURSOR_CONTROL_TYPE_B     = 1;
	public static final int CURSOR_CONTROL_MAX = 2;
	public static final int CURSOR_SPEED_LEVEL_MAX = 10;
	public static final int CURSOR_SPEED_LEVEL_MAX_HALF = 5;
	public static final int PLAY_CONTROL_TYPE_B = 0;
	public static final int PLAY_CONTROL_TYPE_A = 2;
	public static final int PLAY_CONTROL_TYPE_C = 3;
	public static final int PLAY_CONTROL_MAX = 4;
	public static final int SKIN_TYPE_OFF = 0;
	public static final int SKIN_TYPE_FLAT = 1;
	public static final int SKIN_TYPE_BOX = 2;

	public static final int BG_ACTION_ID_1 = 0;
	public static final int BG_ACTION_ID_2 = 1;
	public static final int BG_ACTION_ID_3 = 2;
	public static final int BG_ACTION_ID_4 = 3;
	/**
	 * BG_ACTION_ID_RAND makes setBgAction pick one of the four fixed actions at random;
	 * BG_ACTION_ID_MAX counts all five IDs, the random one included.
	 */
	public static final int BG_ACTION_ID_RAND = 4;
	public static final int BG_ACTION_ID_MAX = 5;
	
	public OptionSetting(NanpureMain activity) {
		
		// The context must be set before createOptionDialog runs, because it uses the context for
		// AudioManager and for strings; the vibrator is fetched last, so vibrateStart does nothing
		// until the constructor finishes.
		m_app = activity;
		m_Context=activity;
	    optionType = OptionSetting.DIALOG_TITLE;
	    m_optionDialog = createOptionDialog();
	    m_vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
	}
	

	/**
	 * The dialog is rebuilt on every show so its controls reflect the current m_nSetting values and stream
	 * volume.
	 */
	public void showOptionDialog(int dialogType) {
		m_optionDialog = null;
		optionType = dialogType;
		m_optionDialog = createOptionDialog();
        if (m_optionDialog != null) {
        	m_optionDialog.show();
        }
	}
	
	/**
	 * オプションダイアログ変更イベント
	 * オプションダイアログの内部データを生成する
	 */
	private AlertDialog createOptionDialog() {
		 
		AlertDialog dialog = null;
		// Volume and its maximum are read fresh on every build, so the seek bar range runs from 0
		// to the current STREAM_MUSIC maximum.
		m_Audio = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
		m_nAudioVolume = m_Audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		m_nAudioVolumeMax = m_Audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		LayoutInflater factory = LayoutInflater.from(m_app);
		View entryView;
		
		// ユーザＩＤ設定
		entryView = factory.inflate(R.layout.option_au, null);
		String strUserID;
		strUserID = BsTableGamesAuth3.get().getUserID();
		TextView textView = (TextView) entryView.findViewById(R.id.label_userid_core);
		// A null or empty user ID shows the dash placeholder instead.
		if (strUserID != null && strUserID.equals("") == false) {
			textView.setText(strUserID);
		} else {
			textView.setText("----------------");
		}
		
		m_volumeSeekBar = (SeekBar)entryView.findViewById(R.id.volume_seek_bar);
		m_volumeSeekBar.setMax(m_nAudioVolumeMax);
		m_volumeSeekBar.setProgress(m_nAudioVolume);
		
		// Each drag step writes straight to the music stream with the system volume UI shown;
		// volume changes are not held back until OK.
		m_volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	
            	m_nAudioVolume = progress;

            	m_Audio=(AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
            	m_Audio.setStreamVolume(AudioManager.STREAM_MUSIC, m_nAudioVolume, AudioManager.FLAG_SHOW_UI);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
		
		m_soundflagToggle = (ToggleButton)entryView.findViewById(R.id.soundflag_button);
		// 内部データからチェックボックスの状態をセット
		m_soundflagToggle.setChecked(OptionSetting.m_nSetting[6] == 1);
		
		m_soundflagToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (m_soundflagToggle.isChecked() == true) {
            		setSoundFlag(true);
            	}else {
            		setSoundFlag(false);
            	}
            	// Saved at once, so the choice survives even if the dialog is later closed some
            	// other way.
            	OptionSetting.save();
            }
        });

		setupNanpureOption(entryView);
		
		m_vibToggle = (ToggleButton)entryView.findViewById(R.id.vibration_button);
		// 内部データからチェックボックスの状態をセット
		m_vibToggle.setChecked(getVibFlag());
		
		m_vibToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (m_vibToggle.isChecked() == true) {
            		setVibFlag(true);
            		// The 300 ms buzz runs only after slot 5 is set to 1, and vibrateStart still
            		// skips it when the ringer is silent.
            		vibrateStart(300);
            	}else {
            		setVibFlag(false);
            	}
            	OptionSetting.save();
            }
        });

		setupNanpureOption(entryView);
		
		if("googlePlay".equals("smartpass")){
			// スマートパスでは遊び方を非表示にする
			View v;
			v = entryView.findViewById(R.id.TableLayout_howto);
			v.setVisibility(View.GONE);
		}	
		else{
			m_btnHowto = (Button)entryView.findViewById(R.id.howto_button);
			m_btnHowto.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	// The options dialog is closed first; the activity then opens the how-to
	            	// screen on its own.
	            	m_optionDialog.dismiss();
	            	m_app.showHowtoDialog();
	            }
	        });
		}
		
		m_btnMailChange = (Button)entryView.findViewById(R.id.mailchange_button);
		m_btnMailChange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	m_optionDialog.dismiss();
        		PrizeManager.get().executeInputNameAndMail(1);	// 1 is mail change
        		m_app.setPrizeProcess();
            }
        });
		m_btnTakeOver = (Button)entryView.findViewById(R.id.takeover_button);
		m_btnTakeOver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	m_optionDialog.dismiss();
        		m_app.setTakeoverProcess();
            }
        });

		// OK, the back key and the negative button all end in optionDialogApplyEvent, so the
		// activity re-reads the table; the negative button first resets the defaults.
		dialog = new AlertDialog.Builder(m_app)
							.setTitle(m_Context.getString(R.string.menu_option))
		                    .setView(entryView)

							.setPositiveButton(
							"OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									m_optionDialog.dismiss();
									optionDialogApplyEvent();
								}
							})
							// 初期設定ボタンを押した時の処理
							.setNegativeButton("初期設定", new DialogInterface.OnClickListener() {               	
								public void onClick(DialogInterface dialog, int whichButton) {
					            	// No explicit dismiss is needed here, because an AlertDialog
					            	// button click closes the dialog by default.
					            	resetOptionSettings();
					            	optionDialogApplyEvent();
					            }
					        })
					        .setOnKeyListener(new DialogInterface.OnKeyListener() {
					        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
					        		// Only ACTION_DOWN is acted on, so one key press changes the
					        		// volume by one step instead of acting again on ACTION_UP.
					        		if(event.getAction()==KeyEvent.ACTION_DOWN){
					        			switch(keyCode){
					        				case KeyEvent.KEYCODE_VOLUME_UP:
					        				case KeyEvent.KEYCODE_VOLUME_DOWN:
					        					audioVolumeChange(keyCode);
					        					break;
					        				case KeyEvent.KEYCODE_BACK:
												m_optionDialog.dismiss();
												optionDialogApplyEvent();
					        					break;
					        			}
					        		}
					        		// 上記以外のキーの処理はキャンセル
					        		return true;
					        	}
					        })
							.create();

		return dialog;
	}

	/**
	 * オプションダイアログの設定を本体に反映する
	 */
	private void optionDialogApplyEvent() {
		// The activity reads m_nSetting itself; nothing is passed here.
		m_app.setOptionData();
	}

	/**
	 * 現在のオプション設定dialogを取得
	 */
	public AlertDialog getOptionDialog() {

		if (m_optionDialog == null) {
			return null;
		} else {
			return m_optionDialog;
		}
	}
	
	/**
	 * オプションdialog再作成
	 */
	public void remakeOptionDialog() {
		// まずは解放
		if (m_optionDialog != null) {
			// The old dialog is dismissed before a new one is built, so the two are never on
			// screen together.
			m_optionDialog.dismiss();
			m_optionDialog = null;
		}
		m_optionDialog = createOptionDialog();
        if (m_optionDialog != null) {
        	m_optionDialog.show();
        }
	}
	
	/**
	 * オーディオマネージャを取得
	 */
	public AudioManager getAudioManager() {
		if (m_Audio == null){
			return null;
		}else{
			return m_Audio; 
		}
	}
	
	
	/**
	 * デバイス側ボタンから音量を変更した場合
	 */
	public void audioVolumeChange(int keyCode) {
		
		
		// Example: with a maximum of 15 and a volume of 15, UP gives 16, which is clamped back to
		// 15; DOWN at 0 stays at 0.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			m_nAudioVolume++;
			if (m_nAudioVolume > m_nAudioVolumeMax) {
				m_nAudioVolume = m_nAudioVolumeMax;
			}
		}else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			m_nAudioVolume--;
			if (m_nAudioVolume < 0) {
				m_nAudioVolume = 0;
			}			
		}
		
    	// The volume is set and then re-read, so the cached value is what the stream reports;
    	// moving the seek bar can fire onProgressChanged, which sets the same volume again.
    	m_Audio.setStreamVolume(AudioManager.STREAM_MUSIC, m_nAudioVolume, AudioManager.FLAG_SHOW_UI);
		m_Audio = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
		m_nAudioVolume = m_Audio.getStreamVolume(AudioManager.STREAM_MUSIC);	//再取得
		m_volumeSeekBar.setProgress(m_nAudioVolume);
	}
	
	
	/**
	 * オーディオボリュームを変更 
	 * コンフィグダイアログがON時：ダイアログをＯＦＦにしたときに状態反映
	 * コンフィグダイアログがOFF時：サウンドＯＮＯＦＦメニュー選択結果で状態反映 
	 */
	public void setAudioVolume(boolean flg) {
		// A muted stream forces the off path, so asking for sound while muted leaves the volume at
		// 0 and the sound flag off.
		int nowVol = m_Audio.getStreamVolume(AudioManager.STREAM_MUSIC); 
		if (nowVol <= 0) {
			flg = false;	// もし、すでにマナーONであれば、無視
		}
		
		if (flg == true) {
			// ONにした場合、最大音量の１／３に設定
			m_nAudioVolume = m_nAudioVolumeMax / 3;
		}

		if (flg == true) {
			m_Audio.setStreamVolume(AudioManager.STREAM_MUSIC, m_nAudioVolume, AudioManager.FLAG_SHOW_UI);
			m_Audio = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
			m_nAudioVolume = m_Audio.getStreamVolume(AudioManager.STREAM_MUSIC);	//再取得
			m_volumeSeekBar.setProgress(m_nAudioVolume);
		}
		
		// 結果をトグルに合わせる
		if (flg == true) {
			setSoundFlag(true);
		}else {
			setSoundFlag(false);
		}
	}
	
	
	/**
	 * ネットワーク使用許可のON/OFF
	 */
	public void setEnableNetConf(boolean flg) {
		// The network flag goes to slot 4 and is saved at once, unlike the bare setters below.
		setNetConfFlag(flg);

		save();
	}
	/**
	 * ナンプレ固有のオプション 
	 */
	public void setupNanpureOption(View entryView) {
		
		// Slot 62 is the board guide; only 1 shows the toggle as on.
		m_tglGuidBar = (ToggleButton)entryView.findViewById(R.id.guid_bar_button);
		m_tglGuidBar.setChecked(getGuidBar() == 1);

		m_tglGuidBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (m_tglGuidBar.isChecked() == true) {
            		setGuidBar(1);	// ON
            	}else {
            		setGuidBar(0);	// OFF
            	}
            	save();
            }
        });
	}
	
	/**
	 * オプション設定を初期化
	 */
	public void resetOptionSettings() {
		// setSoundFlag() also restarts or stops the BGM and saves, while the other two setters
		// change only memory, so the file is saved again once all three are reset.
		setSoundFlag(true);
		m_soundflagToggle.setChecked(true);
		setVibFlag(true);
		m_vibToggle.setChecked(getVibFlag());
		setGuidBar(1);
		m_tglGuidBar.setChecked(getGuidBar() == 1);
		save();
	}
	
	/**
	 * セーブデータの新規作成＆初期化処理
	 * 1.セーブデータ保存先に初めてアプリ起動したかたのための処理
	 * 2.セーブデータロード時のデータ異常時
	 */
	public static void initNanpureSaveData() {
		// Only these slots are reset; other m_nSetting entries keep their current values.
		m_nSetting[25] = 0;
		// The default background action is random, and slot 27 starts at half speed, which is 5.
		m_nSetting[26] = BG_ACTION_ID_RAND;
		m_nSetting[31] = 1;
		m_nSetting[27] = CURSOR_SPEED_LEVEL_MAX_HALF;
		
		m_nSetting[47] = PLAY_CONTROL_TYPE_B;		// プレイコントローラ配置
		m_nSetting[6] = 1;
		m_nSetting[5] = 1;

		m_nSetting[51] = 0;	//BGM状態
		m_nSetting[52] = 0;	//BGモーション状態
		// -1 means no continue; load() also turns a stored 0 back into -1.
		m_nSetting[53] = -1;	//コンティニュー状態
		m_nSetting[54] = 0;	//ゲームステータス
		m_nSetting[55] = 0; //get hint count
		m_nSetting[62] = 1;

	}
	
	
	/**
	 * settingテーブル内容をファイルに保存
	 */
	public static void save() {
		byte[] buf = new byte[1024];
		int i;
		int addr = 0;
		int len;
		// load() accepts a file only when its first int equals this code; any other value makes it
		// reset and rewrite the file.
		int nSaveCode = 1;	// セーブデータが途中での仕様変更に対するフラグ。
		byte[] tran_buf;

		// Fixed layout of the 1024-byte file, with each int taking 4 bytes: the code at 0, the six
		// ints at 4-27, the transaction ID at 28-155, and the ints from m_nSetting[25] through m_nSetting[60] at
		// 156-211.
		BsFile.intToByte(buf, addr, nSaveCode);		// バージョンチェック
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[6]);	// トグルボタン(ルール説明・ＢＧＭ）
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[7]);	// 未使用
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[5]);	// トグルボタン（効果音・バイブレーション）
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[4]);	// １ＳｔｅｐＭｏｄｅ
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[9]);	// 未使用
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[24]);	// ＡＵ購入リスト更新フラグ
		addr += 4;
		// Googleplayトランザクション保存
		tran_buf = m_strGpTranID.getBytes();
		len = tran_buf.length;
		for(i=0;i<128;i++){
			if(i<len){
				buf[i+28] = tran_buf[i];
			}
			else{
				buf[i+28] = 0;
			}
		}
		addr += 128;
		BsFile.intToByte(buf, addr, m_nSetting[25]);	// 未使用
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[26]);	// ＢＧ花火　動作指定
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[31]);	// ＢＧモーション設定
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[27]);	// ＢＧ営業　動作指定
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[47]);	// プレイコントローラー配置
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[48]);	// 未使用
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[51]);	// BGM状態
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[52]);	// BGモーション状態
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[53]);	// コンティニュー状態
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[54]);	// ゲームステータス
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[55]);	// ヒント残り
		addr += 4;

		BsFile.intToByte(buf, addr, m_nSetting[58]);	//iniFileで設定された商品IN
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[59]);	//商品OUT（テスト表示）
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[60]);	//商品アクセスカウンタ(0カウントでアイコン表示)
		addr += 4;
		
		// The one-byte flag sits at offset 212; load() skips it, so it is written but never read
		// back.
		if(WebAuth.isFreeMember()){

			buf[addr] = 1;					//会員情報プレゼントフラグ  1:無料会員表示します │ 0:会員の状態によってOKサーバーアクセス
		}else{
			buf[addr] = 0;
		}
		addr ++;
		
		// 128 reserved zero bytes fill offsets 213 to 340, the same block that load() skips.
		for(i=0;i<128;i++){
			buf[i+213] = 0;
		}
		addr += 128;
		
		// The tail holds m_nSetting[61] at 341, the GCM flag at 345 and m_nSetting[62] at 349, for 353 bytes used;
		// the rest of the buffer stays zero.
		BsFile.intToByte(buf, addr, m_nSetting[61]);	//賞品プレゼントAPIを呼び出したか
		addr += 4;
		// The GCM dialog flag comes from WebAuth rather than from m_nSetting.
		BsFile.intToByte(buf, addr, (WebAuth.m_bGCMSettingDialog == true) ? 1 : 0);
		addr += 4;
		BsFile.intToByte(buf, addr, m_nSetting[62]);	//盤面ガイド表示	1:表示, 0:非表示
		addr += 4;
		BsFile.write(m_Context, "save.dat", buf, buf.length);
	}

	/**
	 * ファイルに保存したsettingテーブル内容をロード
	 */
	public static void load() {
		byte[] buf = new byte[1024];
		int addr = 0;
		int nSaveCode = 0;
		int nLen = buf.length;
		int ret;
		int work;

		// Two values choose the path: return 0 with code 1 loads the file, return -1 recreates it,
		// and anything else (including a good read with the wrong code) resets the defaults and
		// rewrites the file.
		ret = BsFile.read(m_Context, "save.dat", buf, nLen);
		nSaveCode = BsFile.byteToInt(buf, addr);
		if (ret == 0 && nSaveCode == 1) {
			addr = 4;
			m_nSetting[6] = BsFile.byteToInt(buf, addr);	// トグルボタン(ルール説明・ＢＧＭ）
			addr += 4;
			m_nSetting[7] = BsFile.byteToInt(buf, addr);	// 未使用
			addr += 4;
			m_nSetting[5] = BsFile.byteToInt(buf, addr);	// トグルボタン（効果音・バイブレーション）
			addr += 4;
			m_nSetting[4] = BsFile.byteToInt(buf, addr);	// １ＳｔｅｐＭｏｄｅ
			addr += 4;
			m_nSetting[9] = BsFile.byteToInt(buf, addr);	// 未使用
			addr += 4;
			m_nSetting[24] = BsFile.byteToInt(buf, addr);	// ＡＵ購入リスト更新フラグ
			addr += 4;
			
			m_strGpTranID = "";
			for (int i = 0; i < 128; i++) {
				// Each byte becomes one char, sign-extended above 127, so only single-byte text
				// comes back unchanged; trim() drops the zero padding and any edge spaces.
				m_strGpTranID += (char)buf[i+28];
			}
			m_strGpTranID = m_strGpTranID.trim();	// Googleplayトランザクション"no_data"
			addr += 128;
			m_nSetting[25] = BsFile.byteToInt(buf, addr);	// 未使用
			addr += 4;

			m_nSetting[26] = BsFile.byteToInt(buf, addr);	// ＢＧ花火　動作指定
			addr += 4;
			m_nSetting[31] = BsFile.byteToInt(buf, addr);	// ＢＧモーション設定
			addr += 4;
			m_nSetting[27] = BsFile.byteToInt(buf, addr);	// ＢＧ営業　動作指定
			addr += 4;
			m_nSetting[47] = BsFile.byteToInt(buf, addr);	// プレイコントローラー配置
			addr += 4;
			m_nSetting[48] = BsFile.byteToInt(buf, addr);	// 未使用
			addr += 4;
			m_nSetting[51] = BsFile.byteToInt(buf, addr);	// BGM状態
			addr += 4;
			m_nSetting[52] = BsFile.byteToInt(buf, addr);	// BGモーション状態
			addr += 4;
			m_nSetting[53] = BsFile.byteToInt(buf, addr);	// コンティニュー状態
			addr += 4;
			m_nSetting[54] = BsFile.byteToInt(buf, addr);	// ゲームステータス
			addr += 4;
			m_nSetting[55] = BsFile.byteToInt(buf, addr);	// ヒント
			addr += 4;
			// A stored continue state of 0 is turned into -1, the value initNanpureSaveData uses.
			if( m_nSetting[53] == 0 ){
				m_nSetting[53] = -1;
			}
			m_nSetting[58] = BsFile.byteToInt(buf, addr);	//iniFileで設定された商品IN
			addr += 4;
			m_nSetting[59] = BsFile.byteToInt(buf, addr);	//商品OUT（テスト表示）
			addr += 4;
			m_nSetting[60] = BsFile.byteToInt(buf, addr);	//商品アクセスカウンタ(0カウントでアイコン表示)

			addr += 4;
			
			// 会員情報フラグと予備領域は読み飛ばす
			addr += 1;
			addr += 128;
			
			m_nSetting[61] = BsFile.byteToInt(buf, addr);	//商品アクセスカウンタ
			addr += 4;
			work = BsFile.byteToInt(buf, addr);	//GCMダイアログ表示
			addr += 4;
			m_nSetting[62] = BsFile.byteToInt(buf, addr);	//盤面アイコン表示
			addr += 4;
			// The GCM flag is applied to WebAuth only after every field has been read.
			WebAuth.m_bGCMSettingDialog = (work == 1) ? true : false;
//	バージョンアップで増える項目はここへ				
			
		}
		else if (ret == -1) {
			//ファイルがない場合はインストール時の保存先記録用ダイアログ表示
			BsFile.deleteFile(m_Context, "save.dat");	//誤った設定などをされた場合新しくはき直す
			// When the file is missing, the listed slots are reset and a new file is written, so a
			// later load can take the first branch.
			initNanpureSaveData();
			save();
			
		} else {
			// バージョンエラー
			initNanpureSaveData();
			
			save();
		}
	}
	
	
	/**
	 * サウンドフラグ設定
	 * サウンドフラグの内部データを更新する
	 */
	public void setSoundFlag(boolean flg) {

		// Playback follows the flag at once: 1 restarts the BGM, 0 stops all sound, and the file
		// is saved either way.
		m_nSetting[6] = flg ? 1 : 0;
		
		if (m_nSetting[6] == 1) {
			m_app.restartBgm();
		}else {
			m_app.stopAllSound();
		}
		save();
	}
	/**
	 * バイブレーションフラグ設定
	 */
	public static void setVibFlag(boolean flg) {
		// Changes only memory; callers such as the vibration toggle and resetOptionSettings call
		// save() themselves.
		m_nSetting[5] = flg ? 1 : 0;
	}
	/**
	 * バイブレーションフラグ取得
	 * @return　フラグ
	 */
	public static boolean getVibFlag() {
		// Only exactly 1 counts as on, so a corrupt value reads as off.
		return m_nSetting[5] == 1 ? true : false;
	}
	
	/**
	 * ネットワークフラグ設定
	 */
	public void setNetConfFlag(boolean flg) {
		m_nSetting[4] = flg ? 1 : 0;
	}
	/**
	 * ネットワークフラグ取得
	 */
	public boolean getNetConfFlag() {
		return (m_nSetting[4] == 1) ? true : false;
	}
	
	/**
	 * 盤面ガイド切り替え
	 */
	public void setGuidBar(int type) {
		// Changes only memory; the guide toggle and resetOptionSettings call save() afterwards.
		m_nSetting[62] = type;
	}
	
	/**
	 * 盤面ガイド取得
	 */
	public int getGuidBar() {
		return m_nSetting[62];
	}
	
	/**
	 * 背景モーション切り替え
	 */
	public void setBgMove(int type){
		// Slot 31 is stored in the file, but only when save() is next called.
		m_nSetting[31] = type; 
	}
	/**
	 * 背景モーション取得
	 * @return　フラグ
	 */
	public int getBgMove(){
		return m_nSetting[31];
	}
	
	/**
	 * BG動作指定
	 */
	public void setBgAction(int type){
		
		m_nSetting[26] = type;
		if (m_nSetting[26] == BG_ACTION_ID_RAND) {
			// get_rand(4) returns 0 to 3, so the random choice lands on one of BG_ACTION_ID_1 to 4
			// in slot 30; a fixed choice copies its own ID into that slot.
			m_nSetting[30] = 0 + get_rand(BG_ACTION_ID_MAX - 1);
		}
		else {
			m_nSetting[30] = 0 + m_nSetting[26];
		}
	}
	/**
	 * BG動作指定
	 * @return　フラグ
	 */
	public int getBgAction() {
		return m_nSetting[26];
	}
	
	/**
	 * 乱数
	 * @param max	最大値
	 * @return		加工された乱数
	 */
	int get_rand(int max){
		Random r = new Random(System.currentTimeMillis());
		// The shift clears the sign bit so the remainder is never negative; a max of 0 would throw
		// ArithmeticException. A new generator is seeded with the current time on each call, so
		// two calls in the same millisecond return the same value.
		int val = (r.nextInt() >>> 1)% max;
		return val;
	}
	
	
	/**
	 * バイブレーション制御
	 * ONにしたままOFFにしないとマナーモードになっていてもOFFにならない
	 */
	public static void vibrateStart(int time) {
		
		// 許可を取ってあるかどうか・オーディオマネージャがマナーモードかどうかチェック
		if(   (  m_vibrator != null     ) 
		    &&( ( m_Audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) ) ){
			if( getVibFlag() ){		// アプリ側設定
				m_vibrator.vibrate(time);
			}
		}
	}

	
	/**
	 * バイブレーション制御
	 */
	public static void vibrateStop() {
		if (m_vibrator != null) {
			// Cancel stops any vibration still running from vibrateStart, whatever its remaining
			// time.
			m_vibrator.cancel();
		}
	}
}
