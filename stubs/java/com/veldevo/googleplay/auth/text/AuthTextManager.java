// 代替実装: メーカーの Google Play 認証ライブラリの AuthTextManager の代わり。本物は入手できないため、呼ばれるメンバーだけを持つ。
package com.veldevo.googleplay.auth.text;

// ダイアログ文言の保持
public class AuthTextManager {
	private static final AuthTextManager m_instance = new AuthTextManager();

	private String m_strAuthSelectDialogTitle;
	private String m_strAuthSelectDialogMessage;
	private String m_strAuthSelectDialogMemberAu;
	private String m_strAuthSelectDialogMemberDocomo;
	private String m_strAuthSelectDialogCarrierAu;
	private String m_strAuthSelectDialogCarrierDocomo;
	private String m_strAuthSelectDialogGooglewallet;
	private String m_strAuthSelectDialogPlayTrial;
	private String m_strBillingInfoTitle;
	private String m_strAvatarInvalidDialogMessage;
	private String m_strAvatarInvalidDialogButton;
	private String m_strBillingInfoAu;
	private String m_strBillingInfoDocomo;
	private String m_strBillingInfoGooglewallet;
	private String m_strTrialInfoDialogMessage;
	private String m_strTrialInfoDialogButton;
	private String m_strTrialInvalidDialogMessage;
	private String m_strTrialInvalidDialogPositiveButton;
	private String m_strTrialInvalidDialogNegativeButton;

	public static AuthTextManager get() {
		return m_instance;
	}

	public void setAuthSelectDialogTitle(String text) { m_strAuthSelectDialogTitle = text; }
	public String getAuthSelectDialogTitle() { return m_strAuthSelectDialogTitle; }
	public void setAuthSelectDialogMessage(String text) { m_strAuthSelectDialogMessage = text; }
	public String getAuthSelectDialogMessage() { return m_strAuthSelectDialogMessage; }
	public void setAuthSelectDialogMemberAu(String text) { m_strAuthSelectDialogMemberAu = text; }
	public String getAuthSelectDialogMemberAu() { return m_strAuthSelectDialogMemberAu; }
	public void setAuthSelectDialogMemberDocomo(String text) { m_strAuthSelectDialogMemberDocomo = text; }
	public String getAuthSelectDialogMemberDocomo() { return m_strAuthSelectDialogMemberDocomo; }
	public void setAuthSelectDialogCarrierAu(String text) { m_strAuthSelectDialogCarrierAu = text; }
	public String getAuthSelectDialogCarrierAu() { return m_strAuthSelectDialogCarrierAu; }
	public void setAuthSelectDialogCarrierDocomo(String text) { m_strAuthSelectDialogCarrierDocomo = text; }
	public String getAuthSelectDialogCarrierDocomo() { return m_strAuthSelectDialogCarrierDocomo; }
	public void setAuthSelectDialogGooglewallet(String text) { m_strAuthSelectDialogGooglewallet = text; }
	public String getAuthSelectDialogGooglewallet() { return m_strAuthSelectDialogGooglewallet; }
	public void setAuthSelectDialogPlayTrial(String text) { m_strAuthSelectDialogPlayTrial = text; }
	public String getAuthSelectDialogPlayTrial() { return m_strAuthSelectDialogPlayTrial; }
	public void setBillingInfoTitle(String text) { m_strBillingInfoTitle = text; }
	public String getBillingInfoTitle() { return m_strBillingInfoTitle; }
	public void setAvatarInvalidDialogMessage(String text) { m_strAvatarInvalidDialogMessage = text; }
	public String getAvatarInvalidDialogMessage() { return m_strAvatarInvalidDialogMessage; }
	public void setAvatarInvalidDialogButton(String text) { m_strAvatarInvalidDialogButton = text; }
	public String getAvatarInvalidDialogButton() { return m_strAvatarInvalidDialogButton; }
	public void setBillingInfoAu(String text) { m_strBillingInfoAu = text; }
	public String getBillingInfoAu() { return m_strBillingInfoAu; }
	public void setBillingInfoDocomo(String text) { m_strBillingInfoDocomo = text; }
	public String getBillingInfoDocomo() { return m_strBillingInfoDocomo; }
	public void setBillingInfoGooglewallet(String text) { m_strBillingInfoGooglewallet = text; }
	public String getBillingInfoGooglewallet() { return m_strBillingInfoGooglewallet; }
	public void setTrialInfoDialogMessage(String text) { m_strTrialInfoDialogMessage = text; }
	public String getTrialInfoDialogMessage() { return m_strTrialInfoDialogMessage; }
	public void setTrialInfoDialogButton(String text) { m_strTrialInfoDialogButton = text; }
	public String getTrialInfoDialogButton() { return m_strTrialInfoDialogButton; }
	public void setTrialInvalidDialogMessage(String text) { m_strTrialInvalidDialogMessage = text; }
	public String getTrialInvalidDialogMessage() { return m_strTrialInvalidDialogMessage; }
	public void setTrialInvalidDialogPositiveButton(String text) { m_strTrialInvalidDialogPositiveButton = text; }
	public String getTrialInvalidDialogPositiveButton() { return m_strTrialInvalidDialogPositiveButton; }
	public void setTrialInvalidDialogNegativeButton(String text) { m_strTrialInvalidDialogNegativeButton = text; }
	public String getTrialInvalidDialogNegativeButton() { return m_strTrialInvalidDialogNegativeButton; }
}
