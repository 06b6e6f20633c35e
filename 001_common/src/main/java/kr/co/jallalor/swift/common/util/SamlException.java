package kr.co.jallalor.swift.common.util;

/**
 * Checked failure of a SAML step (signing, verifying, reading a message) that has no more specific
 * exception of its own.
 */
public class SamlException extends Exception {

	private static final long serialVersionUID = 1L;

	public SamlException(String msg) {
		super(msg);
	}

	public SamlException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
