/*
 * Reads the R.txt that aapt wrote and, for each plain int entry, finds the nested class of R for
 * its type by reflection and compares that field's value with the id aapt assigned. The count at
 * the end keeps an empty or truncated R.txt from passing with no comparisons.
 */
package com.torlavio.di3xian.c;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Every resource aapt compiled has the id the committed R.java gives it. */
public class ResourceIdsTest {

    @Test
    public void compiledIdsMatchR() throws Exception {
        int checked = 0;
        for (String line : Files.readAllLines(Paths.get("target/aapt-r/R.txt"), StandardCharsets.UTF_8)) {
            // Fields: kind, type, name, value; int[] entries and the styleable and attr types are
            // skipped.
            String[] parts = line.split(" ");
            if (!parts[0].equals("int") || parts[1].equals("styleable") || parts[1].equals("attr")) {
                continue;
            }
            Class<?> type = Class.forName(R.class.getName() + "$" + parts[1]);
            // Integer.decode reads the hex value with its 0x prefix; the message names type/name
            // so a mismatch points at the resource.
            assertEquals(parts[1] + "/" + parts[2], Integer.decode(parts[3]).intValue(), type.getField(parts[2]).getInt(null));
            checked++;
        }
        // A floor on the number of compared entries, so a missing or cut-short file cannot pass.
        assertEquals(true, checked > 250);
    }
}
