/*
 * Keeps header entries as raw text in insertion order, the way IBJdmn reads and writes them. The
 * put methods turn values into that text with Locale.ENGLISH formatting and optional double
 * quotes. getString reverses the quoting by removing every double quote and trimming, and
 * getDouble parses the result, accepting a comma as the decimal separator.
 */
package de.lornerio.ibjutil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Header of a DMNA file: named entries, each kept as the text that follows its name in the file.
 */
public class IBJhdr {
    /**
     * Insertion order is the order writeDmn writes; putting an existing name again keeps its first
     * position.
     */
    final LinkedHashMap<String,String> entries = new LinkedHashMap<>();

    public IBJhdr() { }

    IBJhdr (IBJhdr hdr) {
        // Copies the map, so later puts on either header stay separate.
        entries.putAll(hdr.entries);
    }

    /**
     * @param quoted if true, the value is written in double quotes
     */
    public void putString (String name, String value, boolean quoted) {
        entries.put(name, quoted ? "\""+value+"\"" : value);
    }

    /**
     * The values are written tab-separated on one line.
     */
    public void putStrings (String name, String[] values, boolean quoted) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (sb.length() > 0) sb.append('\t');
            sb.append(quoted ? "\""+v+"\"" : v);
        }
        entries.put(name, sb.toString());
    }

    public void putDouble (String name, double value, String format) {
        entries.put(name, String.format(Locale.ENGLISH, format, value));
    }

    public void putInteger (String name, int value, String format) {
        entries.put(name, String.format(Locale.ENGLISH, format, value));
    }

    public void putDate (String name, String date) {
        // Dates are stored quoted; getDate produces text with a zone offset, e.g. "+0100".
        putString(name, date, true);
    }

    public static String getDate (Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(date);
    }

    public double getDouble (String name) {
        return parseDoubleOf(getString(name));
    }

    /**
     * Parses a number; a comma is also taken as the decimal separator.
     */
    public static double parseDoubleOf (String s) {
        // "278000,5" and "278000.5" both give 278000.5.
        return Double.parseDouble(s.trim().replace(',', '.'));
    }

    String getString (String name) {
        String s = entries.get(name);
        if (s == null) throw new IllegalArgumentException("missing header entry: "+name);
        // Every double quote is removed, including inner ones, so a quoted list comes back with
        // its tabs only.
        return s.replace("\"", "").trim();
    }
} // IBJhdr
