package com.lanvezo.pas.content.commons.util;

/**
 * Builds HTML table fragments by concatenation. Cell data and flags are inserted as given.
 */
public class htmlProc
{
    /**
     * flags is raw attribute text: "align=right" gives <td align=right>. Null or empty flags give
     * a bare <td>.
     */
    private static String encodeTableCell(Object data, String flags)
    {
        String build = "<td";

        if ((flags != null) && (flags.length() > 0))
        {
            build += " " + flags;
        }

        // A null value renders as an empty cell.
        if (data == null)
        {
            data = ""; // Data shouldn't be null, just in case
        }

        build += ">" + data.toString() + "</td>";
        return build;
    }

    private static String closeTableRow(String data)
    {
        return "<tr>" + data + "</tr>\n";
    }

    public static String encodeTableRow(Object[] data)
    {
        StringBuilder row = new StringBuilder();
        for (int y = 0; y < data.length; y++)
        {
            row.append(encodeTableCell(data[y], ""));
        }

        return closeTableRow(row.toString());
    }

    public static String bold(String data)
    {
        return "<b>" + data + "</b>";
    }

    public static String encodeTableRow(Object[] data, String universalFlag)
    {
        StringBuilder row = new StringBuilder();
        for (int y = 0; y < data.length; y++)
        {
            row.append(encodeTableCell(data[y], universalFlag));
        }

        return closeTableRow(row.toString());
    }

    public static String encodeTableRow(Object[] data, String[] cellFlags)
    {
        StringBuilder row = new StringBuilder();
        // Each cell needs its own flags entry, so both arrays must be the same length.
        if (data.length != cellFlags.length)
        {
            throw new ArrayIndexOutOfBoundsException("cellFlags has different dimernsions than row table");
        }

        for (int y = 0; y < data.length; y++)
        {
            row.append(encodeTableCell(data[y], cellFlags[y]));
        }

        return closeTableRow(row.toString());
    }

    /**
     * The <table> tag gets no attributes here. To set them, use encodeUnclosedTable with
     * closeTable.
     */
    public static String encodeTable(Object[][] values, String[][] cellFlags)
    {
        return closeTable(encodeUnclosedTable(values, cellFlags), "");
    }

    public static String encodeTable(Object[][] values)
    {
        return closeTable(encodeUnclosedTable(values), "");
    }

    public static String encodeUnclosedTable(Object[][] values, String[][] cellFlags)
    {
        StringBuilder table = new StringBuilder();

        // Only the row counts and the first row's widths are compared here. Each remaining row is
        // checked by encodeTableRow. Empty arrays give "".
        if ((values.length != cellFlags.length)
                || (values.length > 0 && cellFlags.length > 0 && (values[0].length != cellFlags[0].length)))
        {
            throw new ArrayIndexOutOfBoundsException("cellFlags has different dimernsions than data table");
        }

        for (int x = 0; x < values.length; x++)
        {
            table.append(encodeTableRow(values[x], cellFlags[x]));
        }
        return table.toString();
    }

    /**
     * Wraps the encoded rows in a table. Null or empty flags give a bare <table>.
     */
    public static String closeTable(String encoded, String flags)
    {
        if (flags == null)
            flags = "";

        if (flags.length() > 0)
            return "<table " + flags + ">\n" + encoded + "</table>\n";
        else
            return "<table>\n" + encoded + "</table>\n";

    }

    public static String closeCaption(String encoded, String flags)
    {
        if (flags == null)
            flags = "";

        if (flags.length() > 0)
            return "<caption " + flags + ">" + encoded + "</caption>\n";
        else
            return "<caption>" + encoded + "</caption>\n";

    }

    /**
     * Rows may differ in length. An empty array gives "".
     */
    public static String encodeUnclosedTable(Object[][] values)
    {
        StringBuilder table = new StringBuilder();

        for (int x = 0; x < values.length; x++)
        {
            table.append(encodeTableRow(values[x]));
        }
        return table.toString();
    }
}
