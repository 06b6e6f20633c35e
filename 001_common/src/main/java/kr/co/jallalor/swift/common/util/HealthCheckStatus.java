/*
 * Probes a URL over HTTP and reports the outcome as a two-element string array of status code and
 * message, logging start and end times at debug level. A single shared instance is handed out by
 * getInstance, and the probe methods keep no state between calls. Both probes use one timeout for
 * connecting and for reading, substitute 3000 ms for a non-positive value, and turn any failure
 * into code "0" with the exception text. They differ in redirect handling and in the log level of
 * failures.
 */
package kr.co.jallalor.swift.common.util;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthCheckStatus
{
    
    private static volatile HealthCheckStatus instance = null;
    private static final String IDP_HC_START = "IDP Health Check Start: ";
    private static final String IDP_HC_END = "IDP Health Check End: ";
    private static final String IDP_HC_SE = "IDP Health Check SocketTimeoutException: ";
    private static final String IDP_HC_EX = "IDP Health Check Exception: ";
    private final static Logger LOG = LoggerFactory.getLogger(HealthCheckStatus.class);
    
    private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss.SSS";

    private HealthCheckStatus()
    {
    }
    
    public static HealthCheckStatus getInstance()
    {
        // The lock is taken on every call, not only the first, so the null check and the
        // assignment cannot interleave between threads and only one instance is ever created.
        synchronized(HealthCheckStatus.class)
        {
            if(instance==null)
            {
                instance = new HealthCheckStatus();
                LOG.debug("Create singleton objects HealthCheckStatus");
            }
        }
        return instance;
    }

    public String[] getResponse(String url,int millis)
    {
        // A new formatter per call, because SimpleDateFormat keeps mutable state and must not be
        // shared across threads without locking.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        LOG.debug(IDP_HC_START + sdf.format(System.currentTimeMillis()));
        String[] result = {"",""};
        HttpURLConnection httpURLConnection = null;
        // For example, millis of 0 or -5 gives up to 3000 ms to connect and up to 3000 ms for each
        // read.
        if (millis <= 0) millis = 3000;
        try
        {
            // A malformed URL throws here, and a non-HTTP scheme fails the cast. Both reach the
            // generic catch with the connection still null, which is why the cleanup checks for
            // null.
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setConnectTimeout(millis);
            httpURLConnection.setReadTimeout(millis);
            // redirection 응답(코드값 302)은 따라가지 않고 그대로 결과로 돌려준다.
            httpURLConnection.setInstanceFollowRedirects(false);
            // This static call changes the JVM-wide default for every later HttpURLConnection, not
            // only this one.
            HttpURLConnection.setDefaultAllowUserInteraction(false); 
            httpURLConnection.connect();
            // Reading the status line can also hit the read timeout. Any received status,
            // including 4xx, 5xx or an unfollowed 302, is returned as is, not as a failure.
            result[0]= String.valueOf(httpURLConnection.getResponseCode());
            result[1] = httpURLConnection.getResponseMessage();            
            httpURLConnection.disconnect();
        }
        catch(SocketTimeoutException se)
        {
            LOG.error(IDP_HC_SE + se);
            // "0" marks that no HTTP response was obtained; no real status code has this value.
            result[0]= "0";
            // The exception text is followed by the timeout in parentheses, for example "...(3000
            // milli secound)".
            result[1] = se.getMessage() + "("+millis+" milli secound)";
            // Errors from disconnect are swallowed so the failure result already set is still
            // returned.
            try {
                if(httpURLConnection!=null)
                {
                    httpURLConnection.disconnect();
                }
            }catch (Exception ex){}
        }
        catch(Exception ex)
        {
            LOG.error(IDP_HC_EX +ex);
            result[0]= "0";
            // The message may be null, for example for some I/O errors, so callers can receive
            // null in the second slot.
            result[1] = ex.getMessage();
            try {
                if(httpURLConnection!=null)
                {
                    httpURLConnection.disconnect();
                }
            }catch (Exception e){}
        }
        LOG.debug(IDP_HC_END + sdf.format(System.currentTimeMillis()));
        return result;
    }
    
    
    /**
     * Same as getResponse, but redirects are followed, as the JVM-wide default has them.
     * Failures are logged at debug level only.
     */
    public String[] getResponse2(String url,int millis)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        LOG.debug(IDP_HC_START + sdf.format(System.currentTimeMillis()));
        String[] result = {"",""};
        HttpURLConnection httpURLConnection = null;
        if (millis <= 0) millis = 3000;
        try
        {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setConnectTimeout(millis);
            httpURLConnection.setReadTimeout(millis);
            // With redirects followed, the code and message reported are those of the last
            // response reached in the chain.
            httpURLConnection.connect();
            result[0]= String.valueOf(httpURLConnection.getResponseCode());
            result[1] = httpURLConnection.getResponseMessage();            
            httpURLConnection.disconnect();
            
            
        }
        catch(SocketTimeoutException se)
        {
            LOG.debug(IDP_HC_SE + se.toString());
            result[0]= "0";
            result[1] = se.getMessage() + "("+millis+" milli secound)";
            try {
                if(httpURLConnection!=null)
                {
                    httpURLConnection.disconnect();
                }
            }catch (Exception ex){}
        }
        catch(Exception ex)
        {
            LOG.debug(IDP_HC_EX + ex.toString());
            result[0]= "0";
            result[1] = ex.getMessage();
            try {
                if(httpURLConnection!=null)
                {
                    httpURLConnection.disconnect();
                }
            }catch (Exception e){}
        }
        
        LOG.debug(IDP_HC_END + sdf.format(System.currentTimeMillis()));
        return result;
    }
}
