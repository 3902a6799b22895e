/*
 * Loads a grid of land use or roughness classes from one of three formats and paints it into an
 * ARGB image with one colour per class code. The formats are an ASCII grid with a six-line header,
 * a PNG whose name carries origin and cell size after an '@', and a DMN array of one-digit
 * classes. The image stores only colours, so mapLuc maps each colour back to its description line,
 * and mouseAt, save_dmn and save_dmn_z0 recover the class of a pixel through it. main either opens
 * a Swing window via createFrame and display, or, given both --input and --output, converts an
 * ASCII grid straight into a DMN class register. Grid geometry lives in X0, Y0, Dd, Nx and Ny,
 * which zoom replaces and later restores, and which mouseAt and mouseTo use to convert between
 * pixels and metres.
 */
package de.lornerio.gisviewluc;

import de.lornerio.ibjutil.IBJarr;
import de.lornerio.ibjutil.IBJdmn;
import de.lornerio.ibjutil.IBJhdr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Simple viewer for GIS (land use) datasets.
 */
public class GisViewLuc {
    /**
     * Shown in the window title and written into the creator entry of every DMN header.
     */
    public String Version = "1.1.0";
    
    //
    // Tooltip
    //
	
    public static final String TOOLTIP_DE = "<html>Inhalt des Textfeldes bei Ansicht eines Landnutzungs-Katasters:<br>x-Koordinate (m), y-Koordinate (m), CORINE-Klasse, Beschreibung.<br<<br>Inhalt des Textfeldes bei Ansicht eines Rauigkeitsklassen-Katasters:<br>x-Koordinate (m), y-Koordinate (m), Z0-Klasse, Z0 (m), zugeordnete CORINE-Klassen.<br><br>Editieren des Textfeldes:<br>Angabe von x-Koordinate und y-Koordinate (m), durch ein Leerzeichen getrennt,<br>und Drücken der RETURN-Taste bewegt den Mauszeiger an diese Position.<br><br></html>";
    /**
     * Set as the tooltip of the coordinate text field by setTitle whenever the selected locale is
     * not German; the HTML markup is rendered by Swing.
     */
    public static final String TOOLTIP_EN = "<html>Contents of the text field viewing a land use register:<br>x-coordinate (m), y-coordinate (m), CORINE class, description.<br<<br>Contents of the text field viewing a roughness class register:<br>x-coordinate (m), y-coordinate (m), Z0 class, Z0 (m), attributed CORINE classes.<br><br>Editing the text field:<br>Specification of x-coordinate and y-coordinate (m), separated by a blank,<br>and bressing the RETURN key moves the mouse cursor to that position.<br><br></html>";
    
    //
    // Translation land use classes -> z0 classes
    //
    
    public static final double[] Z0_CLASSES = {-999., 0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1.0, 1.5, 2.0};
    
    /**
     * Nine groups of three-digit land use codes separated by blanks; entry k lists the codes of
     * roughness class k+1.
     */
    public static final String[] LUC_2_Z0C_DEPRECATED = {
        "331 512", "132 231 321 333 421 423 511 522", "131 142 211 335 521",
        "124 411 412 523", "122 141 221 242 243 322 332",
        "123 222 324", "112 121 133", "312 313", "111"
    };
    
    /**
     * Used by save_dmn_z0: entry k holds the codes that map to Z0 class k+1, whose roughness is
     * Z0_CLASSES[k+1]. For example, 312 sits in entry 7, so it becomes class 8 and 1.5 m.
     * save_dmn_z0 rejects the table unless it has exactly nine entries, each holding only digits
     * and blanks in three-digit codes.
     */
    public static final String[] LUC_2_Z0C_2018 = {
        "331 512",
        "333 421 423 511 522",
        "131 132 142 335 521",
        "124 211 231 334 411 412 523",
        "122 141 221 321 322 332",
        "123 222 324",
        "112 121 133",
        "312 313",
        "111 311"
    };
    
    //
    // Land use classes
    //
    
    public static final String LUC_EN =
        "902 Z0 class reduced by 8\n" +
        "903 Z0 class reduced by 7\n" +
        "904 Z0 class reduced by 6\n" +
        "905 Z0 class reduced by 5\n" +
        "906 Z0 class reduced by 4\n" +
        "907 Z0 class reduced by 3\n" +
        "908 Z0 class reduced by 2\n" +
        "909 Z0 class reduced by 1\n" +
        "910 Z0 class unchanged\n" +
        "911 Z0 class increased by 1\n" +
        "912 Z0 class increased by 2\n" +
        "913 Z0 class increased by 3\n" +
        "914 Z0 class increased by 4\n" +
        "915 Z0 class increased by 5\n" +
        "916 Z0 class increased by 6\n" +
        "917 Z0 class increased by 7\n" +
        "918 Z0 class increased by 8\n" +
        "000 Areas outside the definition domain (0.05 m)\n" +
        "001 0.01 m (331 512)\n" +
        "002 0.02 m (333 421 423 511 522)\n" +
        "003 0.05 m (131 132 142 335 521)\n" +
        "004  0.1 m (124 211 231 334 411 412 523)\n" +
        "005  0.2 m (122 141 221 321 322 332)\n" +
        "006  0.5 m (123 222 324)\n" +
        "007  1.0 m (112 121 133)\n" +
        "008  1.5 m (312 313)\n" +
        "009  2.0 m (111 311)\n" +
        "111 Continuous urban fabric\n" +
        "112 Discontinuous urban fabric\n" +
        "121 Industrial or commercial units\n" +
        "122 Road and rail networks and associated land\n" +
        "123 Port areas\n" +
        "124 Airports\n" +
        "131 Mineral extraction sites\n" +
        "132 Dump sites\n" +
        "133 Construction sites\n" +
        "141 Green urban areas\n" +
        "142 Sport and leisure facilities\n" +
        "211 Non-irrigated arable land\n" +
        "212 Permanently irrigated land\n" +
        "213 Rice fields\n" +
        "221 Vineyards\n" +
        "222 Fruit trees and berry plantations\n" +
        "223 Olive groves\n" +
        "231 Pastures\n" +
        "241 Annual crops associated with permanent crops\n" +
        "242 Complex cultivation patterns\n" +
        "243 Land occupied by agriculture, significant areas of natural vegetation\n" +
        "244 Agro-forestry areas\n" +
        "311 Broad-leaved forest\n" +
        "312 Coniferous forest\n" +
        "313 Mixed forest\n" +
        "321 Natural grasslands\n" +
        "322 Moors and heathland\n" +
        "323 Sclerophyllous vegetation\n" +
        "324 Transitional woodland-shrub\n" +
        "331 Beaches, dunes, sands\n" +
        "332 Bare rocks\n" +
        "333 Sparsely vegetated areas\n" +
        "334 Burnt areas\n" +
        "335 Glaciers and perpetual snow\n" +
        "411 Inland marshes\n" +
        "412 Peat bogs\n" +
        "421 Salt marshes\n" +
        "422 Salines\n" +
        "423 Intertidal flats\n" +
        "511 Water courses\n" +
        "512 Water bodies\n" +
        "521 Coastal lagoons\n" +
        "522 Estuaries\n" +
        "523 Sea and ocean\n" +
        "999 Areas outside the definition domain\n"
    ;
    
