/*
 * Holds an integer error code and its message text, both set only by the constructor and read
 * through the two getters.
 */
package kr.co.jallalor.swift.common.service;

public class SwiftError
{
    private int errorCode;

    private String errorMsg;

    public SwiftError(int errorcode, String errormsg)
    {
        errorCode = errorcode;
        errorMsg = errormsg;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }
}
