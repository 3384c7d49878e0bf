/*
 * Formats report elements as plain text: each row becomes one "key: value" line per key, and rows
 * are separated by blank lines.
 */
package com.lanvezo.pas.content.commons.reports;

import java.util.Iterator;
import java.util.Set;

public class PlainListReport extends ListReport {

	@Override
	public String generate() {
		Set<String> keys = reportElements.keySet();
		if(keys.size() == 0) return "";
		String elementName = keys.iterator().next();
		// The row count comes from the first key's array, so each other key's array needs at least
		// that many entries.
		String[] reports = new String[reportElements.get(elementName).length];
		for(int i=0; i<reports.length; i++) {
			String report = "";
			for(Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
				String key = iterator.next();
				report += "\n" + key + ": " + reportElements.get(key)[i].trim();
			}
			reports[i] = report.trim();
		}
		String plainReport = "";
		for(int i=0; i<reports.length; i++) {
			plainReport += reports[i] + "\n\n";
		}

		return plainReport.trim();
	}
}
