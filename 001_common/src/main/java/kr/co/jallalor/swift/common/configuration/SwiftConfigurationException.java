/*
 * Checked exception that carries a numeric error code along with its message; the message-only
 * constructor sets code 9999.
 */
package kr.co.jallalor.swift.common.configuration;

public class SwiftConfigurationException extends Exception {

	private static final long serialVersionUID = -738548359599635596L;
	private int errcode;

	public SwiftConfigurationException(String msg) {
		super(msg);
		errcode = 9999;
	}

	public SwiftConfigurationException(int errcode, String msg) {
		super(msg);
		this.errcode = errcode;
	}

	public int getCode() {
		return this.errcode;
	}
}
