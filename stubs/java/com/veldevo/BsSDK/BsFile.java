// 代替実装: メーカー SDK の BsFile の代わり。本物は入手できないため、呼ばれるメンバーだけを持つ。
package com.veldevo.BsSDK;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BsFile {
	// 4バイト ビッグエンディアンで書き込む
	public static void intToByte(byte[] buf, int addr, int value) {
		buf[addr] = (byte)(value >>> 24);
		buf[addr + 1] = (byte)(value >>> 16);
		buf[addr + 2] = (byte)(value >>> 8);
		buf[addr + 3] = (byte)value;
	}

	// 4バイト ビッグエンディアンで読み込む
	public static int byteToInt(byte[] buf, int addr) {
		return ((buf[addr] & 0xff) << 24) | ((buf[addr + 1] & 0xff) << 16)
				| ((buf[addr + 2] & 0xff) << 8) | (buf[addr + 3] & 0xff);
	}

	// 0:成功, -1:失敗
	public static int write(Context ctx, String name, byte[] buf, int len) {
		try (FileOutputStream out = ctx.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(buf, 0, len);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	// 0:len バイト読めた, -1:ファイルなし, -2:短い・読み込み失敗
	public static int read(Context ctx, String name, byte[] buf, int len) {
		try (FileInputStream in = ctx.openFileInput(name)) {
			int nRead = 0;
			while (nRead < len) {
				int n = in.read(buf, nRead, len - nRead);
				if (n < 0) return -2;
				nRead += n;
			}
			return 0;
		} catch (FileNotFoundException e) {
			return -1;
		} catch (IOException e) {
			return -2;
		}
	}

	public static boolean deleteFile(Context ctx, String name) {
		return ctx.deleteFile(name);
	}

	// ファイルがなければ 0
	public static long getFileSize(Context ctx, String name) {
		return ctx.getFileStreamPath(name).length();
	}
}
