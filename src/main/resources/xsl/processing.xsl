<?xml version="1.0" encoding="UTF-8"?>
<!-- XSL-FO list of the declarations chosen for processing (MultipleProcessingSalaryDeclarations). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format"
	xmlns:p="urn:telvaro:receiver:processing" xmlns:i="urn:telvaro:receiver:integration">
	<xsl:param name="language" select="'de'"/>
	<xsl:template match="/">
		<fo:root language="{$language}">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="page" page-height="29.7cm" page-width="21cm" margin="1.5cm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="page">
				<fo:flow flow-name="xsl-region-body" font-family="Helvetica" font-size="9pt">
					<fo:block font-size="14pt" space-after="0.5cm">Processing</fo:block>
					<fo:table table-layout="fixed" width="100%">
						<fo:table-header font-weight="bold">
							<fo:table-row>
								<fo:table-cell><fo:block>ID</fo:block></fo:table-cell>
								<fo:table-cell><fo:block>Declaration</fo:block></fo:table-cell>
								<fo:table-cell><fo:block>Company</fo:block></fo:table-cell>
								<fo:table-cell><fo:block>Domain</fo:block></fo:table-cell>
								<fo:table-cell><fo:block>Received</fo:block></fo:table-cell>
								<fo:table-cell><fo:block>State</fo:block></fo:table-cell>
							</fo:table-row>
						</fo:table-header>
						<fo:table-body>
							<xsl:for-each select="p:MultipleProcessingSalaryDeclarations/p:ProcessingSalaryDeclaration">
								<fo:table-row>
									<fo:table-cell><fo:block><xsl:value-of select="p:SalaryDeclarationInternal/p:Id"/></fo:block></fo:table-cell>
									<fo:table-cell><fo:block><xsl:value-of select="p:SalaryDeclaration/i:DeclarationID"/></fo:block></fo:table-cell>
									<fo:table-cell><fo:block><xsl:value-of select="p:SalaryDeclaration/i:CompanyName"/></fo:block></fo:table-cell>
									<fo:table-cell><fo:block><xsl:value-of select="p:SalaryDeclaration/i:Domain"/></fo:block></fo:table-cell>
									<fo:table-cell><fo:block><xsl:value-of select="substring(p:SalaryDeclaration/i:ReceivingDate, 1, 16)"/></fo:block></fo:table-cell>
									<fo:table-cell><fo:block><xsl:value-of select="p:SalaryDeclarationInternal/p:InternalState"/></fo:block></fo:table-cell>
								</fo:table-row>
							</xsl:for-each>
						</fo:table-body>
					</fo:table>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>
</xsl:stylesheet>