    /**
     * Every line starts with a three-digit code that is read with substring(0,3). setParams builds
     * mapLuc from this list and stops the program if a code has no colour. The locale combo box
     * swaps these lines with those of LUC_EN under the same colour keys, so both lists have to
     * carry the same codes.
     */
    public static final String LUC_DE =
        "902 Z0-Klasse erniedrigt um 8\n" +
        "903 Z0-Klasse erniedrigt um 7\n" +
        "904 Z0-Klasse erniedrigt um 6\n" +
        "905 Z0-Klasse erniedrigt um 5\n" +
        "906 Z0-Klasse erniedrigt um 4\n" +
        "907 Z0-Klasse erniedrigt um 3\n" +
        "908 Z0-Klasse erniedrigt um 2\n" +
        "909 Z0-Klasse erniedrigt um 1\n" +
        "910 Z0-Klasse unverädert\n" +
        "911 Z0-Klasse erhöht um 1\n" +
        "912 Z0-Klasse erhöht um 2\n" +
        "913 Z0-Klasse erhöht um 3\n" +
        "914 Z0-Klasse erhöht um 4\n" +
        "915 Z0-Klasse erhöht um 5\n" +
        "916 Z0-Klasse erhöht um 6\n" +
        "917 Z0-Klasse erhöht um 7\n" +
        "918 Z0-Klasse erhöht um 8\n" +
        "000 Flächen außerhalb des Bearbeitungsgebietes (z0=0.05 m)\n" +
        "001 0.01 m (331 512)\n" +
        "002 0.02 m (333 421 423 511 522)\n" +
        "003 0.05 m (131 132 142 335 521)\n" +
        "004  0.1 m (124 211 231 334 411 412 523)\n" +
        "005  0.2 m (122 141 221 321 322 332)\n" +
        "006  0.5 m (123 222 324)\n" +
        "007  1.0 m (112 121 133)\n" +
        "008  1.5 m (312 313)\n" +
        "009  2.0 m (111 311)\n" +
        "111 Flächen durchgängig städtischer Prägung\n" +
        "112 Flächen nicht-durchgängig städtischer Prägung\n" +
        "121 Industrie- und Gewerbeflächen\n" +
        "122 Straßen und Eisenbahn\n" +
        "123 Hafengebiete\n" +
        "124 Flughäfen\n" +
        "131 Abbauflächen\n" +
        "132 Deponien und Abraumhalden\n" +
        "133 Baustellen\n" +
        "141 Städtische Grünflächen\n" +
        "142 Sport und Freizeitanlagen\n" +
        "211 Nicht bewässertes Ackerland\n" +
        "212 Permanent bewässertes Ackerland\n" +
        "213 Reisfelder\n" +
        "221 Weinbauflächen\n" +
        "222 Obst- und Beerenobstbestände\n" +
        "223 Olivenhaine\n" +
        "231 Wiesen und Weiden\n" +
        "241 Mischung einjähriger Früchte mit Dauerkulturen\n" +
        "242 Komplexe Parzellenstrukturen\n" +
        "243 Landwirtschaft mit natürlicher Bodenbedeckung\n" +
        "244 Agroforstlich genutzte Flächen\n" +
        "311 Laubwald\n" +
        "312 Nadelwald\n" +
        "313 Mischwald\n" +
        "321 Natürliches Grasland\n" +
        "322 Heiden und Moorheiden\n" +
        "323 Hartlaubgewächse\n" +
        "324 Wald-Strauch-Übergangsstadien\n" +
        "331 Strände, Dünen und Sandflächen\n" +
        "332 Felsflächen ohne Vegetation\n" +
        "333 Flächen mit spärlicher Vegetation\n" +
        "334 Brandflächen\n" +
        "335 Gletscher und Dauerschneegebiete\n" +
        "411 Sümpfe\n" +
        "412 Torfmoore\n" +
        "421 Salzwiesen\n" +
        "422 Salinen\n" +
        "423 In der Gezeitenzone liegende Flächen\n" +
        "511 Gewässerläufe\n" +
        "512 Wasserflächen\n" +
        "521 Lagunen\n" +
        "522 Mündungsgebiet\n" +
        "523 Meere und Ozeane\n" +
        "999 Flächen außerhalb des Bearbeitungsgebietes\n"
    ;
    
    //
    // Privat class for land use classes
    //
    
    private class LUC implements Comparable {
        /**
         * Three-character class code taken from the start of a mapLuc line; sorting compares these
         * strings, which for equal-length digit strings gives numeric order.
         */
        public String id;
        public String dsc;
        /**
         * Letter assigned by save_dmn, 'a' to 'z' and then 'A' to 'Z', in sorted order of id.
         */
        public char b;
        /**
         * ARGB value of the class colour, matched against image pixels when rows are written.
         */
        public int clr;
        /**
         * Orders by code, so Collections.sort in save_dmn puts, e.g., "111" before "211".
         */
        public int compareTo(Object o) {
            return this.id.compareTo(((LUC)o).id);
        }
    }
    
    //
    // Instance variables
    //
    
    private static String sFile = "z0-utm@278000-5226000-100.png";
    /**
     * Set by --expert; it keeps the save button in the window and lets display treat a name
     * holding ';' as two files to compare.
     */
    private static boolean bExpert = false;
    /**
     * Entries of the locale combo box; choosing one reloads the class descriptions and window
     * texts.
     */
    private static final String[] LOCALES = new String[]{"en", "de"};
    
    /**
     * Lower-left corner of the grid in metres; mouseAt and mouseTo measure from here.
     */
    private double X0;
    private double Y0;
    /**
     * Cell size in metres; while zoomed it is the original size divided by the zoom factor.
     */
    private double Dd;
    /**
     * Coordinates of the point clicked for zooming in, used to put the pointer back on the same
     * spot after each zoom step.
     */
    private double Xorg;
    private double Yorg;
    /**
     * Geometry saved by zoom before zooming in and restored on zooming out.
     */
    private double X0org;
    private double Y0org;
    private double Ddorg;
    /**
     * True while the enlarged block is shown; the next left click then zooms back out.
     */
    private boolean zoomed;
    /**
     * Image size in pixels, one pixel per grid cell unless zoomed.
     */
    private int Nx;
    private int Ny;
    /**
     * Value that readLUC treats like a negative code, mapping it to class 999.
     */
    private int no_data;
    private int Nxorg;
    private int Nyorg;
    /**
     * Size in cells of the block enlarged by zoom; it is reduced to the image size on first zoom
     * if the image is smaller.
     */
    private int Nxz = 41;
    private int Nyz = 41;
    /**
     * Colour of each class code: CORINE-style codes, Z0 classes 0 to 9 and difference codes 902 to
     * 918.
     */
    private HashMap<Integer,Color> mapColor;
    /**
     * Reverse map from an ARGB value to the full description line of its class; pixel colours must
     * match its keys exactly to be recognised.
     */
    private HashMap<Integer,String> mapLuc;
    /**
     * Painted for codes with no entry in mapColor; since it is not a key of mapLuc, mouseAt
     * reports such cells as "unknown".
     */
    private Color clrUnknown;
    /**
     * Grid as read, kept unchanged while zoomed so zooming out can return to it.
     */
    private BufferedImage bim;
    private BufferedImage bimz; // zoomed
    /**
     * Image that the panel paints and that mouseAt, save_dmn and save_dmn_z0 read; it is either
     * bim or bimz.
     */
    private BufferedImage currentbim;
    private ImageIcon ico;
    private JFrame frame;
    private JPanel panel;
    private JPanel pnl;
    private JPanel pnlButtons;
    private JLabel lClassesUnknown;
    private JScrollPane scp;
    private JTextField txt;
    /**
     * Number of cells, not of distinct codes, that got clrUnknown; display shows it beside the
     * text field.
     */
    private int nClassesUnknown;
    /**
     * Created in setDirs; the read methods move it to the folder of the file just loaded.
     */
    private JFileChooser chooser;
    private JButton btnSave;
    private MouseMotionListener mml;
    private MouseListener ml;
    private File dirRoot;
    private File dirInst;
    private JComboBox cbLocale;
    /**
     * Filter description shown by the file chooser, set in the current language by setTitle.
     */
    private String sFilter;
    private String sClassesUnknown;
    /**
     * CRC32 of the rows of a DMN file read by readZ0C; -1 until then, and setTitle shows it only
     * when positive.
     */
    private long lCrc;

    /**
     * Constructor. Sets up parameters and directories.
     */
    public GisViewLuc() {
	// setParams must run first so the colour maps exist; setDirs then creates the file chooser
	// that every read method uses.
	setParams();
        setDirs();
    }
    
