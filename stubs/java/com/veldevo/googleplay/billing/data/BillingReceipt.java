// 代替実装: メーカーの Google Play 課金ライブラリの BillingReceipt の代わり。本物は入手できないため、呼ばれるメンバーだけを持つ。
package com.veldevo.googleplay.billing.data;

public class BillingReceipt {
	private final String m_strProductId;
	private final String m_strOrderId;
	private final String m_strSignedData;
	private final String m_strSignature;

	public BillingReceipt(String productId, String orderId, String signedData, String signature) {
		m_strProductId = productId;
		m_strOrderId = orderId;
		m_strSignedData = signedData;
		m_strSignature = signature;
	}

	public String getProductId() {
		return m_strProductId;
	}

	public String getSignedData() {
		return m_strSignedData;
	}
}
