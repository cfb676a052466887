<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.alvelia.lov.Lov" %>
<%
	List<Object[]> rows = (List<Object[]>) session.getAttribute(Lov.ATTR_RESULT_TMP);
	String[] headers = (String[]) session.getAttribute(Lov.ATTR_RESULT_COLUMN);
	String[] widths = (String[]) session.getAttribute(Lov.ATTR_RESULT_COL_SIZE);
%>
<html>
<head>
	<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/files/styles.css">
</head>
<body onload="if (parent.bottomFrame) parent.bottomFrame.location.reload();">
<table>
	<tr><% for(int i = 0; i < headers.length; i++) { %><th width="<%= widths[i] %>"><%= headers[i] %></th><% } %></tr>
<% for(Object[] row : rows) { %>
	<tr><% for(Object cell : row) { %><td><%= cell == null ? "" : cell %></td><% } %></tr>
<% } %>
</table>
</body>
</html>
