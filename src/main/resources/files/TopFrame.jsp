<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head>
	<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/files/styles.css">
</head>
<body>
<form action="<%= request.getContextPath() %>/lov" method="get" target="bodyFrame">
	<input type="hidden" name="item" value="<%= session.getAttribute("ITEM") %>">
	<input type="hidden" name="state" value="search">
	<input type="text" name="search">
	<label><input type="checkbox" name="condition1" value="1">Any column</label>
	<input type="submit" value="Search">
</form>
</body>
</html>
