<%-- Error template of the OAuth2Token module; the token endpoint answers the error itself as JSON. --%>
<%@page info="OAuth2Token error" language="java" contentType="application/json; charset=UTF-8"%>
{"error":"invalid_request"}
