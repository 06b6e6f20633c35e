/*
 * Null-tolerant string checks. Null or whitespace-only counts as empty. The true and false tests
 * return a caller default for such input and otherwise match the word ignoring case.
 * getDefaultString substitutes its default only for null.
 */
package kr.co.jallalor.swift.common.util;

public class StrUtils
{

    public static final boolean isEmpty(String str)
    {
        return (str == null || str.trim().length() == 0);
    }

    public static final boolean isNotEmpty(String str)
    {
        return !isEmpty(str);
    }

    public static final boolean isTrue(String str)
    {
        return isTrue(str, false);
    }

    public static final boolean isTrue(String str,
                                       boolean def)
    {
        if (str == null || str.trim().length() == 0)
        {
            return def;
        }

        // No trimming happens here, so " true" and "yes" both give false rather than the default.
        return str.toLowerCase().equals("true");
    }

    public static final boolean isFalse(String str)
    {
        // The defaults differ, so a null or blank value reads as not true in isTrue and as false
        // in isFalse.
        return isFalse(str, true);
    }

    public static final boolean isFalse(String str,
                                        boolean def)
    {
        if (str == null || str.trim().length() == 0)
        {
            return def;
        }

        return str.toLowerCase().equals("false");
    }

    public static final String getDefaultString(String str,
                                                String def)
    {
        // Unlike isEmpty, a blank but non-null string is returned unchanged.
        if (str == null)
        {
            return def;
        }

        return str;
    }

}
