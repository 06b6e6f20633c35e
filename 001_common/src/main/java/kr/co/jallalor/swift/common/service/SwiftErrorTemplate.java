package kr.co.jallalor.swift.common.service;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes the error page that every command answers with when it fails: the code, its message from
 * the error bundle, and the exception's own message.
 */
public class SwiftErrorTemplate {

	public static void errorTemplate(HttpServletResponse response, int errorCode, Exception e) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<html><head><title>Swift SSO Error</title></head><body>");
		out.println("<h2>Error " + errorCode + "</h2>");
		out.println("<p>" + StringEscapeUtils.escapeHtml(SwiftErrorHandler.getErrorMessage(errorCode)) + "</p>");
		if (e != null && e.getMessage() != null) {
			out.println("<p>" + StringEscapeUtils.escapeHtml(e.getMessage()) + "</p>");
		}
		out.println("</body></html>");
		out.flush();
	}
}
