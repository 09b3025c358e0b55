<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<script type="text/javascript">
var favoriteUrl, favorites = '', bookmarks = '';
function oneFavorite(id, title, url) {
	favorites += '<li><input type="radio" name="FavoriteList" value="' + id + '"> '
		+ '<a href="/rap/servlet/AppServlet?handler=Connect&favoriteMark=' + encodeURIComponent(url) + '">' + title + '</a> ' + url + '</li>';
}
function oneBookmark(id, title, url) {
	bookmarks += '<li><a href="/rap/servlet/AppServlet?handler=Connect&favoriteMark=' + encodeURIComponent(url) + '">' + title + '</a> ' + url + '</li>';
}
<% JspHelper.appAddFavorite(request, response, out); %>
<% JspHelper.appListFavorite(request, response, out); %>
<% JspHelper.appListBookmark(request, response, out); %>
if (favoriteUrl == 'null') favoriteUrl = '';
</script>
<h3>Favorites</h3>
<form method="post" action="/rap/servlet/AppServlet?handler=deleteFavorite">
<script type="text/javascript">
document.write('<ul>' + favorites + '</ul>');
</script>
<input type="submit" value="Delete">
</form>
<form method="post" action="/rap/servlet/AppServlet?handler=addFavorite">
Name <input type="text" name="favoriteName"><br>
<script type="text/javascript">
document.write('URL <input type="text" name="favoriteUrl" value="' + favoriteUrl + '"><br>');
</script>
<input type="submit" value="Add">
</form>
<h3>Bookmarks</h3>
<script type="text/javascript">
document.write('<ul>' + bookmarks + '</ul>');
</script>
