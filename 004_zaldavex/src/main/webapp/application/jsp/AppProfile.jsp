<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<script type="text/javascript">
var userid_m, userType, autoDiscover, email, firstname, lastname, cellPhone, question, answer;
<% JspHelper.appProfile(request, response, out); %>
function text(label, name, value) {
	document.write(label + ' <input type="text" name="' + name + '" value="' + value + '"><br>');
}
</script>
<h3>Profile</h3>
<form method="post" action="/rap/servlet/AppServlet?handler=Profile">
<script type="text/javascript">
document.write('User ' + userid_m + '<br>');
text('Name', 'FirstName', firstname);
text('Email', 'EMail', email);
text('Mobile phone', 'cellPhone', cellPhone);
text('Secret question', 'Question', question);
text('Secret answer', 'Answer', answer);
</script>
<input type="submit" value="Save">
</form>
