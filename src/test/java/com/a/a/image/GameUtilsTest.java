/*
 * Writes a small UTF-16LE table beside the compiled test classes, then checks that
 * GameUtils.readTable splits it into rows; the first line, 2, comes back as no row.
 */
package com.a.a.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;

public class GameUtilsTest {
    /** Writes text as a UTF-16LE table with a byte-order mark, where the game's tables live. */
    static void writeTable(String path, String text) throws Exception {
        File root = new File(GameUtilsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xFE});
            // Newlines become CRLF, so the parser meets a carriage return before each line feed.
            out.write(text.replace("\n", "\r\n").getBytes("UTF-16LE"));
        }
    }

    @Test
    public void readTableSplitsRowsAtCommasAndTabs() throws Exception {
        writeTable("/test/table.att", "2\n1,Sword\t30\n2,,5\n");
        String[][] rows = GameUtils.readTable("/test/table.att");
        assertEquals(2, rows.length);
        assertArrayEquals(new String[] {"1", "Sword", "30"}, rows[0]);
        // Two adjacent commas give an empty field, not a dropped one.
        assertArrayEquals(new String[] {"2", "", "5"}, rows[1]);
    }
}
