/*
 * Reports a billing result: success carrying a BillingReceipt, or failure with no data.
 */
package com.veldevo.nanpure;

import com.veldevo.googleplay.billing.data.BillingReceipt;

public interface OnGoogleBillingCompletedListener {
        abstract public void onSucceeded( BillingReceipt receipt);
        abstract public void onFailed();
}
