/*
 * Checked exception that carries a numeric error code with its message, which callers read back
 * through getErrorCode.
 */
package com.ibm.cstl.hsg.sra.svc;

public class SRAException extends Exception {
    private static final long serialVersionUID = -5399669495055263441L;
    private int errorCode = 0;
    public int getErrorCode() {
	return errorCode;
    }
    public SRAException(int errorCode, String message) {
	super(message);
	this.errorCode = errorCode;
    }
}
