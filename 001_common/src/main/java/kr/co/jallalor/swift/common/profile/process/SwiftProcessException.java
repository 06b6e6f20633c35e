/*
 * Checked exception that carries a numeric error code with its message; the message-only
 * constructor sets the code to 9999.
 */
package kr.co.jallalor.swift.common.profile.process;

public class SwiftProcessException extends Exception {

	private static final long serialVersionUID = -738548359599635596L;
	private int errcode;

	public SwiftProcessException(String msg) {
		super(msg);
		this.errcode = 9999;
	}

	public SwiftProcessException(int errcode, String msg) {
		super(msg);
		this.errcode = errcode;
	}
	
	public int getCode(){
		return this.errcode;
	}
	
}
