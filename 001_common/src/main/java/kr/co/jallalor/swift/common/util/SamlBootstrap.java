package kr.co.jallalor.swift.common.util;

import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;

/**
 * Loads OpenSAML's builders, marshallers, unmarshallers and security defaults. It must run before
 * any SAML object is built or read.
 */
public class SamlBootstrap {

	public static void bootstrap() throws ConfigurationException {
		DefaultBootstrap.bootstrap();
	}
}
