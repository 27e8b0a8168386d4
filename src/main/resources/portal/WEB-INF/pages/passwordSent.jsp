<%@ page contentType="text/html; charset=windows-1251" pageEncoding="UTF-8" %>
<html>
<head><title>Напоминание пароля</title></head>
<body>
<p>Пароль выслан на ваш e-mail.</p>
<p><a href="/auth.do">Вход</a></p>
</body>
</html>
