<%-- Consent page of the OAuth2Auth module: the application, what it asks for, Accept or Decline. --%>
<%@page info="OAuth2Auth" language="java" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@taglib uri="/WEB-INF/jato.tld" prefix="jato"%>
<%@taglib uri="/WEB-INF/auth.tld" prefix="auth"%>
<%@page import="java.util.Map, org.apache.commons.text.StringEscapeUtils, ru.org.dalbemex.oauth.v2.data.Permission"%>
<jato:useViewBean className="com.sun.identity.authentication.UI.LoginViewBean">
<% Permission permission = (Permission) request.getAttribute(Permission.class.getName()); %>
<!DOCTYPE html>
<html>
<head><title>Please authorize access</title></head>
<body>
<h1>Please authorize access</h1>
<% if (permission != null) { %>
<p>The application <b id="app"><%= StringEscapeUtils.escapeHtml4(permission.appName) %></b> asks for:</p>
<ul id="scopes">
<% for (Map.Entry<String, String> subject : permission.getSubjectsMap(false).entrySet()) { %>
    <li title="<%= StringEscapeUtils.escapeHtml4(subject.getKey()) %>"><%= StringEscapeUtils.escapeHtml4(subject.getValue()) %></li>
<% } %>
</ul>
<% } %>
<auth:form name="Login" method="post" defaultCommandChild="DefaultLoginURL">
    <input type="submit" name="IDButton" value="Decline"/>
    <input type="submit" name="IDButton" value="Accept"/>
<% if (permission != null && permission.ru != null && permission.ru.contains("urn.ietf.wg.oauth.2.0.oob")) { %>
    <input type="hidden" name="forward" value="true"/><%-- the result page reads what the module leaves on this request --%>
<% } %>
</auth:form>
</body>
</html>
</jato:useViewBean>
