/*
 * Stand-in for the vendor's com.initech library (not served by any registry): the exception its
 * ASN.1 parser throws for data that is not the expected DER structure.
 */
package com.initech.asn1;

public class ASN1Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public ASN1Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
