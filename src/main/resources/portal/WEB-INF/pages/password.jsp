<%@ page contentType="text/html; charset=windows-1251" pageEncoding="UTF-8" %>
<html>
<head><title>Напоминание пароля</title></head>
<body>
<h3>Напоминание пароля</h3>
<% if (request.getAttribute("error") != null) { %><p style="color: red">${error}</p><% } %>
<form method="post" action="/password.do">
    <p>E-mail: <input type="text" name="email"></p>
    <p><input type="submit" name="submit" value="Выслать пароль"></p>
</form>
<p><a href="/auth.do">Вход</a></p>
</body>
</html>
