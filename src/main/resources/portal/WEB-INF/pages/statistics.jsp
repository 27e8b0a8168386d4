<%@ page contentType="text/html; charset=windows-1251" pageEncoding="UTF-8" import="org.apache.struts.util.ResponseUtils" %>
<html>
<head><title>Статистика</title></head>
<body onload="document.forms[0].submit()">
<form method="post" action="<%= ResponseUtils.filter((String) request.getAttribute("statUrl")) %>">
    <input type="hidden" name="user" value="<%= ResponseUtils.filter((String) request.getAttribute("login")) %>">
    <input type="hidden" name="pswd" value="<%= ResponseUtils.filter((String) request.getAttribute("password")) %>">
    <input type="hidden" name="midAuth" value="${midAuth}">
    <input type="hidden" name="backUrl" value="<%= ResponseUtils.filter((String) request.getAttribute("backUrl")) %>">
    <noscript><p><input type="submit" value="Статистика"></p></noscript>
</form>
</body>
</html>
