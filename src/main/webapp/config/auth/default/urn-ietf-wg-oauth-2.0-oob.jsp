<%-- Result page for redirect_uri=urn:ietf:wg:oauth:2.0:oob, and for requests with no usable redirect. --%>
<%@page info="OAuth2Auth result" language="java" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@page import="org.apache.commons.text.StringEscapeUtils"%>
<% Object result = request.getAttribute("ru.org.dalbemex.auth.modules.OAuth2Auth.result"); %>
<!DOCTYPE html>
<html>
<head><title><%= result == null ? "" : StringEscapeUtils.escapeHtml4(result.toString()) %></title></head>
<body><p id="result"><%= result == null ? "" : StringEscapeUtils.escapeHtml4(result.toString()) %></p></body>
</html>
