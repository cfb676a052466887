<%@ page contentType="text/html; charset=UTF-8" %>
<% String files = request.getContextPath() + "/files/"; %>
<html>
<head>
	<title>List of Values</title>
	<link rel="stylesheet" type="text/css" href="<%= files %>styles.css">
</head>
<frameset rows="50,*,30">
	<frame name="topFrame" src="<%= files %>TopFrame.jsp">
	<frame name="bodyFrame" src="<%= files %>BodyFrame.jsp">
	<frame name="bottomFrame" src="<%= files %>BottomFrame.jsp">
</frameset>
</html>
