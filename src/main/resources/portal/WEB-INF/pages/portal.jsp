<%@ page contentType="text/html; charset=windows-1251" pageEncoding="UTF-8" %>
<html>
<head><title>Доступ открыт</title></head>
<body>
<h3>Доступ в сеть открыт</h3>
<p>Баланс: ${balance}</p>
<% if (Boolean.TRUE.equals(request.getAttribute("showStatistics"))) { %><p><a href="/statistics.do">Статистика</a></p><% } %>
<p><a href="/logout.do">Выйти</a></p>
</body>
</html>
