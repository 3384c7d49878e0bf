/*
 * Collects named string lists in a name-sorted map, checks that they share one length, and leaves
 * rendering to subclasses; getInstance chooses the subclass from a report-type string.
 */
package com.lanvezo.pas.content.commons.reports;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public abstract class ListReport {
    public static String REPORT_TYPE_PLAIN = "plain";

    /**
     * Sorted by list name; adding the same name twice replaces the earlier list.
     */
    protected Map<String, String[]> reportElements;

    public ListReport() {
        reportElements = new TreeMap<String, String[]>();
    }

    public static ListReport getInstance(String reportType)
            throws Exception{
        // A null or empty type falls back to the plain report.
        if (reportType == null || reportType.length() == 0) {
            return new PlainListReport();
        }
        // Trimming and lower-casing let inputs such as " Plain " match "plain".
        reportType = reportType.trim().toLowerCase();
        if(reportType.equals(REPORT_TYPE_PLAIN)) {
            return new PlainListReport();
        }
        throw new Exception("Unknown Report type: " + reportType);
    }

    public void addElement(String elementName, String[] elementValues) {
        reportElements.put(elementName, elementValues);
    }

    /**
     * Confirms the report input is valid. Makes sure all
     * map elements are of the same size.
     *
     * @return null if valid or an error message otherwise.
     */
    public String validate() {
        Iterator<String> iter = reportElements.keySet().iterator();
        if (!iter.hasNext()) {
            return "No lists were specified to generate a report from.";
        }
        // The first list in name order sets the reference length; with a(3), b(3), c(2) the check
        // reports c with previous length 3.
        int length = reportElements.get(iter.next()).length;
        while (iter.hasNext()) {
            String key = iter.next();
            if (reportElements.get(key).length != length) {
                return "List named: " + key + " has a different " +
                        "length then the previous list. previous " +
                        "length: " + length+ " current length: " +
                        reportElements.get(key).length;
            }
        }
        return null;
    }

    public abstract String generate();
}
