<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the node registry's XML (root nodeRegistry) into the network status page, or one node's XML
     (root node) into that node's details page. NodeStatusServlet sets every parameter below. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:param name="__noderegistry_analytics_id"/>
  <xsl:param name="__noderegistry_searchbar_javascript_url"/>
  <xsl:param name="__noderegistry_central_search"/>
  <xsl:param name="__noderegistry_browse"/>
  <xsl:param name="__noderegistry_version"/>
  <xsl:param name="__noderegistry_title"/>
  <xsl:param name="__footer_navigation"/>
  <xsl:param name="__navigation"/>
  <xsl:param name="__appVersion"/>
  <xsl:param name="__ontVersion"/>
  <xsl:param name="__contentSite"/>
  <xsl:param name="__exploreAll"/>

  <xsl:template match="/">
    <html>
      <head>
        <title><xsl:value-of select="$__noderegistry_title"/></title>
        <xsl:if test="string($__noderegistry_analytics_id)">
          <meta name="analytics-id" content="{$__noderegistry_analytics_id}"/>
        </xsl:if>
        <xsl:if test="string($__noderegistry_searchbar_javascript_url)">
          <script type="text/javascript" src="{$__noderegistry_searchbar_javascript_url}"></script>
        </xsl:if>
      </head>
      <body>
        <div id="navigation"><xsl:value-of select="$__navigation" disable-output-escaping="yes"/></div>
        <h1><xsl:value-of select="$__noderegistry_title"/></h1>
        <p class="links">
          <xsl:if test="string($__noderegistry_central_search)">
            <a id="centralSearch" href="{$__noderegistry_central_search}">Search all nodes</a>
            <xsl:text> | </xsl:text>
            <a id="exploreAll" href="{$__exploreAll}">Explore all resources</a>
          </xsl:if>
          <xsl:if test="string($__noderegistry_browse)">
            <xsl:text> | </xsl:text>
            <a id="browse" href="{$__noderegistry_browse}">Browse</a>
          </xsl:if>
          <xsl:if test="string($__contentSite)">
            <xsl:text> | </xsl:text>
            <a id="contentSite" href="{$__contentSite}">About the network</a>
          </xsl:if>
        </p>
        <xsl:apply-templates/>
        <div id="footer">
          <div id="footerNavigation"><xsl:value-of select="$__footer_navigation" disable-output-escaping="yes"/></div>
          <p class="versions">
            <span id="appVersion"><xsl:value-of select="$__appVersion"/></span>
            <xsl:text> | node registry </xsl:text>
            <span id="registryVersion"><xsl:value-of select="$__noderegistry_version"/></span>
            <xsl:text> | ontology </xsl:text>
            <span id="ontVersion"><xsl:value-of select="$__ontVersion"/></span>
          </p>
        </div>
      </body>
    </html>
  </xsl:template>

  <!-- The whole registry: one row per node, the global node among them. -->
  <xsl:template match="nodeRegistry">
    <table id="nodes" border="1">
      <tr>
        <th>Node</th><th>Institutions</th><th>Node status</th><th>SPARQL status</th><th>Last heard from</th>
      </tr>
      <xsl:for-each select="nodeList/node | globalNode">
        <tr class="{nodeStatus}">
          <td>
            <a href="?nodeUrl={nodeUrl}"><xsl:value-of select="nodeUrl"/></a>
            <xsl:if test="self::globalNode"> (global)</xsl:if>
          </td>
          <td>
            <xsl:for-each select="institutions/institution">
              <xsl:value-of select="label"/>
              <xsl:if test="position() != last()"><br/></xsl:if>
            </xsl:for-each>
          </td>
          <td><xsl:value-of select="nodeStatus"/></td>
          <td><xsl:value-of select="sparqlerStatus"/></td>
          <td><xsl:value-of select="lastHeardFrom"/></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <!-- One node's details. -->
  <xsl:template match="node">
    <h2 id="nodeUrl"><xsl:value-of select="nodeUrl"/></h2>
    <table id="node" border="1">
      <tr><th>Node status</th><td><xsl:value-of select="nodeStatus"/></td></tr>
      <tr><th>SPARQL status</th><td><xsl:value-of select="sparqlerStatus"/></td></tr>
      <tr><th>Last heard from</th><td><xsl:value-of select="lastHeardFrom"/></td></tr>
      <tr><th>Software version</th><td><xsl:value-of select="softwareVersion"/></td></tr>
      <tr><th>Ontology version</th><td><xsl:value-of select="ontologyVersion"/></td></tr>
    </table>
    <xsl:for-each select="institutions/institution">
      <h3><xsl:value-of select="label"/></h3>
      <table class="institution" border="1">
        <tr><th>URI</th><td><xsl:value-of select="institutionURI"/></td></tr>
        <tr><th>Namespace</th><td><xsl:value-of select="namespace"/></td></tr>
        <tr><th>Graph</th><td><xsl:value-of select="graphURI"/></td></tr>
        <tr><th>Contact form</th><td><xsl:choose><xsl:when test="usesTributary = 'true'">tributary</xsl:when><xsl:otherwise>basic</xsl:otherwise></xsl:choose></td></tr>
        <xsl:if test="string(logoSource)">
          <tr><th>Logo</th><td><img src="{logoSource}" alt="{label}"/></td></tr>
        </xsl:if>
      </table>
    </xsl:for-each>
    <p><a href="?">All nodes</a></p>
  </xsl:template>

</xsl:stylesheet>
