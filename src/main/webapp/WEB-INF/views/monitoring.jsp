<%@ include file="header.jspf" %>
<h1><spring:message code="monitoring.title"/></h1>
<table border="1">
	<tr><th><spring:message code="monitoring.lastping"/></th><td>${lastping}</td></tr>
	<tr><th><spring:message code="monitoring.dbPath"/></th><td><c:out value="${dbPath}"/></td></tr>
	<tr><th><spring:message code="monitoring.dbVersion"/></th><td><c:out value="${dbVersion}"/></td></tr>
	<tr><th><spring:message code="monitoring.java"/></th><td><c:out value="${java}"/></td></tr>
	<tr><th><spring:message code="monitoring.arch"/></th><td><c:out value="${arch}"/></td></tr>
	<tr><th><spring:message code="monitoring.appVersion"/></th><td><c:out value="${appVersion}"/></td></tr>
</table>
<h2><spring:message code="monitoring.settings"/></h2>
<table border="1"><c:forEach items="${settings}" var="p"><tr><th><c:out value="${p.key}"/></th><td><c:out value="${p.value}"/></td></tr></c:forEach></table>
<h2><spring:message code="monitoring.systemProperties"/></h2>
<table border="1"><c:forEach items="${systemProperties}" var="p"><tr><th><c:out value="${p.key}"/></th><td><c:out value="${p.value}"/></td></tr></c:forEach></table>
</body>
</html>
