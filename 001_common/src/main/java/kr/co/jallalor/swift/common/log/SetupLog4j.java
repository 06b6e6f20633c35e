/*
 * Configures log4j from the XML file at the given path.
 */
package kr.co.jallalor.swift.common.log;

import org.apache.log4j.xml.DOMConfigurator;

public class SetupLog4j {
	
	public void setup(String path) throws Exception {
		DOMConfigurator.configure(path);
	}
}