    /**
     * Fills the colour table, builds the colour-to-description map and creates the mouse listeners
     * that createFrame attaches.
     */
    private void setParams() {
	clrUnknown = new Color(255,200,255);
	mapColor = new HashMap<>();
        mapColor.put(111, new Color(211,0,0));
        mapColor.put(112, new Color(239,42,71));
        mapColor.put(121, new Color(211,0,155));
        mapColor.put(122, new Color(126,126,126));
        mapColor.put(123, new Color(155,155,211));
        mapColor.put(124, new Color(99,99,99));
        mapColor.put(131, new Color(155,71,42));
        mapColor.put(132, new Color(155,13,42));
        mapColor.put(133, new Color(183,99,126));
        mapColor.put(141, new Color(99,239,0));
        mapColor.put(142, new Color(239,71,0));
        mapColor.put(211, new Color(239,239,126));
        // These classes get colours that differ only in their blue component, which keeps them
        // distinct for the uniqueness check below.
        mapColor.put(212, new Color(0,0,1));
        mapColor.put(213, new Color(0,0,2));
        mapColor.put(221, new Color(239,155,13));
        mapColor.put(222, new Color(239,211,155));
        mapColor.put(223, new Color(0,0,3));
        mapColor.put(231, new Color(155,211,13));
        mapColor.put(241, new Color(0,0,4));
        mapColor.put(242, new Color(239,211,99));
        mapColor.put(243, new Color(183,183,71));
        mapColor.put(244, new Color(0,0,5));
        mapColor.put(311, new Color(0,183,0));
        mapColor.put(312, new Color(0,126,99));
        mapColor.put(313, new Color(0,126,0));
        mapColor.put(321, new Color(155,183,99));
        mapColor.put(322, new Color(211,211,0));
        mapColor.put(323, new Color(0,0,6));
        mapColor.put(324, new Color(183,239,0));
        mapColor.put(331, new Color(239,239,183));
        mapColor.put(332, new Color(211,211,155));
        mapColor.put(333, new Color(126,211,155));
        mapColor.put(334, new Color(0,0,7));
        mapColor.put(335, new Color(0,0,8));
        mapColor.put(411, new Color(183,71,239));
        mapColor.put(412, new Color(126,71,211));
        mapColor.put(421, new Color(183,126,211));
        mapColor.put(422, new Color(0,0,9));
        mapColor.put(423, new Color(239,183,239));
        mapColor.put(511, new Color(0,99,239));
        mapColor.put(512, new Color(0,155,239));
        mapColor.put(521, new Color(0,211,239));
        mapColor.put(522, new Color(99,211,239));
        mapColor.put(523, new Color(159,215,248));
        // Z0 classes:
        mapColor.put(999, new Color(255,255,255)); // areas outside the definition domain
        // Keys 0 to 9 equal the single-digit Z0 classes, so a digit from a DMN row looks up its
        // colour directly.
        mapColor.put(  0, new Color(250,250,250)); // nearly white, default Z0 class
        mapColor.put(  1, mapColor.get(512).brighter()); // lakes (water bodies) 
        mapColor.put(  2, mapColor.get(124).brighter()); // airports 
        mapColor.put(  3, mapColor.get(231).brighter()); // pastures 
        mapColor.put(  4, mapColor.get(211).brighter()); // non-irrigated arable land 
        mapColor.put(  5, mapColor.get(243).brighter());
        mapColor.put(  6, mapColor.get(324).brighter());
        mapColor.put(  7, mapColor.get(112).brighter()); // discontinuos urban fabric 
        mapColor.put(  8, mapColor.get(313).brighter()); // mixed forest 
        mapColor.put(  9, mapColor.get(111).brighter()); // continuous urban fabric
        // Z0 class differences:
        mapColor.put(902, new Color(242,242,200));
        mapColor.put(903, mapColor.get(132).brighter());
        mapColor.put(904, mapColor.get(131).brighter());
        mapColor.put(905, mapColor.get(411).brighter());
        mapColor.put(906, mapColor.get(122).brighter());
        mapColor.put(907, mapColor.get(123).brighter());
        mapColor.put(908, mapColor.get(121).brighter());
        mapColor.put(909, mapColor.get(311).brighter());
        mapColor.put(910, new Color(213,213,213));
        mapColor.put(911, mapColor.get(331).darker());
        mapColor.put(912, mapColor.get(132).darker());
        mapColor.put(913, mapColor.get(131).darker());
        mapColor.put(914, mapColor.get(411).darker());
        mapColor.put(915, mapColor.get(122).darker());
        mapColor.put(916, mapColor.get(123).darker());
        mapColor.put(917, mapColor.get(121).darker());
        mapColor.put(918, mapColor.get(311).darker());

        // The reverse lookup needs a colour and a code for each other, so every code of the list
        // needs a colour and no two codes may share one. Either failure prints the exception and
        // ends the program. The brighter() and darker() variants above are checked this way too.
        String[] ss = LUC_DE.split("\n");
        mapLuc = new HashMap<>();
        try {
            for (String s : ss) {
                int luc = Integer.parseInt(s.substring(0,3));
                Color c = mapColor.get(luc);
                if (c == null) throw (new Exception("no colour defined for class "+luc));
                if (mapLuc.get(c.getRGB()) != null) {
                    throw (new Exception("Colour assignments not unique ("+luc+")!"));
                }
                mapLuc.put(c.getRGB(), s);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            System.exit(1);
        }
        
        
        // Moving the pointer over the image writes the coordinates and class under it into the
        // text field.
        mml = new MouseMotionListener() {
            public void mouseDragged (MouseEvent e) { }
            public void mouseMoved (MouseEvent e) {
                mouseAt(e.getX(), e.getY());
            }
        };
        
        // A left press toggles between the full grid and the enlarged block around the pressed
        // point.
        ml = new MouseListener() {
            public void mouseClicked (MouseEvent e) { }
            public void mouseEntered (MouseEvent e) { }
            public void mouseExited (MouseEvent e) { }
            public void mouseReleased (MouseEvent e) { }
            public void mousePressed (MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    zoom(e.getX(), e.getY());
                }
            }
        };

        // bExpert is static, so it is reset here; main sets it again from the arguments after
        // construction.
        bExpert = false;
        lCrc = -1L;
        nClassesUnknown = 0;
    }
    
    /**
     * Finds the folder holding the class file or jar and starts the file chooser one level above
     * it.
     */
    private void setDirs() {
        Class<?> cls = getClass();
        String name = cls.getName();
        // The URL of the class's own .class file reveals whether it runs from a jar or from a
        // folder.
        URL resource = cls.getResource(cls.getSimpleName()+".class");
        String path = null;
        try {
            URI uri = resource.toURI();
            String sScheme = uri.getScheme();
            path = uri.getSchemeSpecificPart();
            // For a jar the scheme-specific part reads "file:/...jar!/package/Class.class", so the
            // "file:" prefix is dropped to leave a plain path.
            if (sScheme.equals("jar")) {
                if(path.startsWith("file:")) path = path.substring(5);
            } else if (!sScheme.equals("file")) return;
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            System.exit(1);
        }
        // Inside a jar the path looks like
        // "/opt/app/lib/x.jar!/de/lornerio/gisviewluc/GisViewLuc.class". Cutting one character
        // before the package path leaves "/opt/app/lib/x.jar!". Removing the "!" then gives
        // dirRoot = /opt/app/lib and dirInst = /opt/app.
        int k = path.indexOf(name.replace('.', '/'));
        // Cuts the package path and the separator before it.
        if (k > 0) path = path.substring(0,k-1);
        if (path.endsWith(".jar!")) {
            path = path.substring(0,path.length()-1);
            dirRoot = new File(path).getParentFile();
        } else {
            dirRoot = new File(path);
        }
        // Starting folder of the chooser: the parent of the jar's folder, or the parent of the
        // classes folder.
        dirInst = dirRoot.getParentFile();
        chooser = new JFileChooser(dirInst);
    }
    
