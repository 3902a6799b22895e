/*
 * Holds one named two-dimensional-or-more array of strings or integers, together with its index
 * bounds and a header. createArray splits the form at '%' into the array's name and its format,
 * and builds a Structure from the current first indices and counts. The Array subclasses keep
 * their values in one flat array, last index fastest. text and parse convert single values by flat
 * position for IBJdmn. setFirstIndex must come before createArray, because the Structure copies
 * the first indices when it is built.
 */
package de.lornerio.ibjutil;

import java.util.Locale;

/**
 * An array of a DMNA file with its header. The form given to createArray, such as
 * "Classes%400.401s", names the array and gives the format of its values.
 */
public class IBJarr {
    private final String name;
    private final int[] counts;
    /**
     * Zeros unless setFirstIndex is called; createArray reads it once.
     */
    private int[] first;
    private IBJhdr header = new IBJhdr();
    /**
     * Set only by createArray, and written back unchanged by writeDmn.
     */
    String form;
    /**
     * Stays null until createArray succeeds.
     */
    Array array;

    /**
     * @param dims number of values per index
     */
    public IBJarr (String name, int[] dims) {
        this.name = name;
        counts = dims.clone();
        first = new int[dims.length];
    }

    public void setFirstIndex (int[] first) {
        this.first = first.clone();
    }

    public IBJhdr getHeader () {
        return header;
    }

    /**
     * Takes a copy of the header, so later changes of either header don't touch the other.
     */
    public void setHeader (IBJhdr hdr) {
        header = new IBJhdr(hdr);
    }

    /**
     * A form ending in "s" makes a StringArray, one ending in "d" an IntegerArray.
     */
    public void createArray (String form) {
        int k = form.indexOf('%');
        // k < 1 rejects both a form without '%' and one with an empty name, such as "%3d".
        if (k < 1) throw new IllegalArgumentException("invalid form of array "+name+": "+form);
        String sName = form.substring(0, k);
        String format = form.substring(k);
        // The bounds are fixed here, so a later setFirstIndex does not move an array already
        // created.
        Structure st = new Structure(first, counts);
        // Only the last character decides the type: "Classes%400.401s" gives a StringArray named
        // "Classes" with format "%400.401s".
        if (format.endsWith("s")) array = new StringArray(sName, format, st); else
        if (format.endsWith("d")) array = new IntegerArray(sName, format, st); else
        throw new IllegalArgumentException("unsupported form of array "+name+": "+form);
        this.form = form;
    }

    public Array getArray (String name) {
        // Compares with the name before '%' in the form, not with the IBJarr's own name; null
        // before createArray.
        return (array != null && array.name.equals(name)) ? array : null;
    }

    /**
     * Index bounds of an array.
     */
    public static class Structure {
        private final int[] first;
        private final int[] last;

        Structure (int[] first, int[] counts) {
            this.first = first.clone();
            last = new int[counts.length];
            // For example, first 5 and count 3 give last 7; a count of 0 gives last below first,
            // so no index is valid.
            for (int i=0; i<counts.length; i++) last[i] = first[i] + counts[i] - 1;
        }

        /** @return the number of indices */
        public int getDims () { return first.length; }
        public int[] getFirstIndex () { return first.clone(); }
        public int[] getLastIndex () { return last.clone(); }

        /** Position of the indices ii in the values, the last index running fastest. */
        int index (int[] ii) {
            int k = 0;
            for (int d=0; d<first.length; d++) {
                if (ii[d] < first[d] || ii[d] > last[d])
                    throw new ArrayIndexOutOfBoundsException("index "+d+" = "+ii[d]+" outside ["+first[d]+","+last[d]+"]");
                // Row-major position: with first {0,5}, last {0,7} and ii {0,6}, k becomes 0, then
                // 0*3 + (6-5) = 1.
                k = k*(last[d]-first[d]+1) + ii[d]-first[d];
            }
            return k;
        }

        int size () {
            int n = 1;
            // Product of the extents, so {1,3} gives 3 values.
            for (int d=0; d<first.length; d++) n *= last[d]-first[d]+1;
            return n;
        }
    }

    public static abstract class Array {
        final String name;
        final String format;
        private final Structure structure;

        Array (String name, String format, Structure structure) {
            this.name = name;
            this.format = format;
            this.structure = structure;
        }

        public Structure getStructure () { return structure; }
        /**
         * k is a flat position as returned by Structure.index.
         */
        abstract String text (int k);
        abstract void parse (int k, String s);
    }

    public static class StringArray extends Array {
        private final String[] values;

        StringArray (String name, String format, Structure structure) {
            super(name, format, structure);
            values = new String[structure.size()];
        }

        public String get (int[] ii) { return values[getStructure().index(ii)]; }
        public void set (String s, int[] ii) { values[getStructure().index(ii)] = s; }
        /**
         * Locale.ENGLISH keeps the output independent of the default locale; a precision such as
         * "%2.3s" cuts longer strings to 3 characters.
         */
        String text (int k) { return String.format(Locale.ENGLISH, format, values[k]); }
        void parse (int k, String s) { values[k] = s; }
    }

    public static class IntegerArray extends Array {
        private final int[] values;

        IntegerArray (String name, String format, Structure structure) {
            super(name, format, structure);
            values = new int[structure.size()];
        }

        public void set (int v, int[] ii) { values[getStructure().index(ii)] = v; }
        String text (int k) { return String.format(Locale.ENGLISH, format, values[k]); }
        /**
         * A token that is not an integer throws NumberFormatException.
         */
        void parse (int k, String s) { values[k] = Integer.parseInt(s); }
    }
} // IBJarr
