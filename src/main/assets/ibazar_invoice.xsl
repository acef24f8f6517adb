<?xml version="1.0" encoding="UTF-8"?>
<!-- Invoice page for the XML built by utils.Utils.getXml (root "data"). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8" indent="yes" />

    <xsl:template match="/data">
        <html>
            <head>
                <title>ანგარიშ-ფაქტურა</title>
                <style type="text/css">
                    body { font-family: sans-serif; font-size: 14px; margin: 16px; }
                    h1 { font-size: 20px; text-align: center; }
                    .parties td { vertical-align: top; padding: 4px 24px 4px 0; }
                    table.products { border-collapse: collapse; width: 100%; margin-top: 12px; }
                    table.products th, table.products td { border: 1px solid #888; padding: 4px 6px; }
                    table.products th { background: #eee; }
                    .num { text-align: right; }
                    .total td { font-weight: bold; }
                </style>
            </head>
            <body>
                <h1>ანგარიშ-ფაქტურა</h1>
                <p>თარიღი: <xsl:value-of select="tdate" /></p>
                <table class="parties">
                    <tr>
                        <td>
                            <b>მყიდველი</b><br />
                            <xsl:value-of select="company_name" /><br />
                            საიდ. კოდი: <xsl:value-of select="company_code" /><br />
                            მისამართი: <xsl:value-of select="company_address" /><br />
                            ტელეფონი: <xsl:value-of select="company_phone" />
                        </td>
                        <td>
                            <b>მომწოდებელი</b><br />
                            <xsl:value-of select="vendor_name" /><br />
                            საიდ. კოდი: <xsl:value-of select="vendor_code" />
                        </td>
                    </tr>
                </table>
                <table class="products">
                    <tr>
                        <th>#</th>
                        <th>დასახელება</th>
                        <th>ერთეული</th>
                        <th>რაოდენობა</th>
                        <th>ფასი</th>
                        <th>თანხა</th>
                    </tr>
                    <xsl:for-each select="products/product">
                        <tr>
                            <td class="num"><xsl:value-of select="position()" /></td>
                            <td><xsl:value-of select="name" /></td>
                            <td><xsl:value-of select="unit_name" /></td>
                            <td class="num"><xsl:value-of select="quantity" /></td>
                            <td class="num"><xsl:value-of select="price" /></td>
                            <td class="num"><xsl:value-of select="summ" /></td>
                        </tr>
                    </xsl:for-each>
                    <tr class="total">
                        <td colspan="5" class="num">ჯამი:</td>
                        <td class="num"><xsl:value-of select="full_summ" /></td>
                    </tr>
                </table>
                <p>ხელმოწერა:</p>
                <xsl:if test="string(image) != ''">
                    <!-- image already holds the whole data URI; line breaks of the base64 text are dropped -->
                    <img alt="ხელმოწერა" src="{translate(image, '&#10;&#13; ', '')}" />
                </xsl:if>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
