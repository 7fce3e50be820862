<%@ include file="header.jspf" %>
<h1><spring:message code="declaration.title"/></h1>
<table border="1">
	<tr><th>ID</th><th><spring:message code="notifications.declarationId"/></th><th><spring:message code="declaration.domain"/></th>
		<th><spring:message code="notifications.date"/></th><th><spring:message code="notifications.company.name"/></th></tr>
	<c:forEach items="${links}" var="d">
		<tr><td><a href="${ctx}/declaration/${d.id}.html">${d.id}</a></td><td>${d.declarationid}</td><td>${d.domain}</td>
			<td><fmt:formatDate value="${d.receivets}" pattern="dd.MM.yyyy HH:mm:ss"/></td><td><c:out value="${d.companyname}"/></td></tr>
	</c:forEach>
</table>
</body>
</html>
