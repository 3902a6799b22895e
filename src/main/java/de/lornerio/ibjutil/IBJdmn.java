/*
 * Reads a DMNA file into an IBJarr and writes one back. readDmn keeps header lines up to "*" as
 * entries, gathers all value tokens up to "***", then rebuilds the array from form, lowb and hghb,
 * and drops those entries so the header keeps only the others. writeDmn writes the remaining
 * entries in stored order and then regenerates the four structural entries from the array. Both
 * methods take the value order from lines with the header's "sequ", so a file written with one
 * sequence is read back in the same order. Only two-dimensional arrays with a two-part sequence
 * are handled.
 */
package de.lornerio.ibjutil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;

/**
 * Reads and writes DMNA files: header lines "name&lt;TAB&gt;value", the array's entries form,
 * dims, lowb and hghb, a line "*", the values in the order given by the header's "sequ" and a
 * line "***". ISO-8859-1 gives one byte per character.
 */
public class IBJdmn {

    public static IBJarr readDmn (String fn) throws IOException {
        IBJhdr hdr = new IBJhdr();
        ArrayList<String> tokens = new ArrayList<>();
        try (BufferedReader br = Files.newBufferedReader(Paths.get(fn), StandardCharsets.ISO_8859_1)) {
            String line;
            // The loop stops at "*" or at end of file; a null line afterwards means no "*" was
            // found.
            while ((line = br.readLine()) != null && !line.trim().equals("*")) {
                // The limit 2 keeps tabs and spaces inside the value, so "clsi\t\"111\"\t\"211\""
                // gives key clsi and the whole rest as value; a blank line yields an empty key and
                // is skipped.
                String[] ss = line.trim().split("[\t ]+", 2);
                if (ss[0].length() > 0) hdr.entries.put(ss[0], ss.length > 1 ? ss[1] : "");
            }
            if (line == null) throw new IOException(fn+": no data section");
            while ((line = br.readLine()) != null && !line.trim().equals("***")) {
                // Tokens are collected across lines, so only the total count is checked, not how
                // values are laid out.
                for (String s : line.trim().split("[\t ]+")) {
                    if (s.length() > 0) tokens.add(s);
                }
            }
        }
        // getString strips the quotes, so "\"Classes%2.3s\"" becomes Classes%2.3s; the dims entry
        // is not read, and the number of indices comes from lowb.
        String form = hdr.getString("form");
        int[] lowb = integers(hdr.getString("lowb"));
        int[] hghb = integers(hdr.getString("hghb"));
        if (lowb.length != hghb.length) throw new IOException(fn+": lowb and hghb differ in length");
        int[] counts = new int[lowb.length];
        // A count follows from the bounds, e.g. lowb 5 and hghb 7 give 3.
        for (int i=0; i<counts.length; i++) counts[i] = hghb[i] - lowb[i] + 1;
        // Removed so that writeDmn, which writes these four itself, does not write them twice.
        for (String s : new String[]{"form", "dims", "lowb", "hghb"}) hdr.entries.remove(s);
        // Without '%' the name becomes "" and createArray then throws.
        IBJarr arr = new IBJarr(form.substring(0, Math.max(form.indexOf('%'), 0)), counts);
        arr.setFirstIndex(lowb);
        arr.setHeader(hdr);
        arr.createArray(form);
        int n = 0;
        // n counts consumed tokens; running out throws "too few values", leftovers throw "too many
        // values".
        for (int[] kk : lines(arr.array.getStructure(), hdr.getString("sequ"))) {
            for (int k : kk) {
                if (n >= tokens.size()) throw new IOException(fn+": too few values ("+tokens.size()+")");
                arr.array.parse(k, tokens.get(n++));
            }
        }
        if (n != tokens.size()) throw new IOException(fn+": too many values ("+tokens.size()+")");
        return arr;
    } // readDmn

    public static void writeDmn (IBJarr arr, String fn) throws IOException {
        IBJarr.Structure st = arr.array.getStructure();
        try (BufferedWriter bw = Files.newBufferedWriter(Paths.get(fn), StandardCharsets.ISO_8859_1)) {
            for (Map.Entry<String,String> e : arr.getHeader().entries.entrySet()) {
                // Values are written as stored, including quotes added by putString.
                bw.write(e.getKey()+"\t"+e.getValue()+"\n");
            }
            bw.write("form\t\""+arr.form+"\"\n");
            bw.write("dims\t"+st.getDims()+"\n");
            bw.write("lowb\t"+join(st.getFirstIndex())+"\n");
            bw.write("hghb\t"+join(st.getLastIndex())+"\n");
            bw.write("*\n");
            // A header without "sequ" makes getString throw IllegalArgumentException.
            for (int[] kk : lines(st, arr.getHeader().getString("sequ"))) {
                for (int i=0; i<kk.length; i++) {
                    if (i > 0) bw.write('\t');
                    bw.write(arr.array.text(kk[i]));
                }
                bw.write('\n');
            }
            bw.write("***\n");
        }
    } // writeDmn

    /**
     * Positions of the values line by line for a sequence such as "j-,i+": the first entry is
     * the index of the lines, the second the index along a line; "+" ascends, "-" descends.
     */
    private static int[][] lines (IBJarr.Structure st, String sequ) {
        // Throws IllegalArgumentException unless the sequence has exactly two parts and the array
        // two indices.
        String[] sq = sequ.split(",");
        if (sq.length != 2 || st.getDims() != 2) throw new IllegalArgumentException("unsupported sequ "+sequ);
        int[] first = st.getFirstIndex();
        int[] last = st.getLastIndex();
        // The letter is taken as an offset from 'i': "j-,i+" gives o = 1 and n = 0, with the outer
        // index descending and the inner ascending.
        int o = sq[0].trim().charAt(0) - 'i';
        int n = sq[1].trim().charAt(0) - 'i';
        boolean odown = sq[0].trim().endsWith("-");
        boolean ndown = sq[1].trim().endsWith("-");
        // One row per value of the outer index: for first {0,5}, last {0,7} and "j-,i+", kk is 3
        // by 1, with kk[0][0] = index({0,7}) = 2, so lines hold a7, a6, a5.
        int[][] kk = new int[last[o]-first[o]+1][last[n]-first[n]+1];
        // Reused for every position; both entries are set before index is called.
        int[] ii = new int[2];
        for (int a=0; a<kk.length; a++) {
            ii[o] = odown ? last[o]-a : first[o]+a;
            for (int b=0; b<kk[a].length; b++) {
                ii[n] = ndown ? last[n]-b : first[n]+b;
                kk[a][b] = st.index(ii);
            }
        }
        return kk;
    }

    private static int[] integers (String s) {
        // Splits on tabs and spaces, matching join; a non-integer throws NumberFormatException.
        String[] ss = s.trim().split("[\t ]+");
        int[] ii = new int[ss.length];
        for (int i=0; i<ss.length; i++) ii[i] = Integer.parseInt(ss[i]);
        return ii;
    }

    private static String join (int[] ii) {
        StringBuilder sb = new StringBuilder();
        for (int i : ii) sb.append(sb.length() > 0 ? "\t" : "").append(i);
        return sb.toString();
    }
} // IBJdmn
