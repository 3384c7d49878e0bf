/*
 * Exercises the XML helpers on small documents. It covers reading, writing and comment stripping
 * in XMLUtil, translation to another tree model, and refusal to expand an external entity. It also
 * covers feature strings given to XMLSecurityUtil.read, filtering and XPath in XMLFilterer, the
 * SimpleMatcher variants, and XMLConfigBean's handling of case. HOSTS holds three hosts with loads
 * 5, 50 and 80 in two groups.
 */
package com.lanvezo.pas.content.commons.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

import com.lanvezo.pas.content.commons.util.SimpleMatcher;
import com.lanvezo.pas.content.commons.util.SimpleMatcher.mathOperation;
import com.lanvezo.pas.content.commons.util.SimpleMatcher.stringOperation;
import com.lanvezo.pas.content.commons.util.XMLSecurityUtil;
import com.lanvezo.pas.content.commons.util.XMLUtil;

public class XMLTest
{
    private static final String HOSTS = "<hosts><group name=\"web\"><host name=\"w1\" load=\"5\"/><host name=\"w2\" load=\"50\"/></group>"
        + "<group name=\"db\"><host name=\"d1\" load=\"80\"/></group></hosts>";

    @Test
    public void readWriteStripCommentsAndTranslate() throws Exception
    {
        // Loads a file from the classpath; its first item element is expected to read "one".
        Document doc = XMLUtil.readResource("sample-config.xml");
        assertEquals("one", doc.getRootElement().getChildText("item"));

        XMLUtil.stripComments(doc);
        assertFalse(XMLUtil.write(doc).contains("note"));
        // The regular expression drops an XML declaration and the whitespace after it, so only the
        // elements are compared.
        assertEquals("<a><b>x</b></a>", XMLUtil.stripComments("<a><!--c--><b>x</b></a>").replaceAll("<\\?xml[^>]*>\\s*", "").trim());
        // translate yields a tree of another model, read here through element and getText.
        assertEquals("one", XMLUtil.translate(doc).getRootElement().element("item").getText());

        // An external entity is read by neither read nor translate, even when kept in the tree.
        File secret = File.createTempFile("secret", ".txt");
        secret.deleteOnExit();
        Files.write(secret.toPath(), "secret text".getBytes());
        // The internal DOCTYPE declares an entity whose system identifier is the temporary file's
        // URI, so expanding it would put "secret text" into the document.
        String withEntity = "<!DOCTYPE a [<!ENTITY ext SYSTEM \"" + secret.toURI() + "\">]><a>&ext;</a>";
        assertFalse(XMLUtil.write(XMLUtil.read(withEntity)).contains("secret text"));
        // With expansion off, the JDOM tree keeps an entity reference instead of its text. The
        // check then shows translate does not resolve it either.
        SAXBuilder keepsReferences = new SAXBuilder();
        keepsReferences.setExpandEntities(false);
        Document kept = keepsReferences.build(new StringReader(withEntity));
        assertFalse(XMLUtil.translate(kept).asXML().contains("secret text"));
    }

    @Test
    public void securityFeaturesAreApplied() throws Exception
    {
        String withDoctype = "<!DOCTYPE a [<!ENTITY e \"x\">]><a>&e;</a>";
        // An empty feature string leaves DOCTYPEs allowed, and the internal entity e expands to x.
        assertEquals("x", XMLSecurityUtil.read(withDoctype, "").getRootElement().getText());
        try
        {
            // A feature string gives a parser feature name and its value, separated by a space.
            // Turning on disallow-doctype-decl makes the same input fail with JDOMException.
            XMLSecurityUtil.read(withDoctype, "http://apache.org/xml/features/disallow-doctype-decl true");
            assertTrue("expected the DOCTYPE to be refused", false);
        }
        catch (JDOMException expected)
        {
        }
        try
        {
            // Two spaces between name and value are expected to be rejected as malformed.
            XMLSecurityUtil.read("<a/>", "a  b");
            assertTrue("expected a format error", false);
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void filterByAttributeAndXPath() throws Exception
    {
        Element root = XMLUtil.read(HOSTS).getRootElement();

        // Keeps hosts whose load is greater than 40, here w2 and d1; the true flag is passed as it
        // stands.
        Element busy = XMLFilterer.FilterByAttributeValue(root, true, "load",
            new SimpleMatcher.IntegerMatcher(40, mathOperation.greater_than));

        // The XPath is evaluated relative to the filtered element and returns Attribute nodes in
        // document order.
        List<?> names = XMLFilterer.getXPathResults(busy, "group/host/@name");
        assertEquals(2, names.size());
        assertEquals("w2", ((Attribute) names.get(0)).getValue());
        assertEquals("d1", ((Attribute) names.get(1)).getValue());
        // The web group of the original tree still has both hosts, so filtering returns a new tree
        // rather than pruning root.
        assertEquals(2, root.getChild("group").getChildren().size());
        // No host has a load over 100, and then the filter returns null.
        assertNull(XMLFilterer.FilterByAttributeValue(root, true, "load",
            new SimpleMatcher.IntegerMatcher(100, mathOperation.greater_than)));
    }

    @Test
    public void matchers()
    {
        // Case-insensitive and independent of order: both words of "B A" appear in "a c b".
        assertTrue(new SimpleMatcher.StringMatcher("B A", true, stringOperation.match_all_words).matches("a c b"));
        // "a" occurs twice in "a-a", so contains_once fails.
        assertFalse(new SimpleMatcher.StringMatcher("a", false, stringOperation.contains_once).matches("a-a"));
        assertTrue(new SimpleMatcher.StringMatcher("w\\d", false, stringOperation.regex).matches("w1"));
        assertTrue(new SimpleMatcher.StringMatcher("x", false, stringOperation.match_no_words).matches("a b"));
        // The integer matcher is expected to reject "1.0", while the double matcher below accepts
        // it.
        assertFalse(new SimpleMatcher.IntegerMatcher(1, mathOperation.equal).matches("1.0"));
        assertTrue(new SimpleMatcher.DoubleMatcher(1, mathOperation.equal).matches("1.0"));
        assertTrue(new SimpleMatcher.DoubleMatcher(1, mathOperation.less_than_equal).matches("0.5"));
        // A value that is not a number does not match, even for not_equal.
        assertFalse(new SimpleMatcher.DoubleMatcher(1, mathOperation.not_equal).matches("abc"));
    }

    @Test
    public void configBeanIgnoresAttributeCase() throws Exception
    {
        XMLConfigBean bean = new XMLConfigBean(XMLUtil.read("<Project Name=\"p\" OWNER=\"me\">text</Project>"));

        // Attribute lookup ignores case: NAME finds Name and owner finds OWNER.
        assertEquals("p", bean.getAttribute("NAME"));
        assertEquals("me", bean.getAttribute("owner"));
        String xml = bean.toXML();
        // toXML writes element and attribute names in lower case.
        assertTrue(xml, xml.contains("<project name=\"p\" owner=\"me\">text</project>"));
    }
}