    /**
     * Read an ASCII file describing the land use of an area.
     * 
     * @param fn filename
     * @throws Exception on error
     */
    public void readLUC (String fn) throws Exception {
        File f = new File (fn);
        System.out.printf ("reading %s...\n",fn);
        // Later open and save dialogs start in the folder of this file.
        chooser.setCurrentDirectory(f.getParentFile());
        try (FileReader fr = new FileReader (f);
             BufferedReader br = new BufferedReader (fr)) {
            String line = null;
            // read header and declare parameters
            Map<String,Integer> hdr = new HashMap<>();
            // All six header values go through Integer.parseInt, so corner coordinates and cell
            // size must be whole numbers. Keys may come in any order but must be spelled exactly
            // as looked up below, e.g. "ncols 1000".
            for (int i=0; i<6; i++) {
                line = br.readLine();
                // The line is not trimmed, so a leading blank would make the key empty and the
                // lookup below would miss it.
                String[] ss = line.split("[ ]+");
                hdr.put(ss[0], Integer.parseInt(ss[1]));
            }
            Nx = hdr.get("ncols");
            Ny = hdr.get("nrows");
            no_data = hdr.get("NODATA_value");
            X0 = hdr.get("xllcorner");
            Y0 = hdr.get("yllcorner");
            Dd = hdr.get("cellsize");
            // create image
            bim = new BufferedImage(Nx, Ny, BufferedImage.TYPE_INT_ARGB);
            // File row j becomes image row j, so the first data row is drawn at the top as the
            // northernmost row.
            for (int j=0; j<Ny; j++) {
                line = br.readLine();
                String[] ss = line.trim().split("[ ]+");
                for (int i=0; i<Nx; i++) {
                    int luc = Integer.parseInt(ss[i]);
                    // Missing and negative values both map to 999, which is painted white.
                    if (luc == no_data || luc < 0) luc = 999;
                    Color c = mapColor.get(luc);
                    // Unknown codes are reported on the console and counted once per cell.
                    if (c == null) {
                        c = clrUnknown;
                        System.out.printf ("*** unknown class " + luc + "\n");
                        nClassesUnknown++;
                    }
                    bim.setRGB(i, j, c.getRGB());
                }
            }
        }
        System.out.printf ("...done.\n");
    } // readLUC
    
    /**
     * Read a PNG file describing the roughness classes of an area.
     *
     * @param fn filename
     * @throws Exception on error
     */
    public void readPNG (String fn) throws Exception {
        File f = new File (fn);
        chooser.setCurrentDirectory(f.getParentFile());
        String name = f.getName();
        // For "z0-utm@278000-5226000-100.png", the part after '@' splits on '-' and '.' into
        // ["278000","5226000","100","png"], giving X0 = 278000, Y0 = 5226000 and Dd = 100. A name
        // without exactly one '@' or without four such parts is rejected.
        String[] ss = (name.split("[@]"));
        if (ss.length != 2) {
            throw (new Exception ("invalid file name format!"));
        }
        ss = (ss[1]).split("[\\-.]");
        if (ss.length != 4) {
            throw (new Exception ("invalid file name format!"));
        }
        X0 = IBJhdr.parseDoubleOf(ss[0]);
        Y0 = IBJhdr.parseDoubleOf(ss[1]);
        Dd = IBJhdr.parseDoubleOf(ss[2]);
        
        // Width and height are taken from the loaded icon, one pixel per cell.
        ico = new ImageIcon(fn);
        Nx = ico.getIconWidth();
        Ny = ico.getIconHeight();
        bim = new BufferedImage(Nx, Ny, BufferedImage.TYPE_INT_ARGB);
        Graphics g = bim.getGraphics();
        // Copying into an ARGB image lets getRGB return the colours that mapLuc is keyed with;
        // colours not in mapLuc show as "unknown".
        g.drawImage(ico.getImage(), 0, 0, null);
    } // readPNG
    
    /**
     * Read a DMN file describing the roughness classes of an area.
     * 
     * @param fn filename
     * @throws Exception on error
     */
    public void readZ0C (String fn) throws Exception {
        File f = new File (fn);
        chooser.setCurrentDirectory(f.getParentFile());
        IBJarr arr = IBJdmn.readDmn(fn);
        X0 = arr.getHeader().getDouble("xmin");
        Y0 = arr.getHeader().getDouble("ymin");
        Dd = arr.getHeader().getDouble("delta");
        IBJarr.StringArray sa = (IBJarr.StringArray) arr.getArray("Classes");
        int dim = sa.getStructure().getDims();
        if (dim != 2) throw new Exception("invalid dimension (must be 2)");
        int i1 = sa.getStructure().getFirstIndex()[0];
        int i2 = sa.getStructure().getLastIndex()[0];
        if (i1 != 0 || i2 != 0) throw new Exception("invalid bounds for i (must be 0)");
        int j1 = sa.getStructure().getFirstIndex()[1];
        int j2 = sa.getStructure().getLastIndex()[1];
        Ny = j2-j1+1;
        // The width is taken from the first row, and every later row must match it.
        Nx = sa.get(new int[]{0,j1}).length();
        bim = new BufferedImage(Nx, Ny, BufferedImage.TYPE_INT_ARGB);
        StringBuilder sb = new StringBuilder(Nx*Ny);
        for (int j=j1; j<=j2; j++) {
            String line = sa.get(new int[]{0,j});
            // Rows are joined with NUL separators exactly as save_dmn and save_dmn_z0 join them,
            // so the CRC shown in the title can be compared with the one written into the idnt
            // header entry.
            sb.append(line).append("\0");
            if (line.length() != Nx) throw new Exception("invalid line length: "+line.length()+", expected: "+Nx);
            for (int i=0; i<Nx; i++) {
                // Each character is parsed as one digit; any other character throws
                // NumberFormatException and ends the read.
                int z0c = Integer.parseInt(""+line.charAt(i));
                Color c = mapColor.get(z0c);
                if (c == null) {
                    c = clrUnknown;
                    nClassesUnknown++;
                }
                // The highest row index is drawn at the top: with j1 = 1 and j2 = 500, row 500
                // goes to y = 0 and row 1 to y = 499.
                bim.setRGB(i, j2-j, c.getRGB());
            }
        }
        lCrc = getCrc(sb.toString());
    } // readZ0C
    
