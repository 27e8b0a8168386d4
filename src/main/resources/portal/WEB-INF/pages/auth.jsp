<%@ page contentType="text/html; charset=windows-1251" pageEncoding="UTF-8" import="java.util.List, java.util.Map" %>
<html>
<head><title>Вход в сеть</title></head>
<body>
<h3>Вход в сеть</h3>
<% if (request.getAttribute("error") != null) { %><p style="color: red">${error}</p><% } %>
<form method="post" action="/auth.do">
    <input type="hidden" name="submitted" value="1">
    <p>Логин: <input type="text" name="login"></p>
    <p>Пароль: <input type="password" name="password"></p>
<% List<Map<String, String>> realms = (List<Map<String, String>>) request.getAttribute("realms");
   if (realms != null) { %>
    <p>Тариф: <select name="realm">
<%     for (Map<String, String> realm : realms) { %>
        <option value="<%= realm.get("realm") %>"><%= realm.get("title") %></option>
<%     } %>
    </select></p>
<% } %>
    <p><input type="submit" value="Войти"></p>
</form>
<% if (request.getAttribute("remindPassword") != null) { %><p><a href="/password.do">Забыли пароль?</a></p><% } %>
<% if (request.getAttribute("securityLink") != null) { %><p><a href="${securityLink}">Защищённое соединение</a></p><% } %>
<% String cardLink = (String) request.getAttribute("cardLink");
   if (cardLink != null && cardLink.length() > 0) { %><p><a href="${cardLink}">Купить карту</a></p><% } %>
</body>
</html>
