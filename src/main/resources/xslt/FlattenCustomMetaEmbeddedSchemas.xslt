<?xml version="1.0" encoding="UTF-8"?>
<!-- Flattens custom metadata: the fields of an embedded schema become fields of the root, named after the
     embedding fields with '.' between (address.street). Rich text (type tcmi:XHTML) stays one field. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:template match="/*" priority="2">
        <xsl:copy>
            <xsl:copy-of select="@*"/>
            <xsl:apply-templates select="*"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="*[* and not(@type = 'tcmi:XHTML')]" priority="1">
        <xsl:param name="prefix"/>
        <xsl:apply-templates select="*">
            <xsl:with-param name="prefix" select="concat($prefix, local-name(), '.')"/>
        </xsl:apply-templates>
    </xsl:template>

    <xsl:template match="*">
        <xsl:param name="prefix"/>
        <xsl:element name="{concat($prefix, local-name())}">
            <xsl:copy-of select="@*|node()"/>
        </xsl:element>
    </xsl:template>
</xsl:stylesheet>
