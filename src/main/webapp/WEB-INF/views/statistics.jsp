<%@ include file="header.jspf" %>
<h1><spring:message code="statistics.title"/></h1>
<p><spring:message code="statistics.housekeeping" arguments="${housekeepingDays}"/></p>
<h2><spring:message code="statistics.declarations"/></h2>
<table border="1">
	<tr><th><spring:message code="name"/></th><c:forEach items="${tableHeaders}" var="month"><th>${month}</th></c:forEach><th><spring:message code="sum"/></th></tr>
	<c:forEach items="${declarations}" var="row">
		<tr><c:forEach items="${row}" var="cell" varStatus="s">
			<c:choose><c:when test="${s.first}"><th><spring:message code="${cell}"/></th></c:when><c:otherwise><td>${cell}</td></c:otherwise></c:choose>
		</c:forEach></tr>
	</c:forEach>
</table>
<p><spring:message code="statistics.declarations.info"/></p>
<h2><spring:message code="statistics.notifications"/></h2>
<table border="1">
	<tr><th><spring:message code="name"/></th><th></th><c:forEach items="${tableHeaders}" var="month"><th>${month}</th></c:forEach><th><spring:message code="sum"/></th></tr>
	<c:forEach items="${notifications}" var="code">
		<tr><th rowspan="2">${code[0]}: <spring:message code="statistics.notification.${code[0]}.description"/><br>
			<a href="${ctx}/statistics/notifications/${code[0]}.html"><spring:message code="statistics.details"/></a>
			<a href="${ctx}/api/statistics/notifications/download/${code[0]}"><spring:message code="statistics.download"/></a></th>
			<th><spring:message code="statistics.declaration.count"/></th><c:forEach items="${code[1]}" var="cell"><td>${cell}</td></c:forEach></tr>
		<tr><th><spring:message code="statistics.notification.count"/></th><c:forEach items="${code[2]}" var="cell"><td>${cell}</td></c:forEach></tr>
	</c:forEach>
</table>
<p><spring:message code="statistics.notifications.info"/></p>
<p><a href="${ctx}/api/statistics/notifications/download/overview"><spring:message code="statistics.download.overview"/></a></p>
</body>
</html>
