<%-- Reached only by clients already let in (AuthFilter sends the others to /auth.do). --%>
<% response.sendRedirect("/portal.do"); %>
