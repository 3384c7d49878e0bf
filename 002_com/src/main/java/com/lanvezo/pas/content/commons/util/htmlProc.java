/*
 * Builds HTML table markup as plain strings. Cells wrap each value's toString in td tags with
 * optional attribute text, rows join cells inside tr, and closeTable or closeCaption wrap the
 * finished content. encodeUnclosedTable returns bare rows, so callers can add a caption or other
 * rows before closing. Values and flags are inserted verbatim.
 */
package com.lanvezo.pas.content.commons.util;

public class htmlProc
{

        /**
         * Null data becomes an empty cell, and non-empty flags follow a space, so (5,
         * "align=right") gives <td align=right>5</td>.
         */
        private static String encodeTableCell(Object data,String flags)
        {
                String build = "<td";
                if(flags != null && flags.length() > 0)
                {
                        build += " "+flags;
                }
                if(data == null)
                {
                        data="";
                }
                build += ">"+data.toString()+"</td>";
                return build;
        }
        private static String closeTableRow(String data)
        {
                return "<tr>"+data+"</tr>\n";
        }
        /**
         * Each row ends with a newline, so consecutive rows stack one per line.
         */
        public static String encodeTableRow(Object[] data)
        {
                String row = "";
                for(int y = 0;y < data.length;y++)
                {
                        row += encodeTableCell(data[y],"");
                }
                return closeTableRow(row);
        }
        public static String bold(String data)
        {
                return "<b>"+data+"</b>";
        }
        public static String encodeTableRow(Object[] data,String universalFlag)
        {
                String row = "";
                for(int y = 0;y < data.length;y++)
                {
                        row += encodeTableCell(data[y],universalFlag);
                }
                return closeTableRow(row);

        }
        /**
         * Each cell gets its own flags, and the two arrays must be the same length or the method
         * throws before building anything.
         */
        public static String encodeTableRow(Object[] data, String[] cellFlags)
        {
                String row = "";
                if(data.length != cellFlags.length)
                {
                        throw new ArrayIndexOutOfBoundsException("cellFlags has different dimernsions than row table");
                }
                for(int y=0;y<data.length;y++)
                {
                        row += encodeTableCell(data[y],cellFlags[y]);
                }
                return closeTableRow(row);
        }

        public static String encodeTable(Object[][] values, String[][] cellFlags)
        {
                return closeTable(encodeUnclosedTable(values,cellFlags),"");
        }
        public static String encodeTable(Object[][] values)
        {
                return  closeTable(encodeUnclosedTable(values),"");
        }

        /**
         * Only the outer length and the first row's width are checked here; each later row is
         * checked by encodeTableRow as it is built, so a mismatch can throw partway through.
         */
        public static String encodeUnclosedTable(Object[][]values, String[][] cellFlags)
        {
                String table ="";
                if(values.length != cellFlags.length)
                {
                        throw new ArrayIndexOutOfBoundsException("cellFlags has different dimernsions than data table");
                }
                if(values.length > 0 && cellFlags.length > 0 && values[0].length != cellFlags[0].length)
                {
                        throw new ArrayIndexOutOfBoundsException("cellFlags has different dimernsions than data table");
                }

                for(int x = 0;x<values.length;x++)
                {
                        table += encodeTableRow(values[x],cellFlags[x]);
                }
                return table;
        }
        /**
         * Null and empty flags both give a bare table tag, and the content is placed between
         * newline-terminated open and close tags.
         */
        public static String closeTable( String encoded, String flags)
        {
                if(flags == null)
                {
                        flags = "";
                }
                if(flags.length() > 0)
                {
                        return "<table "+flags+">\n"+encoded+"</table>\n";
                }
                return "<table>\n"+encoded+"</table>\n";
        }
        /**
         * Flags are handled as in closeTable, but the caption stays on one line.
         */
        public static String closeCaption( String encoded, String flags)
        {
                if(flags == null)
                {
                        flags = "";
                }
                if(flags.length() > 0)
                {
                        return "<caption "+flags+">"+encoded+"</caption>\n";
                }
                return "<caption>"+encoded+"</caption>\n";
        }
        /**
         * Rows are encoded without flags, and an empty array yields an empty string.
         */
        public static String encodeUnclosedTable(Object[][]values)
        {
                String table ="";
                for(int x = 0;x<values.length;x++)
                {
                        table += encodeTableRow(values[x]);
                }
                return table;
        }
}