    /**
     * Read 2 DMN files describing the roughness classes of an area,
     * displaying the differences of the Z0 classes.
     *
     * @param fn filenames separated by semicolon
     * @throws Exception on error
     */
    private void readZ0CDIFF (String fn) throws Exception {
        String[] fa = fn.split("[;]");
        File f = new File (fa[1]);
        chooser.setCurrentDirectory(f.getParentFile());
        IBJarr arrold = IBJdmn.readDmn(fa[0]);
        IBJarr arr    = IBJdmn.readDmn(fa[1]);
        X0 = arr.getHeader().getDouble("xmin");
        Y0 = arr.getHeader().getDouble("ymin");
        Dd = arr.getHeader().getDouble("delta");
        double x0old = arrold.getHeader().getDouble("xmin");
        double y0old = arrold.getHeader().getDouble("ymin");
        double ddold = arrold.getHeader().getDouble("delta");
        // Both grids must agree exactly in origin and cell size, and below also in size.
        if (x0old != X0 || y0old != Y0 || ddold != Dd) throw new Exception("inconsistent grid!");
        IBJarr.StringArray saold = (IBJarr.StringArray) arrold.getArray("Classes");
        IBJarr.StringArray sa    = (IBJarr.StringArray) arr.getArray("Classes");
        int dim = sa.getStructure().getDims();
        if (dim != 2) throw new Exception("invalid dimension (must be 2)");
        int i1 = sa.getStructure().getFirstIndex()[0];
        int i2 = sa.getStructure().getLastIndex()[0];
        if (i1 != 0 || i2 != 0) throw new Exception("invalid bounds for i (must be 0)");
        int j1 = sa.getStructure().getFirstIndex()[1];
        int j2 = sa.getStructure().getLastIndex()[1];
        Ny = j2-j1+1;
        Nx = sa.get(new int[]{0,j1}).length();
        int i1old = saold.getStructure().getFirstIndex()[0];
        int i2old = saold.getStructure().getLastIndex()[0];
        if (i1old != 0 || i2old != 0) throw new Exception("invalid bounds for iold (must be 0)");
        int j1old = saold.getStructure().getFirstIndex()[1];
        int j2old = saold.getStructure().getLastIndex()[1];
        int nyold = j2old-j1old+1;
        int nxold = saold.get(new int[]{0,j1old}).length();
        if (nxold != Nx || nyold != Ny) throw new Exception("inconsistent dimensions!");

        bim = new BufferedImage(Nx, Ny, BufferedImage.TYPE_INT_ARGB);
        int ndiff = 0;
        StringBuilder sb = new StringBuilder();
        for (int j=j1; j<=j2; j++) {
            String lineold = saold.get(new int[]{0,j});
            String line    = sa.get(new int[]{0,j});
            sb.append(line).append("\0");
            if (line.length() != Nx) throw new Exception("invalid line length: "+line.length()+", expected: "+Nx);
            if (lineold.length() != Nx) throw new Exception("invalid lineold length: "+lineold.length()+", expected: "+Nx);
            for (int i=0; i<Nx; i++) {
                int z0cold = Integer.parseInt(""+lineold.charAt(i));
                int z0c    = Integer.parseInt(""+line.charAt(i));
                if (z0c != z0cold) ndiff++;
                // A change from class 3 to class 5 gives key 912, "increased by 2". The extreme
                // changes 0 to 9 and 9 to 0 give 919 and 901, which have no colour and count as
                // unknown.
                Color c = mapColor.get(910 + z0c - z0cold);
                if (c == null) {
                    c = clrUnknown;
                    nClassesUnknown++;
                }
                bim.setRGB(i, j2-j, c.getRGB());
            }
        }
        // ndiff counts cells whose class changed, whatever the colour chosen.
        System.out.printf("file 1: %s\nfile 2: %s\n%d fields with deviations.\n", fa[0], fa[1], ndiff);
    } // readZ0CDIFF
    
