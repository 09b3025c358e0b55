<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Register</title></head><body>
<form method="post" action="/rap/servlet/AppServlet?handler=UserRegister">
User <input type="text" name="userId"><br>
Name <input type="text" name="userName"><br>
Email <input type="text" name="email"><br>
Phone <input type="text" name="phone"><br>
Secret question <input type="text" name="question"><br>
Secret answer <input type="text" name="answer"><br>
<select name="Language"><option value="cn">中文</option><option value="en">English</option></select><br>
<input type="submit" value="Register">
</form>
</body></html>
