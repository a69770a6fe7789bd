/*
 * Keeps a fixed table of up to 700 saved puzzle packs as nine parallel int arrays and persists it
 * to one binary file through BsFile. Init allocates everything and must run before any other call.
 * GetBytes and SetByteData serialize and parse the same fixed layout: a pack count, then every
 * slot in full. FileLoad fills the table from disk and rewrites an empty table when reading fails.
 * Slot accessors bound-check against the 700-slot capacity, while the list builders and DeleteData
 * work on the first m_nPackNum slots.
 */
package com.veldevo.nanpure;

import android.content.Context;

import com.veldevo.BsSDK.BsFile;

import java.util.Arrays;

public class SaveProblemInfo {
	/**
	 * Values kept in m_nStatus; a reset or empty slot holds 0, and the list builders treat CLEAR
	 * and CLEAR_NOPOINT alike as cleared.
	 */
	public static final int STATUS_NEW				= 1;
	public static final int STATUS_BUY				= 2;
	public static final int STATUS_CLEAR			= 3;
	public static final int STATUS_CLEAR_NOPOINT	= 4;
	
	/**
	 * Packs per folder, used as the divisor in GetFolderNum.
	 */
	public static final int FOLDER_IN_NUM		= 20;
	public static final int FOLDER_MAX_1PAGE	= 12;
	public static final int FOLDER_MAX_NUM		= 35;	// フォルダの最大保存数
	public static final int PRISET_PROBLEM_NUM	= 20;
	public static final int SAVE_PROBLEM_FILE_MAX	= 700;
	/**
	 * Size of the serialized table: a 4-byte count plus 700 slots × 9 ints × 4 bytes, so 4 + 25200
	 * = 25204; both constants hold that value.
	 */
	public static final int PROBLEM_FILE_SIZE_OLD	= 25204;
	public static final int PROBLEM_FILE_SIZE		= 25204;
	
	public static final String FILE_NAME_PROBLEM_INFO = "problem_info.dat";
	
	public static final int PRISET_PROBLEM_001 = R.string.priset_problem_001;
	public static final int PRISET_PROBLEM_002 = R.string.priset_problem_002;
	public static final int PRISET_PROBLEM_003 = R.string.priset_problem_003;
	public static final int PRISET_PROBLEM_004 = R.string.priset_problem_004;
	public static final int PRISET_PROBLEM_005 = R.string.priset_problem_005;
	public static final int PRISET_PROBLEM_006 = R.string.priset_problem_006;
	public static final int PRISET_PROBLEM_007 = R.string.priset_problem_007;
	public static final int PRISET_PROBLEM_008 = R.string.priset_problem_008;
	public static final int PRISET_PROBLEM_009 = R.string.priset_problem_009;
	public static final int PRISET_PROBLEM_010 = R.string.priset_problem_010;
	public static final int PRISET_PROBLEM_011 = R.string.priset_problem_011;
	public static final int PRISET_PROBLEM_012 = R.string.priset_problem_012;
	public static final int PRISET_PROBLEM_013 = R.string.priset_problem_013;
	public static final int PRISET_PROBLEM_014 = R.string.priset_problem_014;
	public static final int PRISET_PROBLEM_015 = R.string.priset_problem_015;
	public static final int PRISET_PROBLEM_016 = R.string.priset_problem_016;
	public static final int PRISET_PROBLEM_017 = R.string.priset_problem_017;
	public static final int PRISET_PROBLEM_018 = R.string.priset_problem_018;
	public static final int PRISET_PROBLEM_019 = R.string.priset_problem_019;
	public static final int PRISET_PROBLEM_020 = R.string.priset_problem_020;
	
	/**
	 * Ints per slot; it sets the length of the GetDataIntArray result and matches the nine fields
	 * written per slot in GetBytes.
	 */
	public static final int PARAM_MAX			= 9;
	
