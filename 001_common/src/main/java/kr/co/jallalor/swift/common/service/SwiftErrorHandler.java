/*
 * Looks up error message text by numeric code in a resource bundle, optionally filling
 * placeholders through MessageFormat. The overloads that take arguments wrap them in an array and
 * pass through getMessage, which formats the raw bundle text. getError pairs a code with its
 * unformatted text in a SwiftError.
 */
package kr.co.jallalor.swift.common.service;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class SwiftErrorHandler
{
    /**
     * Loaded once at class initialization for the default locale in effect then; a later change of
     * default locale does not reload it.
     */
    private static ResourceBundle errorBundle = ResourceBundle.getBundle("kr.co.jallalor.swift.common.service.error",
            Locale.getDefault());

    public static String getErrorMessage(int errorcode)
    {
        // The key is the decimal string of the code, so code 1001 reads key "1001". An absent key
        // makes getString throw MissingResourceException.
        return errorBundle.getString(String.valueOf(errorcode));
    }

    public static String getErrorMessage(int errorcode, Object arg)
    {
        return getMessage(errorcode, new Object[] { arg });
    }

    public static String getErrorMessage(int errorcode, Object arg1, Object arg2)
    {
        return getMessage(errorcode, new Object[] { arg1, arg2 });
    }

    public static String getErrorMessage(int errorcode, Object arg1, Object arg2, Object arg3)
    {
        return getMessage(errorcode, new Object[] { arg1, arg2, arg3 });
    }

    public static String getMessage(int errorcode, Object[] args)
    {
        return new MessageFormat(getErrorMessage(errorcode)).format(args);
    }

    public SwiftError getError(int errorcode)
    {
        return new SwiftError(errorcode, getErrorMessage(errorcode));
    }
}
