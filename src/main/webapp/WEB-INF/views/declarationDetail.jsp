<%@ include file="header.jspf" %>
<h1><spring:message code="declaration.detail.title" arguments="${declaration.declarationid}"/></h1>
<table border="1">
	<c:forEach items="id,declarationid,domain,receivets,state,testcase,originalversion,distrirequestid,distriresponseid,producerrequestid,producerresponseid,companyname,companynamecl1,companynamecl2,companyaddrcl1,companyaddrstreet,companyaddrpostbox,companyaddrlocal,companyaddrzip,companycity,companycountry,companyuidbfs,companyuidehra,customerid,contractid,payrollunit,creationdate,transmissiondate,language,contactname,contactemail,contactphone" var="field">
		<tr><th>${field}</th><td><c:out value="${declaration[field]}"/></td></tr>
	</c:forEach>
</table>
</body>
</html>
