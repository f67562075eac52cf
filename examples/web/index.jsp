<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="telmerex" uri="http://telmerex.com/cd/taglib" %>
<html><body>
<h1>Sample publication</h1>
<telmerex:ComponentPresentation pageURI="tcm:3-10-64" componentURI="tcm:3-20" templateURI="tcm:3-21-32"/>
<telmerex:ComponentPresentation pageURI="tcm:3-10-64" componentURI="tcm:3-20" templateURI="tcm:3-22-32"/>
<telmerex:ComponentPresentation pageURI="tcm:3-10-64" componentURI="tcm:3-20" templateURI="tcm:3-24-32"/>
<p><telmerex:PageLink pageURI="tcm:3-11-64" linkText="About us"/></p>
<p><telmerex:PageLink pageURI="tcm:3-99-64" linkText="Archive" textOnFail="true"/></p>
<p><telmerex:PageLink pageURI="tcm:3-98-64" linkText="Hidden"/></p>
<p><telmerex:BinaryLink binaryURI="tcm:3-30" variantID="small" linkText="Logo"/></p>
<telmerex:TargetGroup itemURI="tcm:3-10-64">
    <telmerex:Conditions operator="AND"><telmerex:Condition type="TrackingKey" name="News" operator="&lt;" value="1"/></telmerex:Conditions>
    <p>New here? Start with the news.</p>
</telmerex:TargetGroup>
<telmerex:TargetGroup itemURI="tcm:3-10-64">
    <telmerex:Conditions operator="AND"><telmerex:Condition type="TrackingKey" name="News" operator="&gt;" value="1"/></telmerex:Conditions>
    <p>Welcome back, news reader.</p>
</telmerex:TargetGroup>
<telmerex:Taxonomy taxonomyURI="tcm:3-41-512" pageRedirect="/list.jsp"/>
</body></html>
