/*
 * Drives SoapTemplateAnalyzer over sample request and response templates. In these templates, ?
 * marks a value, an Optional comment marks an optional element, and a Zero or more repetitions
 * comment marks an array. The tests check input names built from element paths with a chosen
 * delimiter, MapNames shortening those names, filling a template with values, and output XPaths
 * from a response.
 */
package com.hp.oo.content.commons.util.webservice.inputHandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SoapTemplateAnalyzerTest
{
    /**
     * Array elements get an index in their names, so sku inside the repeated item becomes
     * order|0|item|sku, while customer has none. An attribute adds its name as one more part.
     */
    static final String REQUEST = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://example.com/web\">"
        + "<soapenv:Header/><soapenv:Body><web:order><web:customer type=\"?\">?</web:customer>"
        + "<!--Optional:--><web:note>?</web:note>"
        + "<!--Zero or more repetitions:--><web:item><web:sku>?</web:sku><web:qty>?</web:qty></web:item>"
        + "</web:order></soapenv:Body></soapenv:Envelope>";

    static final String RESPONSE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<soapenv:Body><result><status>?</status><!--Zero or more repetitions:--><line><code>?</code></line></result>"
        + "</soapenv:Body></soapenv:Envelope>";

    @Test
    public void requestTemplateGivesNamedInputs() throws Exception
    {
        Map<String, String> inputs = new SoapTemplateAnalyzer<String>(false, '|').getInputs(REQUEST);

        // The prefix web: is dropped from every part, and the array paths come first because '0'
        // sorts before letters.
        assertEquals(List.of("order|0|item|qty", "order|0|item|sku", "order|customer", "order|customer|type", "order|note"),
            List.copyOf(inputs.keySet()));
        assertEquals("The input named order|0|item|sku of the complex type: order|0|item", inputs.get("order|0|item|sku"));
        assertTrue(new SoapTemplateAnalyzer<String>(false, '.').getInputs(REQUEST).containsKey("order.customer.type"));
    }

    @Test
    public void inputsGetShortUniqueNames()
    {
        // url appears in the last list as well, and its short name is _url. The other names keep
        // their last parts joined by '.', and an array index becomes * after the array's name.
        MapNames names = new MapNames(List.of("url", "order|url", "order|0|item|qty", "order|customer", "vendor|customer"), '|',
            List.of("url"));

        assertEquals(List.of("_url", "item*.qty", "order.customer", "order.url", "vendor.customer"), List.copyOf(names.keySet()));
        assertEquals("order|0|item|qty", names.getOriginalXmlName("item*.qty"));
        // The modified name keeps the full path with the index replaced by *.
        assertEquals("order|*|item|qty", names.getModifiedXmlName("item*.qty"));
    }

    @Test
    public void fillingPutsValuesInCopiesArrayElementsAndCommentsOutOptionals() throws Exception
    {
        Map<String, String> values = new HashMap<String, String>();
        values.put("order|customer", "ACME");
        values.put("order|customer|type", "VIP");
        values.put("order|0|item|sku", "A1");
        values.put("order|0|item|qty", "2");
        values.put("order|1|item|sku", "B2");
        values.put("order|1|item|qty", "5");

        // The final true comments out optionals left without a value, so note becomes <!--<note
        // />-->. With false it stays as it is.
        String filled = new SoapTemplateAnalyzer<String>(false, '|').fillInputs(REQUEST, values, true);

        assertTrue(filled, filled.contains("<web:customer type=\"VIP\">ACME</web:customer><!--Optional:--><!--<note />-->"));
        assertTrue(filled.contains("<web:item><web:sku>A1</web:sku><web:qty>2</web:qty></web:item>"
            + "<web:item><web:sku>B2</web:sku><web:qty>5</web:qty></web:item>"));
        assertFalse(new SoapTemplateAnalyzer<String>(false, '|').fillInputs(REQUEST, values, false).contains("<!--<note />-->"));

        // Later copies start from the unfilled element, and a sibling array whose name holds
        // "item" adds no copy of item.
        String twoArrays = REQUEST.replace("<web:sku>?</web:sku>", "<web:sku unit=\"?\">?</web:sku>")
            .replace("</web:order>", "<!--Zero or more repetitions:--><web:itemNote>?</web:itemNote></web:order>");
        values.put("order|0|item|sku|unit", "pcs");
        values.put("order|1|item|sku|unit", "kg");
        values.put("order|3|itemNote", "fragile");
        String both = new SoapTemplateAnalyzer<String>(false, '|').fillInputs(twoArrays, values, true);
        assertTrue(both, both.contains("<web:sku unit=\"kg\">B2</web:sku>"));
        // Splitting on <web:item> gives one more piece than there are occurrences, so 2 means
        // exactly two item elements.
        assertEquals(2, both.split("<web:item>").length - 1);
        assertTrue(both.contains("<web:itemNote>fragile</web:itemNote>"));
    }

    @Test
    public void responseTemplateGivesOutputXPathsWithEitherDelimiter() throws Exception
    {
        for (char delimiter : new char[] { '|', '.' })
        {
            Map<String, ResponseInfo> outputs = new SoapTemplateAnalyzer<ResponseInfo>(false, delimiter).getOutputs(RESPONSE);

            assertEquals(List.of("result", "result" + delimiter + "status"), List.copyOf(outputs.keySet()));
            assertEquals("/Envelope/Body/result", outputs.get("result").xPath);
            // The XPaths drop namespace prefixes. The leaf status ends in /text(), while the
            // containing result element does not.
            assertEquals("/Envelope/Body/result/status/text()", outputs.get("result" + delimiter + "status").xPath);
        }
    }
}
