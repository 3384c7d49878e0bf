/*
 * Parses delimited text into rectangular string or double grids and turns grids back into text.
 * toTable splits rows with listProc, fixes the column count from the first row and rejects ragged
 * rows. The other helpers read, insert or format columns on the resulting [row][column] arrays.
 * toStringTable lays grids out as space-padded, CRLF-separated text aligned to the widest entry in
 * each column.
 */
package com.lanvezo.pas.content.commons.util;

/**
 * Proc for Tables, Tables are 2 dim double array indexed by string[row][column]
 *
 */
public class tableProc
{
	public static String[][] toTable(String table,String rowDelimiter,String columnDelimiter) throws Exception
	{
		table = listProc.normalizeString(table,rowDelimiter);
		rowDelimiter = listProc.normalizeDelimiter(rowDelimiter);
		String[] rows = listProc.toArray(table,rowDelimiter);
		// With no rows the method returns a 0x0 table instead of failing on rows[0].
		if(rows.length == 0)
		{
			return new String[0][0];
		}
		String[] cols = listProc.toArray(rows[0],columnDelimiter);
		int columns = cols.length;
		String[][] read = new String[rows.length][cols.length];
		read[0] = cols;
		for(int count = 1;count < rows.length;count++)
		{
			cols = listProc.toArray(rows[count],columnDelimiter);
			// count is zero-based, so "row #1" in the message is the second row.
			if(cols.length != columns)
			{
				throw new Exception("Table error on row #"+count+", Previous columns have "+columns+" columns, but this column has "+cols.length+" columns");
			}
			read[count] = cols;
		}
		return read;
	}
	public static double[][] toDoubleTable(String table,String rowDelimiter,String columnDelimiter) throws Exception
	{
		String[][] parsed = toTable(table,rowDelimiter,columnDelimiter);
		if(parsed.length == 0)
		{
			return new double[0][0];
		}
		double[][] asDouble = new double[parsed.length][parsed[0].length];
		for(int count = 0;count < parsed.length;count++)
		{
			for(int inner = 0;inner < parsed[count].length;inner++)
			{
				// Any cell that is not a number makes parseDouble throw NumberFormatException.
				asDouble[count][inner] = Double.parseDouble(parsed[count][inner]);
			}
		}
		return asDouble;
	}
	public static String[] getColumn(String[][] table,int columnIndex)
	{
		String[] column = new String[table.length];
		for(int count = 0;count < table.length;count++)
		{
			column[count] = table[count][columnIndex];
		}
		return column;
	}
	public static double[] getColumn(double[][] table,int columnIndex)
	{
		double[] column = new double[table.length];
		for(int count = 0;count < table.length;count++)
		{
			column[count] = table[count][columnIndex];
		}
		return column;
	}
	public static String[][] insertColumn(String[][] table,String[] column,int index)
	{
		if(table.length != column.length && table.length != 0)
		{
			throw new ArrayIndexOutOfBoundsException("could not insert column into table because they had different numbers of rows");
		}
		// Valid indexes run from 0 to the column count inclusive, and the last one appends at the
		// right. An empty table accepts only index 0 and becomes one column with column.length
		// rows.
		if(index < 0 || (table.length != 0 && index > table[0].length) || (table.length == 0 && index != 0))
		{
			throw new ArrayIndexOutOfBoundsException("could not insert column into table because the specified index is outside of the tables range");
		}
		int cols = table.length == 0 ? 1 : table[0].length+1;
		String[][] inserted = new String[column.length][cols];
		for(int x = 0;x < inserted.length;x++)
		{
			for(int y = 0;y < inserted[x].length;y++)
			{
				// Cells left of index are copied and cells right of it shift by one. For 2 columns
				// and index 1, new column 0 is old column 0, column 1 is the inserted one and
				// column 2 is old column 1.
				if(y == index)
				{
					inserted[x][y] = column[x];
				}
				else if(y > index)
				{
					inserted[x][y] = table[x][y-1];
				}
				else
				{
					inserted[x][y] = table[x][y];
				}
			}
		}
		return inserted;
	}
	public static String[][] toStringArray(double[][] table,int decimals)
	{
		// The column count comes from the first row, so at least one row is required.
		String[][] out = new String[table.length][table[0].length];
		for(int x = 0;x < table.length;x++)
		{
			for(int y = 0;y < table[x].length;y++)
			{
				out[x][y] = ""+listProc.roundTo(table[x][y],decimals);
			}
		}

		return out;
	}
	public static String toString(String[][] table,String rowDelimiter,String columnDelimiter)
	{
		String out = "";
		for(int x = 0;x < table.length;x++)
		{
			// The row delimiter goes only between rows, leaving no trailing delimiter.
			if(x != 0)
			{
				out += rowDelimiter;
			}
			out += listProc.toString(table[x],columnDelimiter);
		}
		return out;
	}

	private static void addStringTableLine(String[] row, int[] colWidths, StringBuilder resultSb)
	{
		final int colPadding = 4;
		assert(row.length == colWidths.length);

		for (int col = 0; col < colWidths.length; col++)
		{
			resultSb.append(row[col]);
			// Every cell, including the last, is padded to its column width plus four spaces, so
			// width 5 and cell "ab" append seven spaces.
			for (int count = 0; count < (colWidths[col] - row[col].length() + colPadding); count++)
			{
				resultSb.append(" ");
			}
		}
	}

	
	public static String toStringTable(String[][] result, String[] headers)
	{
		assert(null != result);

		if (0 == result.length) { return ""; }

		int[] colWidths = new int[result[0].length];

		if (null != headers)
		{
			assert(headers.length == colWidths.length);

			for (int count = 0; count < colWidths.length; count++)
			{
				colWidths[count] = headers[count].length();
			}
		}

		// Each width ends as the longest of the header and every cell in that column.
		for (int col = 0; col < result[0].length; col++)
		{
			for (int row = 0; row < result.length; row++)
			{
				if (result[row][col].length() > colWidths[col])
				{
					colWidths[col] = result[row][col].length();
				}
			}
		}

		int width = 0;
		for(int count = 0;count < colWidths.length;count++)
		{
			width += colWidths[count];
		}

		// The capacity is only an initial estimate, and the builder grows as needed.
		StringBuilder resultSb = new StringBuilder(result.length * (width + 3));

		if (null != headers)
		{
			addStringTableLine(headers, colWidths, resultSb);
			resultSb.append("\r\n");
		}

		for (int row = 0; row < result.length; row++)
		{
			
			addStringTableLine(result[row], colWidths, resultSb);

			// CRLF goes only between data rows, so the result has no trailing line break.
			if ((row + 1) < result.length)
			{
				resultSb.append("\r\n");
			}
		}

		return resultSb.toString();
	}


}
