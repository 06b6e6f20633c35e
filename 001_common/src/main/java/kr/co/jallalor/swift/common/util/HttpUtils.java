/*
 * Static helpers for servlet responses and URL paths. Three of them set cache headers, character
 * encoding or content type on a response. getURL joins a parent and a sub path with single
 * slashes, and getContextURL uses it with the request's context path.
 */
package kr.co.jallalor.swift.common.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpUtils
{

    public static final void addNoCacheHeader(HttpServletResponse response)
    {
        response.setHeader("Cache-control", "no-cache, no-store");
        response.setHeader("Pragma", "no-cache");
    }

    /**
     * UTF-8을 지정한다.
     * 
     * @param response
     */
    public static final void setUTF8CharacterEncoding(HttpServletResponse response)
    {
        response.setCharacterEncoding("UTF-8");
    }

    public static final void setHTMLContentType(HttpServletResponse response)
    {
        response.setContentType("text/html");
    }

    public static final String getContextURL(HttpServletRequest request,
                                             String sub)
    {
        return HttpUtils.getURL(request.getContextPath(), sub);
    }

    public static final String getURL(String parent,
                                      String sub)
    {
        StringBuilder sb = new StringBuilder();
        if (parent != null)
        {
            parent = parent.trim();
            if (parent.length() > 0)
            {
                if (!parent.startsWith("/"))
                {
                    sb.append("/");
                }
                sb.append(parent);
                sb.trimToSize();
            }
        }
        if (sub != null)
        {
            sub = sub.trim();
            if (sub.length() > 0)
            {
                if (!sub.startsWith("/"))
                {
                    sb.append("/");
                }
                sb.append(sub);
                sb.trimToSize();
            }
        }

        // Collapses doubled slashes from the joins: parent "app/" and sub "/x" give "/app//x",
        // then "/app/x". Two null or blank inputs give "". The replace is a single pass, so "///"
        // becomes "//".
        return sb.toString().replace("//", "/");
    }
}
