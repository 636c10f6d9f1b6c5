<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><title>Node registry: login</title></head>
<body>
<h1>Node registry administration</h1>
<%@ include file="header.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/admin/login">
  <label>User name <input name="username"></label>
  <label>Password <input name="password" type="password"></label>
  <button type="submit">Log in</button>
</form>
</body></html>
