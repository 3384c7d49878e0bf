/*
 * Pins down what MapNames derives from a sorted map of pipe-separated input paths to descriptions:
 * the short names, the path=name input map, and description lookup by short name.
 */
package com.lanvezo.pas.content.commons.util.webservice.inputHandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class OlderMapNamesTest
{
    @Test
    public void prettyNamesDescriptionsAndInputMap()
    {
        TreeMap<String, String> described = new TreeMap<String, String>();
        described.put("order|customer", "who orders");
        described.put("vendor|customer", "who sells");
        described.put("order|item|0|sku", "the article");

        MapNames names = new MapNames(described);

        // Expected: customer, which appears under two parents, keeps its parent as order.customer
        // and vendor.customer. order|item|0|sku becomes sku0. The list comes in key order.
        assertEquals(List.of("order.customer", "sku0", "vendor.customer"), names.getPrettyNames());
        assertEquals("order|customer=order.customer\norder|item|0|sku=sku0\nvendor|customer=vendor.customer", names.getInputMap());
        assertEquals("the article", names.getDescription("sku0"));
        assertEquals("who sells", names.getDescription("vendor.customer"));
        // An unknown short name gives null.
        assertNull(names.getDescription("nothing"));
    }

    @Test
    public void aNameOfAnOperationInputKeepsItsPrefix()
    {
        MapNames names = new MapNames(new TreeMap<String, String>(Map.of("url", "the address")));

        // A single-segment path is expected to get a leading underscore.
        assertEquals(List.of("_url"), names.getPrettyNames());
        assertEquals("url=_url", names.getInputMap());
    }
}
