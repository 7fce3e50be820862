<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a result file into Contributions: the file's root element, unchanged, is the staff part. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="urn:telvaro:receiver:integration">
	<xsl:template match="/">
		<Contributions>
			<ContributionsStaff>
				<xsl:copy-of select="*"/>
			</ContributionsStaff>
		</Contributions>
	</xsl:template>
</xsl:stylesheet>
