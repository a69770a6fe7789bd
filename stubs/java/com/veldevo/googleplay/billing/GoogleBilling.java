// 代替実装: メーカーの Google Play 課金サービスの代わり。本物は入手できないため、呼ばれるメンバーだけを持つ。
// ストアにはつながず、何も所有しておらず、購入は常に失敗する（未課金扱い）。
package com.veldevo.googleplay.billing;

import android.app.Activity;
import android.content.Intent;

import com.veldevo.googleplay.billing.data.BillingReceipt;

public class GoogleBilling {
	public static final int REQUEST_CODE = 10001;
	private static final GoogleBilling m_instance = new GoogleBilling();
	private volatile BillingReceipt m_ownedReceipt = null;

	public interface OnPurchaseListener {
		void onPurchased(BillingReceipt receipt);
		void onFailed();
	}

	public static GoogleBilling get() {
		return m_instance;
	}

	// setOwnedReceipt で設定され、商品IDが一致するレシートだけを返す。なければ null
	public BillingReceipt getOwnedReceipt(String productId) {
		BillingReceipt receipt = m_ownedReceipt;
		if (receipt != null && receipt.getProductId().equals(productId)) {
			return receipt;
		}
		return null;
	}

	// テスト専用: テスト自身の呼び出しだけが使う。アプリのコードからは呼ばない
	public void setOwnedReceipt(BillingReceipt receipt) {
		m_ownedReceipt = receipt;
	}

	// ストアがないので即座に失敗を通知する
	public void purchase(Activity activity, String productId, OnPurchaseListener listener) {
		listener.onFailed();
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return requestCode == REQUEST_CODE;
	}
}
