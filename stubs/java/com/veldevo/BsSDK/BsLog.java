// 代替実装: メーカー SDK の BsLog の代わり。本物は入手できないため、呼ばれるメンバーだけを持つ。
package com.veldevo.BsSDK;

import android.util.Log;

public class BsLog {
	private static volatile boolean m_bEnable = false;	// 既定は無効

	public static boolean isEnable() {
		return m_bEnable;
	}

	public static void setEnable(boolean enable) {
		m_bEnable = enable;
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
