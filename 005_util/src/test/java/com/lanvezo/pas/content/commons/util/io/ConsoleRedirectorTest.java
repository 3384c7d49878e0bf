/*
 * Redirects System.out and System.err into a file with ConsoleRedirector. It checks that an
 * existing file is first moved aside to console.log.1, that both streams land in the new file in
 * write order, and that restore puts back the original stream objects. A redirect to a file in a
 * missing folder must leave both streams untouched.
 */
package com.lanvezo.pas.content.commons.util.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConsoleRedirectorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void consoleGoesToAFileThatRollsOverAndComesBack() throws Exception
    {
        File log = new File(tmp.getRoot(), "console.log");
        // Content from an earlier run, which the redirect is expected to roll over.
        Files.write(log.toPath(), "earlier run\n".getBytes());
        PrintStream out = System.out;
        PrintStream err = System.err;

        ConsoleRedirector redirector = new ConsoleRedirector(log);
        redirector.redirect();
        try
        {
            System.out.println("to out");
            System.err.println("to err");
        }
        finally
        {
            redirector.restore();
        }

        assertSame(out, System.out);
        assertSame(err, System.err);
        // Carriage returns are removed so the check holds with either line separator.
        assertEquals("to out\nto err\n", new String(Files.readAllBytes(log.toPath())).replace("\r", ""));
        assertEquals("earlier run\n", new String(Files.readAllBytes(new File(tmp.getRoot(), "console.log.1").toPath())));

        // A file that cannot be made leaves the console as it was.
        try
        {
            new ConsoleRedirector(new File(tmp.getRoot(), "no/such/folder.log")).redirect();
            assertSame(out, System.out);
            assertSame(err, System.err);
        }
        finally
        {
            // Reset even if the failed redirect changed the streams, so later tests keep the
            // console.
            System.setOut(out);
            System.setErr(err);
        }
    }
}
