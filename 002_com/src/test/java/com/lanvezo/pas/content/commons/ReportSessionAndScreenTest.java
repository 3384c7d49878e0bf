package com.lanvezo.pas.content.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

import com.lanvezo.pas.content.commons.reports.ListReport;
import com.lanvezo.pas.content.commons.security.Session;
import com.lanvezo.pas.content.commons.shell.simulator.visualization.ByteWrapper;
import com.lanvezo.pas.content.commons.shell.simulator.visualization.linearUpdateTask;

public class ReportSessionAndScreenTest
{
    @Test
    public void plainReportOfParallelLists() throws Exception
    {
        ListReport report = ListReport.getInstance(" PLAIN ");
        report.addElement("name", new String[] { "web01 ", "db01" });
        report.addElement("cpu", new String[] { "12", "80" });

        assertNull(report.validate());
        assertEquals("cpu: 12\nname: web01\n\ncpu: 80\nname: db01", report.generate());

        report.addElement("memory", new String[] { "1" });
        assertTrue(report.validate().startsWith("List named: memory has a different length"));
    }

    @Test
    public void sessionIsTheSha256OfTheJoinedTokens() throws Exception
    {
        byte[] expected = MessageDigest.getInstance("SHA-256").digest("host:user:22".getBytes(StandardCharsets.UTF_8));

        assertEquals(String.format("%064x", new BigInteger(1, expected)), Session.computeSession("host", "user", "22"));
    }

    @Test
    public void linearUpdateStartsNewLinesAtBreaksAndCompletesAtTheEnd()
    {
        byte[] screen = "ab\r\ncd\ne".getBytes(StandardCharsets.US_ASCII);
        linearUpdateTask task = new linearUpdateTask(screen.length)
        {
            @Override
            public byte process(int index)
            {
                return index < 0 ? 0 : screen[index];
            }
        };

        StringBuilder drawn = new StringBuilder();
        ByteWrapper cell = new ByteWrapper();
        for (int offset = 0; !task.completed(); offset++)
        {
            cell.setValue((byte) '.');
            task.process(offset, 0, cell);
            drawn.append(task.nextLine() ? "|" : String.valueOf((char) cell.getValue()));
        }

        // The CR breaks the line, the LF after it is drawn as a cell, a bare LF breaks the line,
        // and the last byte ends the last line.
        assertEquals("ab|\ncd||", drawn.toString());
    }
}
