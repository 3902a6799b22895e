/*
 * Writes a small 1 by 3 string array with a shifted first index and a descending sequence, then
 * reads it back. The test checks the data lines, the bounds, a value, the header entry xmin, and
 * that setHeader copies the header. Then it removes one value and expects readDmn to report too
 * few values. The default locale is set to German, with its comma separator, to show that writing
 * and reading do not follow it, and is restored at the end.
 */
package de.lornerio.ibjutil;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IBJdmnTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void roundTripKeepsBoundsOrderAndHeader() throws Exception {
        Locale loc = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            IBJarr arr = new IBJarr("Classes", new int[]{1,3});
            arr.setFirstIndex(new int[]{0,5});
            IBJhdr hdr = arr.getHeader();
            // putDouble formats with Locale.ENGLISH, so "278000.5" is written despite the German
            // default.
            hdr.putDouble("xmin", 278000.5, "%1.1f");
            hdr.putString("sequ", "j-,i+", true);
            arr.createArray("Classes%2.3s");
            IBJarr.StringArray sa = (IBJarr.StringArray) arr.getArray("Classes");
            for (int j=5; j<=7; j++) sa.set("a"+j, new int[]{0,j});
            // copy gets its own header, so setting xmin to "0" there must leave arr's header and
            // thus the file unchanged.
            IBJarr copy = new IBJarr("Classes", new int[]{1,1});
            copy.setHeader(hdr);
            copy.getHeader().putString("xmin", "0", false);
            File f = tmp.newFile("t.dmna");
            IBJdmn.writeDmn(arr, f.getPath());
            List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1);
            // "j-,i+" steps j downwards from 7 to 5, so the values come out as a7, a6, a5.
            assertEquals(List.of("*", "a7", "a6", "a5", "***"), lines.subList(lines.indexOf("*"), lines.size()));

            IBJarr back = IBJdmn.readDmn(f.getPath());
            assertEquals(278000.5, back.getHeader().getDouble("xmin"), 0);
            IBJarr.StringArray sb = (IBJarr.StringArray) back.getArray("Classes");
            assertEquals(2, sb.getStructure().getDims());
            assertArrayEquals(new int[]{0,5}, sb.getStructure().getFirstIndex());
            // lowb {0,5} with counts {1,3} gives hghb {0,7}.
            assertArrayEquals(new int[]{0,7}, sb.getStructure().getLastIndex());
            assertEquals("a7", sb.get(new int[]{0,7}));
            assertEquals(278000.5, IBJhdr.parseDoubleOf("278000,5"), 0);

            // The file is rewritten without the line a6, leaving two values for three positions.
            Files.write(f.toPath(), String.join("\n", lines).replace("a6\n", "").getBytes(StandardCharsets.ISO_8859_1));
            try {
                IBJdmn.readDmn(f.getPath());
                fail("a missing value must be reported");
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("too few values"));
            }
        } finally {
            Locale.setDefault(loc);
        }
    }
}
