/*
 * Runs Version.main with standard output captured and checks that it prints exactly four key=value
 * lines, each ending in the platform line separator.
 */
package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest
{
    @Test
    void mainPrintsTheVersion()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The captured stream flushes automatically, so everything printed is in the buffer once
        // main returns; the finally puts the real stream back.
        System.setOut(new PrintStream(buf, true));
        try
        {
            Version.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        // The trailing empty string makes the joined text end with a separator, matching the line
        // break after the last printed line.
        assertEquals(String.join(System.lineSeparator(), "MAJOR_VERSION=12", "MINOR_VERSION=0.2", "BUILD_NUMBER=359",
                "REVISION=d4d01e940a3f5b6654abe809bd278f4889d0e04d", ""), buf.toString());
    }
}
