/*
 * Supplies the constants and text used by the Google Play auth flow. initialize resolves localized
 * strings through the given Activity's resources and hands each one to the AuthTextManager from
 * AuthTextManager.get(). Those strings cover the auth-selection dialog, billing info, the
 * avatar-invalid dialog and the trial dialogs.
 */
package com.veldevo.nanpure;

import android.app.Activity;

import com.veldevo.googleplay.auth.text.AuthTextManager;

public class NewUserAuthConfig {
	// Set application public key
	public static final String Base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
	/*
	 *  Set application item name
	 */
	public static final String SubscriptionItemName = "nanpure_price_500";

	/**
	 * Each text is looked up with activity.getString at call time, so what the manager receives
	 * depends on the activity's locale when this runs.
	 */
	public static void initialize(Activity activity){
		// Fetched once into a local so every setter below targets the same manager instance.
		final AuthTextManager atm = AuthTextManager.get();
		atm.setAuthSelectDialogTitle(activity.getString(R.string.auth_select_dialog_title));
		atm.setAuthSelectDialogMessage(activity.getString(R.string.auth_select_dialog_message));
		atm.setAuthSelectDialogMemberAu(activity.getString(R.string.auth_select_dialog_member_au));
		atm.setAuthSelectDialogMemberDocomo(activity.getString(R.string.auth_select_dialog_member_docomo));
		atm.setAuthSelectDialogCarrierAu(activity.getString(R.string.auth_select_dialog_carrier_au));
		atm.setAuthSelectDialogCarrierDocomo(activity.getString(R.string.auth_select_dialog_carrier_docomo));
		atm.setAuthSelectDialogGooglewallet(activity.getString(R.string.auth_select_dialog_googlewallet));
		atm.setAuthSelectDialogPlayTrial(activity.getString(R.string.auth_select_dialog_play_trial));
		atm.setBillingInfoTitle(activity.getString(R.string.billing_info_title));
		atm.setAvatarInvalidDialogMessage(activity.getString(R.string.avatar_invalid_dialog_message));
		atm.setAvatarInvalidDialogButton(activity.getString(R.string.avatar_invalid_dialog_button));
		atm.setBillingInfoAu(activity.getString(R.string.billing_info_au));
		atm.setBillingInfoDocomo(activity.getString(R.string.billing_info_docomo));
		atm.setBillingInfoGooglewallet(activity.getString(R.string.billing_info_googlewallet));
		atm.setTrialInfoDialogMessage(activity.getString(R.string.trial_info_dialog_message));
		atm.setTrialInfoDialogButton(activity.getString(R.string.trial_info_dialog_button));
		// Unlike the trial info dialog, which has one button, the invalid-trial dialog takes both
		// a positive and a negative button label.
		atm.setTrialInvalidDialogMessage(activity.getString(R.string.trial_invalid_dialog_message));
		atm.setTrialInvalidDialogPositiveButton(activity.getString(R.string.trial_invalid_dialog_positive_button));
		atm.setTrialInvalidDialogNegativeButton(activity.getString(R.string.trial_invalid_dialog_negative_button));
	}
}
