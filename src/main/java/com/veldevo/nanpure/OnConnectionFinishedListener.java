/*
 * Reports a command's outcome by command type: success with response bytes, failure, or timeout.
 */
package com.veldevo.nanpure;

public interface OnConnectionFinishedListener {
	abstract public void onSucceeded(int commandType, byte response[]);
	abstract public void onFailed(int commandType);
	abstract public void onTimeOut(int commandType);
}