	/**
	 * Slot i across all nine arrays describes one pack; all are sized SAVE_PROBLEM_FILE_MAX and
	 * stay null until Init.
	 */
	private int[] m_nPackID;
	private int[] m_nPackLevel;
	private int[] m_nGetDate;
	private int[] m_nPackTime;
	private int[] m_nStatus;
	private int[] m_nClearTime;
	private int[] m_nTryNum;
	private int[] m_nClearNum;
	/**
	 * AddPackNum and SubPackNum clamp this to 0..700, but SetByteData loads it from the file as
	 * stored.
	 */
	private int m_nPackNum;			// パックの保存総数
	/**
	 * Only written by GetFolderNum, never serialized.
	 */
	private int m_nFolderNum;		// フォルダの保存総数
	private int[] m_nPointFlg;
	
	/**
	 * Shared serialization buffer; GetBytes returns this same array, so its contents change on the
	 * next GetBytes or FileLoad.
	 */
	private byte[] m_ucBuf;
	
	/**
	 * FileLoad also calls this after a failed read; clear time starts at 9999 instead of 0, the
	 * same value ResetData uses for an empty slot.
	 */
	public void Init(){
		m_ucBuf = new byte[PROBLEM_FILE_SIZE];
		ArrayDataInit(m_ucBuf, (byte)0);
		
		m_nPackID = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nPackID, 0);
		m_nPackLevel = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nPackLevel, 0);
		m_nGetDate = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nGetDate, 0);
		m_nPackTime = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nPackTime, 0);
		m_nStatus = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nStatus, 0);
		m_nClearTime = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nClearTime, 9999);
		m_nPointFlg = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nPointFlg, 0);
		m_nTryNum = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nTryNum, 0);
		m_nClearNum = new int[SAVE_PROBLEM_FILE_MAX];
		ArrayDataInit(m_nClearNum, 0);
		
		m_nPackNum = 0;
		m_nFolderNum = 0;
	}
	
	// 保有パックID一覧をリストで返す
	public String CreateHavePackIDList(){
		// Example: IDs 12 and 40 in slots 0 and 1 give "12,40,"; every entry ends with a comma,
		// and a count of 0 gives an empty string.
		String strList = "";
		for(int i = 0; i < m_nPackNum; i++){
			strList += m_nPackID[i] + ",";
		}
		return strList;
	}

	// クリアフラグが立っているパックIDリストを返す
	public String CreateClearPackIDList(){
		String strList = "";
		for(int i = 0; i < m_nPackNum; i++){
			// The ID, clear-time and point-flag lists use this same filter over the same slots, so
			// their nth entries describe the same pack.
			if(m_nStatus[i] == STATUS_CLEAR || m_nStatus[i] == STATUS_CLEAR_NOPOINT){
				strList += m_nPackID[i] + ",";
			}
		}
		return strList;
	}
	
	// クリアタイムリスト
	public String CreateClearTimeList(){
		String strList = "";
		for(int i = 0; i < m_nPackNum; i++){
			if(m_nStatus[i] == STATUS_CLEAR || m_nStatus[i] == STATUS_CLEAR_NOPOINT){
				strList += m_nClearTime[i] + ",";
			}
		}
		return strList;
	}
	
	// PointFlgリスト
	public String CreatePointFlgList(){
		String strList = "";
		for(int i = 0; i < m_nPackNum; i++){
			if(m_nStatus[i] == STATUS_CLEAR || m_nStatus[i] == STATUS_CLEAR_NOPOINT){
				strList += m_nPointFlg[i] + ",";
			}
		}
		return strList;
	}
	
	// 問題保存数を増やす
	public void AddPackNum(){
		m_nPackNum++;
		if(m_nPackNum > SAVE_PROBLEM_FILE_MAX){
			m_nPackNum = SAVE_PROBLEM_FILE_MAX;
		}
	}
	// 問題保存数を減らす
	public void SubPackNum(){
		// Only the count changes; slot contents stay until ResetData or DeleteData clears them.
		m_nPackNum--;
		if(m_nPackNum < 0){
			m_nPackNum = 0;
		}
	}
	
	// 保存総数を取得する
	public int GetPackNum(){
		return m_nPackNum;
	}
	
	// 保存総フォルダーを取得する
	public int GetFolderNum(){
		// Ceiling division: 41 packs give 41 / 20 = 2 with remainder 1, so 3 folders; 40 give 2; 0
		// give 0.
		int nRest = m_nPackNum % FOLDER_IN_NUM; 
		m_nFolderNum = m_nPackNum / FOLDER_IN_NUM;
		if(nRest != 0){
			m_nFolderNum++;
		}
		return m_nFolderNum;
	}

	/**
	 * Like the other getters, this checks the index against capacity, not m_nPackNum, so a slot
	 * past the count reads back its reset values; an out-of-range index gives 0.
	 */
	public int GetPackID(final int nIndex){
		if(true == IsIndexOK(nIndex)){
			return m_nPackID[nIndex];
		}else{
			return 0;
		}
	}

	public int GetPackLevel(final int nIndex){
		if(true == IsIndexOK(nIndex)){
			return m_nPackLevel[nIndex];
		}else{
			return 0;
		}
	}

	public int GetPackDate(final int nIndex){
		if(true == IsIndexOK(nIndex)){
			return m_nGetDate[nIndex];
		}else{
			return 0;
		}
	}

	public int GetPackTime(final int nIndex){
		if(true == IsIndexOK(nIndex)){
			return m_nPackTime[nIndex];
		}else{
			return 0;
		}
	}

	public int GetPackStatus(final int nIndex){
		if(true == IsIndexOK(nIndex)){
			return m_nStatus[nIndex];
		}else{
			return 0;
		}
	}
	
	/**
	 * Out of range this gives 0, whereas an empty slot holds 9999.
	 */
	public int GetClearTime(final int nIndex){
		if(true == IsIndexOK(nIndex)){
			return m_nClearTime[nIndex];
		}else{
			return 0;
		}
	}
	
	public int GetPointFlg(final int nIndex){
		if(true == IsIndexOK(nIndex)){
			return m_nPointFlg[nIndex];
		}else{
			return 0;
		}
	}
	
	public int GetTryNum(final int nIndex){		// チャレンジ挑戦回数を取得する
		if(true == IsIndexOK(nIndex)){
			return m_nTryNum[nIndex];
		}else{
			return 0;
		}
	}
	
	public int GetClearNum(final int nIndex){
		if(true == IsIndexOK(nIndex)){
			return m_nClearNum[nIndex];
		}else{
			return 0;
		}
	}

	public byte[] GetBytes(){
		ArrayDataInit(m_ucBuf, (byte)0);

		// Count at offset 0, then slot i at 4 + i × 36 with fields in the order ID, level, date,
		// pack time, status, clear time, point flag, try count, clear count; slot 2 starts at
		// offset 76.
		int nIndex = 0;
		BsFile.intToByte(m_ucBuf, nIndex, m_nPackNum);
		nIndex += 4;

		// All 700 slots are written whatever the count, so the output is always PROBLEM_FILE_SIZE
		// bytes.
		for(int i = 0; i < SAVE_PROBLEM_FILE_MAX; i ++){
			BsFile.intToByte(m_ucBuf, nIndex, m_nPackID[i]);
			nIndex += 4;
			BsFile.intToByte(m_ucBuf, nIndex, m_nPackLevel[i]);
			nIndex += 4;
			BsFile.intToByte(m_ucBuf, nIndex, m_nGetDate[i]);
			nIndex += 4;
			BsFile.intToByte(m_ucBuf, nIndex, m_nPackTime[i]);
			nIndex += 4;
			BsFile.intToByte(m_ucBuf, nIndex, m_nStatus[i]);
			nIndex += 4;
			BsFile.intToByte(m_ucBuf, nIndex, m_nClearTime[i]);
			nIndex += 4;
			BsFile.intToByte(m_ucBuf, nIndex, m_nPointFlg[i]);
			nIndex += 4;
			BsFile.intToByte(m_ucBuf, nIndex, m_nTryNum[i]);
			nIndex += 4;
			BsFile.intToByte(m_ucBuf, nIndex, m_nClearNum[i]);
			nIndex += 4;
		}
		return m_ucBuf;
	}
	
	public void SetByteData(byte[] data, boolean i_bOldVersion){
		int nIndex = 0;

		// Must read fields in exactly the order GetBytes writes them; data needs at least 25204
		// bytes for the full loop.
		m_nPackNum = BsFile.byteToInt(data, nIndex);
		nIndex += 4;

		for(int i = 0; i < SAVE_PROBLEM_FILE_MAX; i ++){
			m_nPackID[i] = BsFile.byteToInt(data, nIndex);
			nIndex += 4;
			m_nPackLevel[i] = BsFile.byteToInt(data, nIndex);
			nIndex += 4;
			m_nGetDate[i] = BsFile.byteToInt(data, nIndex);
			nIndex += 4;
			m_nPackTime[i] = BsFile.byteToInt(data, nIndex);
			nIndex += 4;
			m_nStatus[i] = BsFile.byteToInt(data, nIndex);
			nIndex += 4;
			m_nClearTime[i] = BsFile.byteToInt(data, nIndex);
			nIndex += 4;
			
			m_nPointFlg[i] = BsFile.byteToInt(data, nIndex);
			nIndex += 4;
			m_nTryNum[i] = BsFile.byteToInt(data, nIndex);
			nIndex += 4;
			m_nClearNum[i] = BsFile.byteToInt(data, nIndex);
			nIndex += 4;
		}
	}

	/**
	 * Argument order matches the GetDataIntArray indices 0 to 8; an out-of-range index is ignored
	 * without error.
	 */
	public void SetData(final int nIndex, final int nPackID, final int nLevel, final int nGetDate, final int nPackTime, final int nStatus, final int nClearTime, final int nPointFlg, final int nTryNum, final int nClearNum){
		if(true == IsIndexOK(nIndex)){
			m_nPackID[nIndex] = nPackID;
			m_nPackLevel[nIndex] = nLevel;
			m_nGetDate[nIndex] = nGetDate;
			m_nPackTime[nIndex] = nPackTime;
			m_nStatus[nIndex] = nStatus;
			m_nClearTime[nIndex] = nClearTime;
			m_nPointFlg[nIndex] = nPointFlg;
			m_nTryNum[nIndex] = nTryNum;
			m_nClearNum[nIndex] = nClearNum;
		}
	}
	
	public int[] GetDataIntArray(final int nIndex){
		// Returns null for an out-of-range index, so callers must check before reading.
		int nDst[] = new int[PARAM_MAX];
		if(true == IsIndexOK(nIndex)){
			nDst[0] = m_nPackID[nIndex];
			nDst[1] = m_nPackLevel[nIndex];
			nDst[2] = m_nGetDate[nIndex];
			nDst[3] = m_nPackTime[nIndex];
			nDst[4] = m_nStatus[nIndex];
			nDst[5] = m_nClearTime[nIndex];
			nDst[6] = m_nPointFlg[nIndex];
			nDst[7] = m_nTryNum[nIndex];
			nDst[8] = m_nClearNum[nIndex];
		}else{
			nDst = null;
		}
		return nDst;
	}

	public void ResetData(final int nIndex){
		if(true == IsIndexOK(nIndex)){
			m_nPackID[nIndex] = 0;
			m_nPackLevel[nIndex] = 0;
			m_nGetDate[nIndex] = 0;
			m_nPackTime[nIndex] = 0;
			m_nStatus[nIndex] = 0;
			m_nClearTime[nIndex] = 9999;
			m_nPointFlg[nIndex] = 0;
			m_nTryNum[nIndex] = 0;
			m_nClearNum[nIndex] = 0;
		}
	}

	/**
	 * Removes slot nIndex by shifting the later occupied slots down one and resetting the old last
	 * slot; m_nPackNum is not decremented here, so callers pair this with SubPackNum. nIndex must
	 * lie in 0..m_nPackNum-1 because arraycopy gets it unchecked. Example: count 3, delete 0
	 * copies slots 1–2 onto 0–1, then resets slot 2.
	 */
	public void DeleteData(final int nIndex){
		// With a count of 1 no shift happens and slot 0 is reset whatever nIndex is; with a count
		// of 0 ResetData(-1) is rejected and nothing changes.
		if(m_nPackNum > 1){
			System.arraycopy(m_nPackID, nIndex + 1, m_nPackID, nIndex, m_nPackNum - nIndex - 1);
			System.arraycopy(m_nPackLevel, nIndex + 1, m_nPackLevel, nIndex, m_nPackNum - nIndex - 1);
			System.arraycopy(m_nGetDate, nIndex + 1, m_nGetDate, nIndex, m_nPackNum - nIndex - 1);
			System.arraycopy(m_nPackTime, nIndex + 1, m_nPackTime, nIndex, m_nPackNum - nIndex - 1);
			System.arraycopy(m_nStatus, nIndex + 1, m_nStatus, nIndex, m_nPackNum - nIndex - 1);
			System.arraycopy(m_nClearTime, nIndex + 1, m_nClearTime, nIndex, m_nPackNum - nIndex - 1);
			System.arraycopy(m_nPointFlg, nIndex + 1, m_nPointFlg, nIndex, m_nPackNum - nIndex - 1);
			System.arraycopy(m_nTryNum, nIndex + 1, m_nTryNum, nIndex, m_nPackNum - nIndex - 1);
			System.arraycopy(m_nClearNum, nIndex + 1, m_nClearNum, nIndex, m_nPackNum - nIndex - 1);
		}
		ResetData(m_nPackNum - 1);
	}
	
	public void SetPackStatus(final int nIndex, final int nStatus){
		if(true == IsIndexOK(nIndex)){
			m_nStatus[nIndex] = nStatus;
		}
	}
	
	public void SetClearTime(final int nIndex, final int nTime){
		if(true == IsIndexOK(nIndex)){
			m_nClearTime[nIndex] = nTime;
		}
	}
	
	public void SetPointFlg(final int nIndex, final int nFlg){
		if(true == IsIndexOK(nIndex)){
			m_nPointFlg[nIndex] = nFlg;
		}
	}

	/**
	 * This overload writes the try and clear counts; the point flag is left as is.
	 */
	public void SetPointFlg(final int nIndex, final int nTryNum, final int nClearNum){
		if(true == IsIndexOK(nIndex)){
			m_nTryNum[nIndex] = nTryNum;
			m_nClearNum[nIndex] = nClearNum;
		}
	}
	
	public void AddClearNum(final int nIndex){
		if(true == IsIndexOK(nIndex)){
			m_nClearNum[nIndex] ++;
		}
	}
	
	public void FileSave(Context i_cContext){
		// GetBytes fills m_ucBuf, which is then written in full.
		GetBytes();
		BsFile.write(i_cContext, FILE_NAME_PROBLEM_INFO, m_ucBuf, m_ucBuf.length);
	}
	
	public boolean FileLoad(Context i_cContext){
		boolean bOldVersion = false;
		// A file whose size equals PROBLEM_FILE_SIZE_OLD gets a buffer of that size and the flag;
		// otherwise the buffer already allocated by Init or an earlier load is read into.
		if((int)BsFile.getFileSize(i_cContext, FILE_NAME_PROBLEM_INFO) == PROBLEM_FILE_SIZE_OLD){
			m_ucBuf = null;
			m_ucBuf = new byte[PROBLEM_FILE_SIZE_OLD];
			bOldVersion = true;
		}
		// 0 means the buffer was filled and is parsed; any other result resets the table and saves
		// it, so the stored file is replaced by an empty one and false is returned.
		int ret = BsFile.read(i_cContext, FILE_NAME_PROBLEM_INFO, m_ucBuf, m_ucBuf.length);
		if(ret == 0){
			SetByteData(m_ucBuf, bOldVersion);
			if(bOldVersion == true){
				// Reallocating at PROBLEM_FILE_SIZE leaves the buffer at the size GetBytes and
				// FileSave expect.
				m_ucBuf = null;
				m_ucBuf = new byte[PROBLEM_FILE_SIZE];
			}
			return true;
		}else if(ret == -1){
			// For -1 the file is removed first, then recreated by FileSave.
			BsFile.deleteFile(i_cContext, FILE_NAME_PROBLEM_INFO);
			Init();
			FileSave(i_cContext);
			return false;
		}else{
			// 読み込みに失敗したので初期化して前の情報を破棄する
			Init();
			FileSave(i_cContext);
			return false;
		}
	}

	/**
	 * Checks capacity only; m_nPackNum plays no part.
	 */
	private boolean IsIndexOK(final int nIndex){
		if(nIndex < 0 || nIndex >= SAVE_PROBLEM_FILE_MAX){
			return false;
		}
		return true;
	}
	
	public void ArrayDataInit(byte[] buf, byte i_ucData){
		Arrays.fill(buf, i_ucData);
	}
	public void ArrayDataInit(int[] buf, int i_nData){
		Arrays.fill(buf, i_nData);
	}
}
