/*
 * Reloads Logback from a Joran configuration file, but only when SLF4J is bound to Logback's
 * LoggerContext; with any other binding it prints the factory class and changes nothing.
 */
package kr.co.jallalor.swift.common.log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.status.ErrorStatus;
import ch.qos.logback.core.status.InfoStatus;
import ch.qos.logback.core.status.StatusManager;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

public class SetupLogback {
	
	public void setup(String path) throws Exception {
        ILoggerFactory loggerFactory = LoggerFactory.getILoggerFactory();
        
        if(loggerFactory instanceof LoggerContext) {
        	LoggerContext loggerContext = (LoggerContext) loggerFactory;
            StatusManager statusManager = loggerContext.getStatusManager();
            try {
            	statusManager.add(new InfoStatus("Loading logging configuration file: " + path, this));
                // Resetting first drops the current appenders and loggers, so the file replaces
                // the running configuration instead of adding to it.
                loggerContext.reset();
                JoranConfigurator configurator = new JoranConfigurator();
                configurator.setContext(loggerContext);
                configurator.doConfigure(path);
                loggerContext.start();
            } catch ( Exception e ) {
            	// A failed load is printed and recorded as an ErrorStatus but not rethrown, so the
            	// caller sees no exception and the context stays without the file's configuration.
            	e.printStackTrace(System.out);
            	statusManager.add(new ErrorStatus("로그 설정파일 로딩 실패 : " + path, this, e));
            }
        } else {
        	System.out.println("************ Not Logback:" + loggerFactory.getClass());
        }
	}
	
}
