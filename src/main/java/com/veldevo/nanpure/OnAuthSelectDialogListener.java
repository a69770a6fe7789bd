/*
 * Declares six no-argument callbacks, one per option the implementer handles, including cancel.
 */
package com.veldevo.nanpure;

public interface OnAuthSelectDialogListener {
	abstract public void onCANCEL();
	abstract public void onCARRIER_REG();
	abstract public void onGOOGLEPLAY_REG();
	abstract public void onSMARTPASS_REG();
	abstract public void onMEMBER();
	abstract public void onFREEPLAY();	
}
