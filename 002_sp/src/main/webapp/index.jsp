<%@ page contentType="text/html;charset=UTF-8" import="kr.co.jallalor.swift.sp.api.SPApiManager" %>
<%
	// The SP's own page, the RelayState target of its profiles: it reads the SP session through SPApiManager.
	// It is also the LoginFormPage: a userID sent by its form logs that user in locally.
	SPApiManager spApiManager = new SPApiManager(request, response);
	String userID = request.getParameter("userID");
	if (userID != null && userID.length() > 0) {
		spApiManager.createSPSession(userID);
	}
%>
<html>
<head><title>Swift SP</title></head>
<body>
<% if (spApiManager.existSPUserSession()) { %>
<h2>Session of <span id="userID"><%= spApiManager.getUserID() %></span></h2>
<p>User info: <span id="userInfo"><%= spApiManager.getUserInfo() %></span></p>
<p>AuthnContext: <span id="authnClass"><%= spApiManager.getAuthnClass() %></span></p>
<p><a href="<%= spApiManager.getSLOUrl() %>?RelayState=/index.jsp">Log out</a></p>
<% } else { %>
<h2>No session</h2>
<p><a href="<%= spApiManager.getUrl() %>/singleSignOn?RelayState=/index.jsp">Sign on</a></p>
<form method="post" action="index.jsp">Local login: <input type="text" name="userID"> <input type="submit" value="Log in"></form>
<% } %>
</body>
</html>
