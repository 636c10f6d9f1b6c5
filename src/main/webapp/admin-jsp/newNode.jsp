<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="guard.jspf" %>
<!DOCTYPE html>
<html><head><title>Node registry: new node</title></head>
<body>
<h1>Add a node</h1>
<%@ include file="header.jspf" %>
<%= message(session, "urlMessage") %><%= message(session, "labelMessage") %>
<%= message(session, "namespaceMessage") %><%= message(session, "uriMessage") %>
<form method="post" action="<%= request.getContextPath() %>/admin/newNode">
  <p><label>Node URL <input name="url" value="<%= esc(request.getParameter("url")) %>"></label></p>
  <p><label>Institution label <input name="label" value="<%= esc(request.getParameter("label")) %>"></label></p>
  <p><label>Namespace <input name="namespace" value="<%= esc(request.getParameter("namespace")) %>"></label></p>
  <p><label>Institution URI <input name="uri" value="<%= esc(request.getParameter("uri")) %>"></label></p>
  <p><label>Graph URI <input name="graphUri" value="<%= esc(request.getParameter("graphUri")) %>"></label></p>
  <p><label>Logo <input name="logoSrc" value="<%= esc(request.getParameter("logoSrc")) %>"></label></p>
  <p><label>Group <input name="groupDisplayName" value="<%= esc(request.getParameter("groupDisplayName")) %>"></label></p>
  <p><label><input type="checkbox" name="usesTributary"> Uses the tributary contact form</label></p>
  <button type="submit">Add</button> <a href="<%= request.getContextPath() %>/admin-jsp/editConfigs.jsp">Cancel</a>
</form>
</body></html>
