<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="org.dorrorix.services.nodeinfo.NodeRegistryService, org.dorrorix.common.util.nodeinfo.*" %>
<%@ include file="guard.jspf" %>
<%
    String nodeUrl = request.getParameter("nodeUrl");
    if (nodeUrl == null) {
        nodeUrl = (String) session.getAttribute("nodeUrl");
    }
    NodeConfig node = nodeUrl == null ? null : NodeRegistryService.getInstance().getNodeConfig(nodeUrl);
    InstitutionConfig inst = node == null ? null : node.getInstitutions().get(0);
%>
<!DOCTYPE html>
<html><head><title>Node registry: edit node</title></head>
<body>
<h1>Edit node <%= esc(nodeUrl) %></h1>
<%@ include file="header.jspf" %>
<%= message(session, "urlMessage") %><%= message(session, "labelMessage") %>
<%= message(session, "namespaceMessage") %><%= message(session, "uriMessage") %>
<% if (inst != null) { %>
<p>Status: <%= esc(node.getNodeStatus()) %></p>
<form method="post" action="<%= request.getContextPath() %>/admin/updateNode">
  <input type="hidden" name="nodeUrl" value="<%= esc(nodeUrl) %>">
  <p><label>Institution label <input name="label" value="<%= esc(inst.getLabel()) %>"></label></p>
  <p><label>Namespace <input name="namespace" value="<%= esc(inst.getNamespace()) %>"></label></p>
  <p><label>Institution URI <input name="uri" value="<%= esc(inst.getInstitutionURI()) %>"></label></p>
  <p><label>Graph URI <input name="graphUri" value="<%= esc(inst.getGraphURI()) %>"></label></p>
  <p><label>Logo <input name="logoSrc" value="<%= esc(inst.getLogoSource()) %>"></label></p>
  <p><label>Group <input name="groupDisplayName" value=""></label></p>
  <p><label><input type="checkbox" name="isGlobal"> Global node</label></p>
  <p><label><input type="checkbox" name="basicContactForm"<%= inst.getUsesTributary() ? "" : " checked" %>> Basic contact form</label>
     <label><input type="checkbox" name="tributaryContactForm"<%= inst.getUsesTributary() ? " checked" : "" %>> Tributary contact form</label></p>
  <p><label><input type="checkbox" name="removeNode"> Take out of service</label>
     <label><input type="checkbox" name="restoreNode"> Restore</label></p>
  <button type="submit">Save</button> <a href="<%= request.getContextPath() %>/admin-jsp/editConfigs.jsp">Cancel</a>
</form>
<% } %>
</body></html>
