package com.veldevo.nanpure;

/**
 * Result of the billing auth dialog opened by WebAuth.showBillingAuthDialog.
 */
public interface OnAuthDialogListener {
	abstract public void onDialogCancel();
	abstract public void onDialogRegist();
}
