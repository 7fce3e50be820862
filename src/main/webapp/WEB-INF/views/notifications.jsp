<%@ include file="header.jspf" %>
<h1><spring:message code="notifications.title" arguments="${code.toString()}"/></h1>
<p><a href="${ctx}/api/statistics/notifications/download/${code}"><spring:message code="statistics.download"/></a></p>
<table border="1">
	<tr><th><spring:message code="notifications.date"/></th><th><spring:message code="notifications.declarationId"/></th>
		<th><spring:message code="notifications.company.name"/></th><th><spring:message code="notifications.company.ssl"/></th>
		<th><spring:message code="statistics.notificaitons.code"/></th><th><spring:message code="notifications.message"/></th></tr>
	<c:forEach items="${notifications}" var="n">
		<tr><td>${n.salarydeclaration.receivets}</td><td>${n.salarydeclaration.declarationid}</td><td><c:out value="${n.salarydeclaration.companyname}"/></td>
			<td>${n.salarydeclaration.customerid}</td><td>${n.code}</td><td><c:out value="${n.message}"/></td></tr>
	</c:forEach>
</table>
</body>
</html>
