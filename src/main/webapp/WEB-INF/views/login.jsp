<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><spring:message code="login.title"/></title></head>
<body>
<h1><spring:message code="login.title"/></h1>
<c:if test="${param.error != null}"><p><spring:message code="login.error"/></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/login">
	<p><label><spring:message code="login.username"/> <input name="username"></label></p>
	<p><label><spring:message code="login.password"/> <input type="password" name="password"></label></p>
	<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
	<p><button type="submit"><spring:message code="login.submit"/></button></p>
</form>
</body>
</html>
