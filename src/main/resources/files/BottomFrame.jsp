<%@ page contentType="text/html; charset=UTF-8" import="com.alvelia.lov.Lov" %>
<html>
<head>
	<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/files/styles.css">
</head>
<body>Records: <%= session.getAttribute(Lov.ATTR_RESULT_COUNT_TMP) %></body>
</html>
