<%@ page contentType="text/html;charset=UTF-8" import="kr.co.jallalor.swift.common.service.SwiftErrorHandler" %>
<%
	// The error page that ErrorPage names: BaseUtil.sendRedirectErrorPage sends the code as errorCode.
	String code = request.getParameter("errorCode");
	String message;
	try {
		message = SwiftErrorHandler.getErrorMessage(Integer.parseInt(code));
	} catch (Exception e) {
		message = "Unknown error.";
		code = "";
	}
%>
<html>
<head><title>Swift SSO Error</title></head>
<body>
<h2>Error <%= code %></h2>
<p><%= message %></p>
</body>
</html>
