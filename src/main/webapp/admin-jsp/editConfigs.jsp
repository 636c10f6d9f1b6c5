<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="org.dorrorix.services.nodeinfo.NodeRegistryService, org.dorrorix.common.util.nodeinfo.*" %>
<%@ include file="guard.jspf" %>
<!DOCTYPE html>
<html><head><title>Node registry</title></head>
<body>
<h1>Node registry</h1>
<%@ include file="header.jspf" %>
<table>
  <tr><th>Node</th><th>Institution</th><th>Status</th><th></th></tr>
<% for (NodeConfig node : NodeRegistryService.getInstance().getNodeConfigs()) {
       InstitutionConfig inst = node.getInstitutions().get(0); %>
  <tr><td><%= esc(node.getNodeUrlString()) %></td><td><%= esc(inst.getLabel()) %></td>
      <td><%= esc(node.getNodeStatus()) %></td>
      <td><a href="<%= request.getContextPath() %>/admin-jsp/editNode.jsp?nodeUrl=<%= esc(java.net.URLEncoder.encode(node.getNodeUrlString(), "UTF-8")) %>">Edit</a></td></tr>
<% } %>
</table>
<p><a href="<%= request.getContextPath() %>/admin-jsp/newNode.jsp">Add a node</a></p>
<form method="post" action="<%= request.getContextPath() %>/admin/harvest"><button type="submit">Harvest now</button></form>
<form method="post" action="<%= request.getContextPath() %>/admin/logout"><button type="submit">Log out</button></form>
</body></html>
