/*
 * Checks the static text helpers in tableProc and htmlProc. Text is split into a grid of cells by
 * row and cell separators and joined back. Columns are read and inserted, and numbers are parsed
 * and rounded. Rows of different widths are refused, plain text is padded into aligned columns,
 * and cells are wrapped in HTML table markup.
 */
package com.lanvezo.pas.content.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TableAndHtmlTest
{
    @Test
    public void textBecomesATableAndBack() throws Exception
    {
        // The row separator is given as the escaped form "\\n"; the expected cells contain no "\r"
        // and the trailing separator adds no empty row.
        String[][] table = tableProc.toTable("a,b\r\nc,d\r\n", "\\n", ",");

        assertArrayEquals(new String[][] { { "a", "b" }, { "c", "d" } }, table);
        assertEquals("a;b|c;d", tableProc.toString(table, "|", ";"));
        assertArrayEquals(new String[] { "b", "d" }, tableProc.getColumn(table, 1));
        assertArrayEquals(new String[][] { { "a", "x", "b" }, { "c", "y", "d" } },
            tableProc.insertColumn(table, new String[] { "x", "y" }, 1));
        // Parsing "1.2351" gives a one-cell table, and rounding it to two places turns it into
        // "1.24".
        assertArrayEquals(new String[][] { { "1.24" } }, tableProc.toStringArray(tableProc.toDoubleTable("1.2351", "\n", ","), 2));
        // Empty input yields zero rows rather than one empty row.
        assertEquals(0, tableProc.toTable("", "\n", ",").length);
    }

    @Test
    public void aRowOfAnotherWidthIsRefused()
    {
        try
        {
            // The first row has two cells and the second has only "c"; the message names row #1,
            // so rows are counted from zero.
            tableProc.toTable("a,b|c", "|", ",");
            // AssertionError is not an Exception, so the catch below cannot swallow this failure.
            assertTrue("expected an exception", false);
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage().startsWith("Table error on row #1"));
        }
    }

    @Test
    public void paddedTextTable()
    {
        // Each column is padded to its longest cell plus four: "name" (4) gives width 8 and "22"
        // (2) gives width 6, matching the expected lines.
        String text = tableProc.toStringTable(new String[][] { { "abc", "1" }, { "d", "22" } }, new String[] { "name", "n" });

        String[] lines = text.split("\r\n");
        assertEquals("name    n     ", lines[0]);
        assertEquals("abc     1     ", lines[1]);
        assertEquals("d       22    ", lines[2]);
        // An empty table with null headers produces an empty string, not a header line.
        assertEquals("", tableProc.toStringTable(new String[0][0], null));
    }

    @Test
    public void htmlTables()
    {
        // A null cell is written as an empty td.
        assertEquals("<table>\n<tr><td>a</td><td></td></tr>\n</table>\n", htmlProc.encodeTable(new Object[][] { { "a", null } }));
        // Attribute strings are matched to cells by position, and an empty one leaves the td bare.
        assertEquals("<tr><td align=right>1</td><td>2</td></tr>\n",
            htmlProc.encodeTableRow(new Object[] { 1, 2 }, new String[] { "align=right", "" }));
        assertEquals("<table border=1>\nx</table>\n", htmlProc.closeTable("x", "border=1"));
        assertEquals("<caption>c</caption>\n", htmlProc.closeCaption("c", null));
        assertEquals("<b>c</b>", htmlProc.bold("c"));
        try
        {
            // An attribute grid with no rows for a one-row table gives
            // ArrayIndexOutOfBoundsException, which the catch expects.
            htmlProc.encodeTable(new Object[][] { { "a" } }, new String[0][0]);
            assertTrue("expected an exception", false);
        }
        catch (ArrayIndexOutOfBoundsException expected)
        {
        }
    }
}