    /**
     * Returns the CRC32 of the string encoded as ISO-8859-1, one byte per character with the NUL
     * separators included, as an unsigned 32-bit value in a long; on an encoding error it returns
     * 0.
     */
    private long getCrc(String s) {
        long cc = 0L;
        byte[] bb;

        try {
            bb = s.getBytes("ISO-8859-1");
            CRC32 crc32 = new CRC32();
            crc32.reset();
            crc32.update(bb);
            cc = crc32.getValue();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return cc;
    }
    
    /**
     * Builds the window and all widgets anew on each call. main calls it once so that getFile has
     * a frame and a filter description, and display calls it again after reading, when Nx and Ny
     * are known.
     */
    private void createFrame() {
        frame = new JFrame();
        // Draws the current image unscaled at the top-left corner, so one panel pixel is one cell
        // or one zoomed sub-cell.
        pnl = new JPanel() {
            public void paint (Graphics g) {
                super.paint(g);
                g.drawImage (currentbim, 0, 0, null);
            }
        };
        cbLocale = new JComboBox (LOCALES);
        // Switching language reloads every description line into mapLuc under the same colour
        // keys, then setTitle updates the window texts.
        cbLocale.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String buf;
                String loc = ((String)cbLocale.getSelectedItem()).toLowerCase();
                setTitle(loc);
                if (loc.equalsIgnoreCase("de")) buf = LUC_DE; else buf = LUC_EN;
                String[] ss = buf.split("\n");
                try {
                    for (String s : ss) {
                        int luc = Integer.parseInt(s.substring(0,3));
                        Color c = mapColor.get(luc);
                        mapLuc.put(c.getRGB(), s);
                    }
                } catch (Exception ee) {
                    ee.printStackTrace(System.out);
                }
            }
        });
        // The preferred size equal to the image lets the scroll pane scroll over the whole grid.
        pnl.setPreferredSize(new Dimension(Nx,Ny));
        pnl.addMouseMotionListener (mml);
        pnl.addMouseListener (ml);
        pnl.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));

        panel = new JPanel(new BorderLayout());
        scp = new JScrollPane(pnl); // scroll panel
        panel.add(scp, BorderLayout.CENTER);

        lClassesUnknown = new JLabel("");
        lClassesUnknown.setForeground(Color.gray);
        pnlButtons = new JPanel();
        txt = new JTextField(60);
        txt.setEditable(true);
        txt.addKeyListener(
            new KeyListener() {
                public void keyPressed (KeyEvent e) { }
                public void keyReleased (KeyEvent e) { }
                // RETURN in the text field moves the pointer to the coordinates typed there;
                // consuming the key keeps the newline out of the field.
                public void keyTyped (KeyEvent e) {
		    if (e.getKeyChar() == '\n') {
                        mouseTo(txt.getText());
                        e.consume();
		    }
                }
            }
        );
        pnlButtons.add(lClassesUnknown);
        pnlButtons.add(txt);
        pnlButtons.add(cbLocale);
        pnlButtons.add(new JLabel("  "));
        // Removed again by display unless --expert was given.
        btnSave = new JButton("Save Picture...");
        btnSave.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    save_data(pnl);
                }
            }
        );
        pnlButtons.add(btnSave);
        panel.add(pnlButtons, BorderLayout.SOUTH);
        frame.setContentPane(panel);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The window icon is set only if logo.gif is found next to the class.
        URL u = GisViewLuc.class.getResource("logo.gif");
        if (u != null) frame.setIconImage(frame.getToolkit().getImage(u));
        // Called last because it sets texts on btnSave and txt, which are created above.
        setTitle(Locale.getDefault().getLanguage());
    }
    
    /**
     * Chooses the reader from the name: ".png" first, then, in expert mode, any name holding ';'
     * after its first character, then ".dmna", and the ASCII reader for everything else.
     */
    private void display (String fn) {
        try {
            if (fn.endsWith(".png")) readPNG(fn); else
            if (bExpert && fn.indexOf(";")>0) readZ0CDIFF(fn); else
            if (fn.endsWith(".dmna"))  readZ0C(fn); else
            readLUC(fn);
            currentbim = bim;
            // The frame is built only after reading because its panel size depends on Nx and Ny.
            createFrame();
            if (!bExpert) pnlButtons.remove(btnSave);
            setTitle(Locale.getDefault().getLanguage());
            if (nClassesUnknown > 0) {
                lClassesUnknown.setText("("+nClassesUnknown+sClassesUnknown+")");
            }
            Dimension sz = Toolkit.getDefaultToolkit().getScreenSize();
            frame.setSize (new Dimension((int)(0.9*sz.width),(int)(0.9*sz.height)));
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            // Selecting the default language fires the combo box listener and loads descriptions
            // in that language. If that language is neither "en" nor "de", the selection stays and
            // mapLuc keeps the German lines loaded by setParams.
            cbLocale.setSelectedItem(Locale.getDefault().getLanguage());
            // Scrolling steps are a hundredth of the image, e.g. 10 pixels for Nx = 1000.
            scp.getVerticalScrollBar().setUnitIncrement(Ny/100);
            scp.getHorizontalScrollBar().setUnitIncrement(Nx/100);
            zoomed = false; // ist erstmal nicht der zoom...
        } catch (Exception e) {
            e.printStackTrace(System.out);
            JOptionPane.showMessageDialog(null, e.toString());
        }
    }

    /**
     * Saves the panel as a PNG or, when the shown file was an ASCII grid and the name ends in
     * ".dmna", writes a class register from the image.
     */
    private void save_data (JPanel pnl) {
	if (sFile.endsWith(".asc"))
            chooser.setDialogTitle("Specify the name of the output file (PNG or DMN)");
	else 
	    chooser.setDialogTitle("Specify the name of the output file (PNG)");
        int r = chooser.showSaveDialog(frame);
        if (r != JFileChooser.APPROVE_OPTION) return;
        File f = chooser.getSelectedFile();
        String s = f.getPath();
        if (f.exists()) {
            r = JOptionPane.showOptionDialog (frame,
                "Overwrite existing file?",
                "Please select",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, new String[] {"Yes","No"}, "No"
            );
            if (r != JOptionPane.YES_OPTION) return;
        }
        // The extension is the text after the last dot, or the whole path if there is none.
        String xtn = s.substring(s.lastIndexOf('.')+1);

	// The panel can be larger than the image when the viewport stretches it, so a saved PNG then
	// includes the plain background.
	int width  = pnl.getWidth(); // Width  of the region
	int height = pnl.getHeight(); // Height of the region
	if (xtn.equalsIgnoreCase("png")) {
            BufferedImage bi =
                new BufferedImage(width,height,BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g = bi.createGraphics();
            RenderingHints hints = new RenderingHints(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON
            );
            hints.put(
                    RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY
            );
            g.setRenderingHints(hints);
            pnl.paint(g);
            g.dispose();
            try {
                // save image
                ImageIO.write(bi, xtn, f);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
	} else if (sFile.endsWith(".asc") && xtn.equalsIgnoreCase("dmna")) {
            try {
                if (f.getName().startsWith("z0"))
                         save_dmn_z0(f.getAbsolutePath());
                else save_dmn(f.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        } else {
	    System.out.printf("*** invalid output, data not saved.\n");
	}
    } // save_data

    /**
     * Converts each pixel to a Z0 class by colour, then code, then group in LUC_2_Z0C_2018, and
     * writes the rows as digits 1 to 9, with 0 for codes in no group.
     */
    private void save_dmn_z0 (String fn) {
        String[] sa = new String[9];
        
	System.out.printf ("Converting to Z0 class register %s...\n", fn);
	try {
            if (LUC_2_Z0C_2018.length != 9) throw new Exception("invalid dimension of LUC_2_Z0C_2018");
            for (int i=0; i<9; i++) {
                // Blanks around the group let the search below match whole codes only: " 313 " is
                // found in " 312 313 ", while a shorter piece of a code cannot match.
                sa[i] = " " + LUC_2_Z0C_2018[i].trim() + " ";
                String valid = " 0123456789";
                for (int j=0; j<sa[i].length(); j++) {
                    if (valid.indexOf(sa[i].charAt(j)) < 0) throw new Exception("invalid char in LUC_2_Z0C_2018 entry: "+sa[i]);
                }
                String[] saa = sa[i].trim().split("[ ]+");
                if (saa.length == 0) throw new Exception("invalid entries in LUC_2_Z0C_2018 entry: "+sa[i]);
                for (String saa1 : saa) {
                    if (saa1.length() != 3) throw new Exception("invalid entries in LUC_2_Z0C_2018 entry: "+sa[i]);
                }
            }
            // The coordinate system comes from the input file name: "gk" is checked before "utm",
            // and a name holding neither aborts the save.
            File fin = new File (sFile);
            String idnt = fin.getName();
            String ggcs = null;
            if (idnt.contains("gk")) {
                ggcs = "GK";
            } else {
                if (idnt.contains("utm")) ggcs = "UTM";
                else throw new Exception("can't determine GCCS from file name");
            }
            // One string per row, with row indices starting at 1.
            IBJarr arr = new IBJarr("Classes", new int[]{1,Ny});
            arr.setFirstIndex(new int[]{0,1});
            IBJhdr hdr = arr.getHeader();
            hdr.putString("creator ", getClass().getName()+" "+Version, true);
            hdr.putDate("created", IBJhdr.getDate(new Date()));
            hdr.putString("clsb", "0123456789", true);
            String[] za = new String[Z0_CLASSES.length];
            // Class labels "0" to "9" and descriptions such as "1.50 m" from Z0_CLASSES, with
            // index 0 giving "-999.00 m".
            for (int i=0; i<Z0_CLASSES.length; i++) za[i] = String.format(Locale.ENGLISH, "%d", i);
            hdr.putStrings("clsi", za, true);
            for (int i=0; i<Z0_CLASSES.length; i++) za[i] = String.format(Locale.ENGLISH, "%1.2f m", Z0_CLASSES[i]);
            hdr.putStrings("clsd", za, true);
            hdr.putString("ggcs", ggcs, true);
            hdr.putDouble("xmin", X0, "%1.1f");
            hdr.putDouble("ymin", Y0, "%1.1f");
            hdr.putDouble("delta", Dd, "%1.1f");
            hdr.putString("vldf", "V", true);
            hdr.putString("sequ", "j-,i+", true);
            hdr.putInteger("buff", 1000000, "%1d");
            hdr.putString("mode", "text", true);
            hdr.putInteger("cmpr", 9, "%1d");
            // The element format is built from the width, e.g. "Classes%400.401s" for Nx = 400.
            arr.createArray("Classes%"+String.format("%d.%ds", Nx, Nx+1));
            IBJarr.StringArray out = (IBJarr.StringArray) arr.getArray("Classes");
            StringBuilder sb = new StringBuilder();
            StringBuilder line = new StringBuilder(Nx+1);
            String notfound = " ";
            // The top image row (j = 0) is stored at index Ny and the bottom row at index 1,
            // matching the flip in readZ0C; with Ny = 3, j = 2, 1, 0 go to indices 1, 2, 3.
            for (int j=Ny-1; j>=0; j--) {
                System.out.printf("%04d\r", j);
                line.setLength(0);
                for (int i=0; i<Nx; i++) {
                    int icolor = currentbim.getRGB(i,j);
                    // Maps the pixel colour back to its three-digit code through mapLuc.
                    String label = mapLuc.get(icolor).substring(0,3);
                    int iclass = -1;
                    for (int k=0; k<9; k++) {
                        if (sa[k].contains(" "+label+" ")) {
                            iclass = k+1; // Z0 classes must be greater than 0
                            break;
                        }
                    }
                    if (iclass < 0) {
                        // Collects each unassigned code once for the summary printed after the
                        // loop.
                        if (!notfound.contains(" "+label+" ")) notfound = notfound + label + " ";
                        iclass = 0;
                    }
                    line.append(iclass);
                }
                out.set(line.toString(), new int[]{0,Ny-j});
                sb.append(line.toString()).append("\0");
            }
            if (notfound.trim().length() > 0)
                System.out.printf("*** the following land use classes could not be assigned:\n%s\n", notfound.trim());
            // The input name plus the hex CRC of the rows, built in the same NUL-joined form as in
            // readZ0C, so reading the result shows the same value in the title.
            hdr.putString("idnt", idnt+String.format("(%x)", getCrc(sb.toString())), true);
            File f = new File (fn);
            IBJdmn.writeDmn(arr, f.getAbsolutePath());
            System.out.printf("Z0 class register written to %s.\n", f.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        System.out.printf("...done.\n");
    } // save_dmn_z0
    
    /**
     * Writes a register with one letter per cell, each letter standing for a land use code listed
     * in the header.
     */
    private void save_dmn (String fn) {
	System.out.printf ("Writing class register %s...\n", fn);
	try {
            StringBuilder sb = new StringBuilder();
            ArrayList<LUC> va = new ArrayList<>();
            // First pass: collects each distinct code with its colour and description in order of
            // first appearance from the bottom row up.
            for (int j=Ny-1; j>=0; j--) {
                for (int i=0; i<Nx; i++) {
                    int icolor = currentbim.getRGB(i,j);
                    String s = mapLuc.get(icolor);
                    if (s == null) throw new Exception("class "+icolor+" not set internally");
                    String id = s.substring(0,3).trim(); // ID is first three chars
                    // sb holds the codes seen so far separated by blanks; since every id has three
                    // characters, a match cannot span two codes.
                    if (!sb.toString().contains(id)) {
                        sb.append(" ").append(id);
                        LUC luc = new LUC();
                        luc.id = id;
                        luc.clr = icolor;
                        luc.dsc = s.substring(3).trim();
                        va.add (luc);
                    }
                }
            }
            // Letters follow code order, not the order in which codes were found.
            Collections.sort(va);
            String[] ia = new String[va.size()];
            String[] da = new String[ia.length];
            char[] ca = new char[ia.length];
            // Letters run 'a' to 'z' for the first 26 codes, then 'A' to 'Z'. At i = 26, c = '{'
            // exceeds 'z', so c becomes 'A' and off = -26, giving 'B' at i = 27. At i = 52, c =
            // '[' exceeds 'Z' and the save aborts, so at most 52 codes fit.
            int b0 = 'a';
            int off = 0;
            for (int i=0; i<ia.length; i++) {
                LUC luc = va.get(i);
                ia[i] = luc.id;
                da[i] = luc.dsc;
                char c = (char)(b0+i+off);
                if (c > 'z') {
                    c = 'A';
                    b0 = 'A';
                    off = -i;
                };
                if (b0 != 'a' && c > 'Z') throw new Exception("too many land use classes!");
                luc.b = c;
                ca[i] = c;
            }
            System.out.printf("Used land use classes: %d\n", ca.length);
            for (int i=0; i<ca.length; i++) {
                System.out.printf("%2d: %c --> %s (%s)\n", i+1, ca[i], ia[i], da[i]);
            }
            File fin = new File (sFile);
            String idnt = fin.getName();
            String ggcs = null;
            if (idnt.contains("gk")) {
                ggcs = "GK";
            } else {
                if (idnt.contains("utm")) ggcs = "UTM";
                else throw new Exception("can't determine GCCS from file name");
            }
            IBJarr arr = new IBJarr("Classes", new int[]{1,Ny});
            arr.setFirstIndex(new int[]{0,1});
            IBJhdr hdr = arr.getHeader();
            hdr.putString("creator ", getClass().getName()+" "+Version, true);
            hdr.putDate("created", IBJhdr.getDate(new Date()));
            sb.setLength(0);
            for (char c : ca) sb.append(c);
            hdr.putString("clsb", sb.toString(), true);
            hdr.putStrings("clsi", ia, true);
            hdr.putStrings("clsd", da, true);
            hdr.putString("ggcs", ggcs, true);
            hdr.putDouble("xmin", X0, "%1.1f");
            hdr.putDouble("ymin", Y0, "%1.1f");
            hdr.putDouble("delta", Dd, "%1.1f");
            hdr.putString("vldf", "V", true);
            hdr.putString("sequ", "j-,i+", true);
            hdr.putInteger("buff", 1000000, "%1d");
            hdr.putString("mode", "text", true);
            hdr.putInteger("cmpr", 9, "%1d");
            arr.createArray("Classes%"+String.format("%d.%ds", Nx, Nx+1));
            IBJarr.StringArray out = (IBJarr.StringArray) arr.getArray("Classes");

            // A second, integer grid of the numeric codes with first indices (1,1) is filled
            // alongside the letter rows.
            IBJarr arr2 = new IBJarr("Classes", new int[]{Nx,Ny});
            arr2.setFirstIndex(new int[]{1,1});
            arr2.setHeader(hdr);
            IBJhdr hdr2 = arr2.getHeader();
            arr2.createArray("Classes%3d");
            IBJarr.IntegerArray out2 = (IBJarr.IntegerArray) arr2.getArray("Classes");

            StringBuilder line = new StringBuilder(Nx+1);
            sb.setLength(0);
            for (int j=Ny-1; j>=0; j--) {
                // Progress is printed every 100 rows.
                if (j % 100 == 0) System.out.printf("\r%04d",j);
                line.setLength(0);
                for (int i=0; i<Nx; i++) {
                    int icolor = currentbim.getRGB(i,j);
                    // Linear search by colour; every pixel colour was collected in the first pass,
                    // so each cell gets a letter.
                    for (int ii=0; ii<va.size(); ii++) {
                        if (va.get(ii).clr == icolor) {
                            line.append(va.get(ii).b);
                            out2.set(Integer.parseInt(va.get(ii).id),new int[]{i+1,Ny-j});
                            break;
                        }
                    }
                }
                // Same row flip as in save_dmn_z0: image row j goes to index Ny - j.
                out.set(line.toString(), new int[]{0,Ny-j});
                sb.append(line.toString()).append("\0");
            }
            hdr.putString("idnt", idnt+String.format("(%x)", getCrc(sb.toString())), true);
            hdr2.putString("idnt", idnt, true);
            File f = new File (fn);
            IBJdmn.writeDmn(arr, f.getAbsolutePath());
            System.out.printf("\rclass register written to %s.\n", f.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        System.out.printf("...done.\n");
    }
    
    
    /**
     * Left click toggles the view. Zooming in enlarges an Nxz by Nyz block of cells around the
     * click by a factor of 50 into bimz and rescales the geometry to match. Zooming out restores
     * the saved geometry and the original image.
     */
    private void zoom (int x, int y) {
        if (zoomed) {
	    // Typing coordinates is disabled while zoomed and enabled again here.
	    txt.setEditable(true);
	    zoomed = false;
            X0 = X0org;
            Y0 = Y0org;
            Dd = Ddorg;
            Nx = Nxorg;
            Ny = Nyorg;
	    currentbim = bim;
            pnl.setPreferredSize(new Dimension(Nx,Ny));
	    pnl.updateUI();
        } else {
            // A click beyond the image, where the panel is larger than it, does not zoom.
            double[] da = mouseAt (x, y);
            // mouseAt must run before the geometry changes below, because it converts the click
            // with the unzoomed X0, Y0, Dd and Ny.
            if (da == null) return;
            txt.setEditable(false);
            zoomed = true;
            int fac = 50; // Faktor für die Vergrößerung des Zoom-Fensters
            X0org = X0;
            Y0org = Y0;
            Ddorg = Dd;
            Nxorg = Nx;
            Nyorg = Ny;
            // Created once, e.g. 41 × 50 = 2050 pixels square, and reused for every later zoom.
            if (bimz == null) {
                if (Nxz > Nx) Nxz = Nx;
                if (Nyz > Ny) Nyz = Ny;
                bimz = new BufferedImage(Nxz*fac, Nyz*fac, BufferedImage.TYPE_INT_ARGB);
            }
            Xorg = da[0];
            Yorg = da[1];
            // The block's top-left cell is chosen so the click lies in its middle, then clamped to
            // the image.
            x -= Nxz/2; // Zoom-Fenster um den Mauszeiger zentrieren
            y -= Nyz/2;
            if (x < 0) x = 0;
            // The block is shifted back inside the image. For example, with Nx = 1000 and a click
            // at x = 990, x becomes 970, and since 970 + 41 > 1000 it is moved to 959.
            if (x+Nxz > Nx) x = Nx-Nxz;
            if (y < 0) y = 0;
            if (y+Nyz > Ny) y = Ny-Nyz;
            // Gives the centre of the block's top-left cell in the unzoomed geometry.
            da = mouseAt (x,y);
            // Turns that cell centre into the block's left and bottom edges. With Dd = 100 and a
            // centre at y = 5000050, the top edge is 5000100, and Y0 = 5000050 - 4100 + 50 =
            // 4996000.
            X0 = da[0] - Dd*0.5;
            Y0 = da[1] - Nyz*Dd + Dd*0.5;
            Nx = Nxz*fac;
            Ny = Nyz*fac;
            // For example, 100 m cells become 2 m sub-cells.
            Dd = Ddorg/fac;
            for (int i=x; i<(x+Nxz); i++) {
                for (int j=y; j<(y+Nyz); j++) {
                    int clr = bim.getRGB(i, j);
                    for (int ii=0; ii<fac; ii++) {
                        for (int jj=0; jj<fac; jj++) {
                            // Each cell is copied into a fac × fac block of identical pixels.
                            bimz.setRGB((i-x)*fac+ii, (j-y)*fac+jj, clr);
                        }
                    }
                }
            }
            currentbim = bimz;
        }
	pnl.setPreferredSize(new Dimension(Nx,Ny));
        pnl.updateUI();
        pnl.repaint();
	scp.setViewportView(pnl);
        scp.repaint();
	// In both directions the view is recentred and the pointer put back on the originally clicked
	// ground point.
	mouseTo(String.format("%1.1f %1.1f", Xorg, Yorg));
    } // zoom
    
    /**
     * Parses "x y" in metres, separated by blanks or semicolons, scrolls the view so that cell
     * lies in the middle, and moves the real mouse pointer onto it.
     */
    private void mouseTo(String text) {
        double xm = -1, ym = -1;
        try {
            String s = text.trim();
            String[] sa = s.split("[ ;]+");
            xm = IBJhdr.parseDoubleOf(sa[0]);
            ym = IBJhdr.parseDoubleOf(sa[1]);
            // Coordinates outside the grid are marked with -1, so negative coordinates are always
            // rejected as well.
            if (xm < X0 || xm > X0+Nx*Dd) xm = -1;
            if (ym < Y0 || ym > Y0+Ny*Dd) ym = -1;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            xm = -1;
            ym = -1;
        }
        if (xm < 0 || ym < 0) {
            System.out.printf("*** xm=%1.1f, ym=%1.1f, X0=%1.1f, Y0=%1.1f, Dd=%1.1f, Nx=%d, Ny=%d\n",
                xm, ym, X0, Y0, Dd, Nx, Ny
            );
            txt.setText("Invalid coordinate specification!");
            return;
        }
        // Rounds to the nearest cell index. With X0 = 278000 and Dd = 100, xm = 278260 gives 2.1 +
        // 0.5 = 2.6, so cell 2, which spans 278200 to 278300. The y index is flipped because row 0
        // is the top.
        int x = (int)((xm - X0 - 0.5*Dd)/Dd +0.5);
        int y = (int)(Ny-1 - (ym - Y0 - 0.5*Dd)/Dd +0.5);
        Rectangle viewrect = scp.getViewport().getViewRect();
        int xx = x;
        int yy = y;
        // The top-left corner of the view is placed half a view before the target, but not before
        // the image start.
        x = (int)(x - viewrect.getWidth()/2D);
        if (x < 0) x = 0;
        y = (int)(y - viewrect.getHeight()/2D);
        if (y < 0) y = 0;
        // scroll so that the target position is centered in the view
        scp.getViewport().setViewPosition(new Point(x, y));
        pnl.requestFocus();
        // Read again because the viewport may not have moved as far as asked, e.g. near the image
        // end.
        viewrect = scp.getViewport().getViewRect();
        Robot r;
        try {
            // Robot moves the actual system pointer; the resulting mouse event makes mouseAt
            // refresh the text field. Robot throws where the platform does not allow it, which is
            // caught below.
            r = new Robot();
            x = frame.getContentPane().getLocationOnScreen().x + xx - viewrect.x +1;
            y = frame.getContentPane().getLocationOnScreen().y + yy - viewrect.y +1;
            r.mouseMove (x, y);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    } // mouseTo
    
    /**
     * Writes the coordinates and class of the cell under pixel (x, y) into the text field and
     * returns that cell's centre in metres, or null outside the image.
     */
    private double[] mouseAt (int x, int y) {
        if (x < 0 || x >= Nx || y < 0 || y >= Ny) return null;
        int ic = currentbim.getRGB(x,y);
        String label = mapLuc.get(ic);
        if (label == null) label = "unknown";
        // Cell centre with the y index flipped: with X0 = 278000 and Dd = 100, x = 2 gives 278250,
        // and y = 0 gives the top row, Y0 + (Ny - 1)·Dd + 50.
        double xm = X0+x*Dd + 0.5*Dd;
        double ym = Y0+(Ny-1-y)*Dd + 0.5*Dd;
        txt.setText(
            String.format (" %6.0f %6.0f : %s", xm, ym, label
        ));
	double[] da = new double[2];
	da[0] = xm;
	da[1] = ym;
	return da;
    } // mouseAt
    
    /**
     * Shows the open dialog limited to .asc, .png, .dmna and folders; cancelling ends the program.
     */
    private String getFile() {
        FileFilter filter = new FileFilter() {
            public boolean accept(File f){
                String name = f.getName().toLowerCase();
                return (f.isDirectory() || name.endsWith(".asc") || name.endsWith(".png") || name.endsWith(".dmna"));
            }
            public String getDescription(){
                return sFilter;
            }
        };
        chooser.setFileFilter(filter);
        
        int rc = chooser.showOpenDialog(frame);
        if (rc != JFileChooser.APPROVE_OPTION) System.exit(0);
        return chooser.getSelectedFile().getPath();
    }    
    
    /**
     * Sets the window title, button text, filter description, unknown-count text and tooltip for
     * the given language; before a frame exists it does nothing.
     */
    private void setTitle (String locale) {
	if (frame == null) return;
	String s = sFile;
        // The CRC of a read DMN file is appended in hex so it can be compared with the idnt header
        // entry.
        if (lCrc > 0L) {
            s += String.format(" [%x]", lCrc);
        }
	if (locale.equalsIgnoreCase("de")) {
	    btnSave.setText("Speichern");
	    frame.setTitle("ViewLuc "+Version+" (C) 2019 Example Consulting - "+s);
            sFilter = "PNG-Bild (*.png), Landnutzungs-Kataster (*.asc) oder Z0-Klassen-Kataster (*.dmn)";
            sClassesUnknown = " Felder mit unbekannter Klasse";
            txt.setToolTipText(TOOLTIP_DE);
	} else {
	    btnSave.setText("Save");
	    frame.setTitle("ViewLuc "+Version+" (C) 2019 Example Consulting - "+s);
            sFilter = "PNG picture (*.png), land use register (*.asc), or Z0 class register (*.dmn)";
            sClassesUnknown = " fields with unknown classes";
            txt.setToolTipText(TOOLTIP_EN);
	}
    }

    /**
     * Main function.
     * 
     * @param args: command line arguments; with --input and --output,
     *   args[0] is used as base directory of both files
     *   --input=filename
     *   --output=filename
     *   --convert (with --output, writes a Z0 class register)
     *   --expert (enables save button)
     */    
    public static void main (String[] args) {
        // Construction builds the colour maps and the chooser before any argument is read.
        GisViewLuc g = new GisViewLuc();
	// Clears the built-in default name so that only --input sets the file.
	sFile = null;
        String sout = null;
        boolean cz0 = false;
        bExpert = false;
        try {
            for (String s : args) {
                // Options are matched by prefix; anything unrecognised, such as a base directory,
                // is skipped here.
                if (s.startsWith("--expert")) bExpert = true; else
                if (s.startsWith("--input=")) {
                    sFile = s.substring(8);
                } else
                if (s.startsWith("--output=")) {
                    sout = s.substring(9);
                } else
                if (s.startsWith("--convert")) {
                    cz0 = true;
                }
            }
            // Without both --input and --output the viewer opens, asking for a file if --input is
            // missing.
            if (sFile == null || sout == null) {
 	        // Creating the frame first sets sFilter through setTitle, so the open dialog shows its
 	        // filter description.
 	        g.createFrame();
                if (sFile == null) sFile = g.getFile();
                g.display(sFile);
            } else {
                // Batch mode reads only ASCII grids. Both names are resolved against the first
                // argument, which therefore has to be the base directory.
                g.readLUC(new File(args[0],sFile).getAbsolutePath());
                // The save methods read currentbim, which only display and zoom set otherwise.
                g.currentbim = g.bim;
                if (!cz0)
                     g.save_dmn(new File(args[0],sout).getAbsolutePath());
                else g.save_dmn_z0(new File(args[0],sout).getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    } // main
} // GisViewLuc
