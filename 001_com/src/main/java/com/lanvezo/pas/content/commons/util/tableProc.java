package com.lanvezo.pas.content.commons.util;

public class tableProc {
    /**
     * Splits text into rows, then each row into columns. Every row must have as many columns as
     * the first, or an Exception names the row by its zero-based index, so "row #1" is the second
     * row.
     */
    public static String[][] toTable(String table, String rowDelimiter, String columnDelimiter) throws Exception {
        table = listProc.normalizeString(table, rowDelimiter);
        listProc.normalizeDelimiter(rowDelimiter);
        String[] row = listProc.toArray(table, rowDelimiter);
        if (row.length == 0)
            return new String[0][0];
        String[] cols = listProc.toArray(row[0], columnDelimiter);
        int columns = cols.length;
        // The inner arrays made here are replaced by the parsed rows, so row widths come from
        // parsing alone.
        String[][] read = new String[row.length][cols.length];
        read[0] = cols;
        for (int count = 1; count < row.length; count++) {
            cols = listProc.toArray(row[count], columnDelimiter);
            if (cols.length != columns)
                throw new Exception("Table error on row #" + count + ", Previous columns have "+columns+" columns, but this column has " + cols.length + " columns");
            read[count] = cols;
        }
        return read;
    }
    
    /**
     * Each cell goes through Double.parseDouble, so one non-numeric cell throws
     * NumberFormatException for the whole table.
     */
    public static double[][] toDoubleTable(String table, String rowDelimiter, String columnDelimiter) throws Exception {
        String[][] parsed = toTable(table, rowDelimiter, columnDelimiter);
        if (parsed.length == 0)
            return new double[0][0];
        double[][] asDouble = new double[parsed.length][parsed[0].length];
        for (int count = 0; count < parsed.length; count++)
            for (int inner = 0; inner < parsed[count].length; inner++)
                asDouble[count][inner] = Double.parseDouble(parsed[count][inner]);
        return asDouble;
    }
    
    /**
     * columnIndex must exist in every row, or ArrayIndexOutOfBoundsException is thrown.
     */
    public static String[] getColumn(String[][] table, int columnIndex){
        String[] column = new String[table.length];
        for(int count = 0; count < table.length; count++){
            column[count] = table[count][columnIndex];
        }
        return column;
    }
    
    public static double[] getColumn(double[][] table, int columnIndex){
        double[] column = new double[table.length];
        for (int count = 0; count < table.length; count++) {
            column[count] = table[count][columnIndex];
        }
        return column;
    }
    
    /**
     * Returns a new table with column placed at index and later columns shifted one right. For
     * example, inserting "n" at 1 into row [a,b] gives [a,n,b]. An index equal to the width
     * appends. An empty table accepts only index 0 and yields one column with one row per entry of
     * column.
     */
    public static String[][] insertColumn(String[][] table, String[] column, int index){
        if(table.length != column.length && table.length != 0)
            throw new ArrayIndexOutOfBoundsException("could not insert column into table because they had different numbers of rows");
        if(index<0 || (table.length != 0 && index > table[0].length) || (table.length == 0 && index != 0))
            throw new ArrayIndexOutOfBoundsException("could not insert column into table because the specified index is outside of the tables range");
        int cols = (table.length==0)?1:(table[0].length+1);
        String[][] inserted = new String[column.length][cols];
        for(int x=0; x<inserted.length; x++){
            for (int y=0; y<inserted[x].length; y++) {
                if(y==index)
                    inserted[x][y] = column[x];
                else if(y>index)
                    inserted[x][y] = table[x][y-1];
                else
                    inserted[x][y] = table[x][y];
            }
        }
        return inserted;
    }
    
    public static String[][] toStringArray(double[][] table, int decimals){
        String[][] out = new String[table.length][table[0].length];
        for(int x=0; x<table.length; x++){
            for(int y=0; y<table[x].length; y++){
                out[x][y] = ""+listProc.roundTo(table[x][y], decimals);
            }
        }
        return out;
    }

    /**
     * Rows are joined with rowDelimiter, and no delimiter follows the last row.
     */
    public static String toString(String[][] table, String rowDelimiter, String columnDelimiter) {
        StringBuilder out = new StringBuilder();
        for (int x = 0; x < table.length; x++) {
            if (x != 0)
                out.append(rowDelimiter);
            out.append(listProc.toString(table[x], columnDelimiter));
        }
        return out.toString();
    }

    /**
     * Pads each cell to its column width plus 4 spaces. For example, "abc" in a column of width 6
     * gets 7 spaces. The last column is padded as well.
     */
    private static void addStringTableLine(String[] row, int[] colWidths, StringBuilder resultSb) {
        final int colPadding = 4;
        assert row.length == colWidths.length;
        for (int colheader = 0; colheader < colWidths.length; colheader++) {
            resultSb.append(row[colheader]);
            //we will add the heading and then find out what the gap is and fill that gap with spaces
            for (int count = 0; count < colWidths[colheader] - row[colheader].length() + colPadding; count++)
                resultSb.append(" ");
        }
    }

    /**
     * Renders fixed-width columns with rows separated by "\r\n", with the header line first when
     * headers are given. No line break follows the last row. Each column is as wide as its longest
     * header or cell. The asserts are only checked when assertions are enabled.
     */
    public static String toStringTable(String[][] result, String[] headers) {
        assert result != null;
        if (result.length == 0)
            return "";

        //first of all we have to figure out how much width each column has to fit the entire column
        int[] colWidths = new int[result[0].length];
        if (headers != null) {
            assert headers.length == colWidths.length;
            for (int count = 0; count < colWidths.length; count++)
                colWidths[count] = headers[count].length();
        }

        for (int col = 0; col < result[0].length; col++)
            for (int row = 0; row < result.length; row++)
                if (result[row][col].length() > colWidths[col])
                    colWidths[col] = result[row][col].length();
        int width = 0;
        for (int count = 0; count < colWidths.length; count++)
            width += colWidths[count];
        // Only a capacity hint; the builder grows if padding makes the text longer.
        StringBuilder resultSb = new StringBuilder((result.length) * (width + 3));
        if (headers != null) {
            addStringTableLine(headers, colWidths, resultSb);
            resultSb.append("\r\n");
        }
        for (int row = 0; row < result.length; row++) {
            addStringTableLine(result[row], colWidths, resultSb);
            if (row + 1 < result.length)
                resultSb.append("\r\n");
        }
        return resultSb.toString();
    }
}
