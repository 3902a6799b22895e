/*
 * Runs GisViewLuc through main, as a user would start it. The batch tests write small ASCII land
 * use grids, convert them, and check entries and data lines of the DMNA output. The viewer tests
 * open a window, then drive it with a Robot, following the text field that shows the coordinates
 * and class under the pointer. open, hover, click, type, zoomAt and save share the frame, text
 * field, picture panel and robot fields, so open must run before the others. Each check polls
 * through await, because the window updates asynchronously.
 */
package de.lornerio.gisviewluc;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The batch conversion and the viewer, run through main as a user starts them. The viewer tests
 * need a display (Xvfb).
 */
public class GisViewLucTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Robot robot;
    private JFrame frame;
    private JTextField txt;
    private Component pnl;

    /** Writes an ASCII land use register of 278000/5226000, cell size 100, row 0 north. */
    private File asc(String name, int[][] luc) throws Exception {
        // Lower-left corner 278000/5226000 with 100 m cells, so the cell in row r and column c of
        // n rows has its centre at x = 278050 + 100c and y = 5226000 + 100(n - r) - 50.
        StringBuilder sb = new StringBuilder(String.format(
            "ncols %d\nnrows %d\nxllcorner 278000\nyllcorner 5226000\ncellsize 100\nNODATA_value -9999\n",
            luc[0].length, luc.length));
        for (int[] row : luc) {
            for (int v : row) sb.append(' ').append(v);
            sb.append('\n');
        }
        File f = tmp.newFile(name);
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    private List<String> convert(File in, String out, boolean z0) throws Exception {
        // The "--convert" flag makes main write the z0 register instead of the land use register.
        GisViewLuc.main(z0 ? new String[]{in.getParent(), "--input="+in.getName(), "--output="+out, "--convert"}
                           : new String[]{in.getParent(), "--input="+in.getName(), "--output="+out});
        return Files.readAllLines(new File(in.getParent(), out).toPath(), StandardCharsets.ISO_8859_1);
    }

    private static String entry(List<String> dmn, String name) {
        for (String s : dmn) if (s.startsWith(name+"\t")) return s.substring(name.length()+1);
        return null;
    }

    private static List<String> data(List<String> dmn) {
        // The lines between "*" and "***", one per data line.
        return dmn.subList(dmn.indexOf("*")+1, dmn.indexOf("***"));
    }

    @Test
    public void batchWritesLandUseRegister() throws Exception {
        File in = asc("luc-utm.asc", new int[][]{{312, 312, 512}, {211, -9999, 111}});
        List<String> dmn = convert(in, "luc.dmna", false);
        // Northern row first, one letter per cell by the order of clsi: 312 gives c, 512 gives d,
        // and the NODATA cell -9999 comes out as e, the letter of 999.
        assertEquals(List.of("ccd", "bea"), data(dmn));
        assertEquals("\"abcde\"", entry(dmn, "clsb"));
        assertEquals("\"111\"\t\"211\"\t\"312\"\t\"512\"\t\"999\"", entry(dmn, "clsi"));
        assertEquals("\"Nadelwald\"", entry(dmn, "clsd").split("\t")[2]);
        assertEquals("\"UTM\"", entry(dmn, "ggcs"));
        assertEquals("278000.0", entry(dmn, "xmin"));
        assertEquals("5226000.0", entry(dmn, "ymin"));
        assertEquals("100.0", entry(dmn, "delta"));
        // The identifier is the input name followed by a hexadecimal code in parentheses.
        assertTrue(entry(dmn, "idnt").matches("\"luc-utm.asc\\([0-9a-f]+\\)\""));
    }

    @Test
    public void batchConvertWritesZ0Register() throws Exception {
        File in = asc("luc-gk.asc", new int[][]{{312, 512, 999}, {111, -9999, 244}});
        List<String> dmn = convert(in, "z0.dmna", true);
        // One digit per cell, also for the NODATA cell and the class 244.
        assertEquals(List.of("810", "900"), data(dmn));
        assertEquals("\"GK\"", entry(dmn, "ggcs"));
        assertTrue(entry(dmn, "idnt").matches("\"luc-gk.asc\\([0-9a-f]+\\)\""));
    }

    @Test
    public void batchRejectsBadHeader() throws Exception {
        File in = asc("bad-utm.asc", new int[][]{{312}});
        // A non-integer corner coordinate must make main write no output file.
        Files.write(in.toPath(), new String(Files.readAllBytes(in.toPath())).replace("278000", "278000.5").getBytes());
        GisViewLuc.main(new String[]{in.getParent(), "--input=bad-utm.asc", "--output=bad.dmna"});
        assertFalse(new File(in.getParent(), "bad.dmna").exists());
    }

    @Before
    public void english() {
        // Runs before each test, so a locale changed by one test does not carry over into the
        // next.
        Locale.setDefault(Locale.ENGLISH);
    }

    @After
    public void closeWindows() {
        // Runs after each test, so windows from one test are gone when the next one starts.
        for (Window w : Window.getWindows()) w.dispose();
    }

    private static <T> T find(Container c, Class<T> cls) {
        // Depth first, returning the first match; null if none is found.
        for (Component k : c.getComponents()) {
            if (cls.isInstance(k)) return cls.cast(k);
            if (k instanceof Container) {
                T t = find((Container)k, cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    private void await(String what, BooleanSupplier ok) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, and then asserts once more, with the text
        // field's content in the message.
        for (int i=0; i<100 && !ok.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(what+(txt == null ? "" : " ["+txt.getText()+"]"), ok.getAsBoolean());
    }

    private void open(String... args) throws Exception {
        closeWindows();
        GisViewLuc.main(args);
        // The last showing frame becomes the one the helpers act on.
        for (Frame f : Frame.getFrames()) if (f.isShowing()) frame = (JFrame)f;
        txt = find(frame.getContentPane(), JTextField.class);
        // The component in the scroll pane is the picture; hover positions are offsets from its
        // corner.
        pnl = find(frame.getContentPane(), JScrollPane.class).getViewport().getView();
        robot = new Robot();
        // Every Robot action then waits until the event queue is idle.
        robot.setAutoWaitForIdle(true);
    }

    /** Moves the pointer to pixel x,y of the picture and returns what the text field shows. */
    private String hover(int x, int y, String expected) throws Exception {
        // The panel's screen position is read anew each time, since zooming or a new window may
        // have moved it.
        Point p = pnl.getLocationOnScreen();
        robot.mouseMove(p.x+x, p.y+y);
        await(expected, () -> txt.getText().contains(expected));
        return txt.getText();
    }

    /** Clicks, then nudges the pointer, since the viewer moves it while the button is down. */
    private void click() {
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Point p = MouseInfo.getPointerInfo().getLocation();
        robot.mouseMove(p.x+1, p.y);
        robot.mouseMove(p.x, p.y);
    }

    /** Types s into the text field, releasing each key at once so that the X server repeats none. */
    private void type(String s) throws Exception {
        SwingUtilities.invokeAndWait(txt::requestFocusInWindow);
        await("focus", txt::hasFocus);
        SwingUtilities.invokeAndWait(() -> txt.setText(""));
        // Without auto-wait, each release follows its press at once; waitForIdle then lets the
        // field handle the key before the next one.
        robot.setAutoWaitForIdle(false);
        for (char c : s.toCharArray()) {
            // A newline is sent as Enter, which makes the viewer take the typed coordinates.
            int k = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
            robot.keyPress(k);
            robot.keyRelease(k);
            robot.waitForIdle();
        }
        robot.setAutoWaitForIdle(true);
    }

    /** Clicks at x,y, and checks that the zoomed view shows the clicked cell near xm,ym. */
    private void zoomAt(int x, int y, double xm, double ym, String cls) throws Exception {
        hover(x, y, cls);
        click();
        // Zoomed means the field has become read-only and still names the clicked class.
        await("zoomed", () -> !txt.isEditable() && txt.getText().contains(cls));
        String[] ss = txt.getText().trim().split("[ :]+");
        // Within 50 m, half a cell, of the expected centre.
        assertEquals(xm, Double.parseDouble(ss[0]), 50);
        assertEquals(ym, Double.parseDouble(ss[1]), 50);
        click();
        // A second click restores the view, with the field editable and showing the same centre
        // formatted as "%6.0f %6.0f".
        await("restored", () -> txt.isEditable() && txt.getText().contains(String.format("%6.0f %6.0f", xm, ym)));
    }

    @Test
    public void viewerShowsLandUse() throws Exception {
        // 90 rows by 120 columns: 211 everywhere, 312 in the last column, 512 in the last row and
        // 111 in the top-left cell.
        int[][] luc = new int[90][120];
        for (int[] row : luc) Arrays.fill(row, 211);
        for (int j=0; j<90; j++) luc[j][119] = 312;
        Arrays.fill(luc[89], 512);
        luc[0][0] = 111;
        open("--input="+asc("big-utm.asc", luc));
        // Pixel 0,0 is the top-left cell: x = 278000 + 50, y = 5226000 + 90*100 - 50 = 5234950.
        assertTrue(hover(0, 0, "Continuous urban fabric").startsWith(" 278050 5234950 : 111"));
        // Column 119 and row 40 give x = 278000 + 11950 = 289950 and y = 5226000 + 50*100 - 50 =
        // 5230950.
        zoomAt(119, 40, 289950, 5230950, "312 Coniferous forest");
        // Row 89 is the southern row: y = 5226000 + 100 - 50 = 5226050.
        zoomAt(60, 89, 284050, 5226050, "512 Water bodies");
        type("278050 5226250\n");
        await("moved", () -> txt.getText().startsWith(" 278050 5226250 : 211"));
        type("abc\n");
        await("invalid", () -> txt.getText().equals("Invalid coordinate specification!"));
        JComboBox<?> cb = find(frame.getContentPane(), JComboBox.class);
        // Choosing "de" switches the class names to German.
        SwingUtilities.invokeAndWait(() -> cb.setSelectedItem("de"));
        hover(119, 10, "312 Nadelwald");
        assertTrue(frame.getTitle().endsWith("big-utm.asc"));
    }

    @Test
    public void viewerShowsZ0RegisterAndDifferences() throws Exception {
        File old = asc("old-utm.asc", new int[][]{{312, 512}, {211, 111}});
        convert(old, "old.dmna", true);
        File nw = asc("new-utm.asc", new int[][]{{312, 512}, {111, 211}});
        String idnt = entry(convert(nw, "new.dmna", true), "idnt");
        open("--input="+new File(old.getParent(), "new.dmna"));
        hover(1, 0, "001 0.01 m");
        // The title ends with the hexadecimal code from the file's idnt entry in square brackets.
        assertTrue(frame.getTitle().endsWith("["+idnt.replaceAll(".*\\((.*)\\).*", "$1")+"]"));
        Point p = pnl.getLocationOnScreen();
        robot.mouseMove(p.x+200, p.y+200);
        click(); // beyond the 2x2 picture, so no zoom
        // On the 2 by 2 grid, the top-left cell's centre is at y = 5226000 + 200 - 50 = 5226150.
        zoomAt(0, 0, 278050, 5226150, "008  1.5 m");
        String pair = new File(old.getParent(), "old.dmna")+";"+new File(old.getParent(), "new.dmna");
        // Two files joined by ';' in expert mode make the viewer show per-cell differences between
        // them.
        open("--expert", "--input="+pair);
        hover(0, 1, "915 Z0 class increased by 5");
        hover(1, 1, "905 Z0 class reduced by 5");
        hover(0, 0, "910 Z0 class unchanged");
    }

    @Test
    public void viewerRejectsInconsistentGrid() throws Exception {
        File a = asc("a-utm.asc", new int[][]{{312}});
        convert(a, "a.dmna", true);
        // A copy of a.dmna with a different cell size, so the two grids no longer match.
        File b = new File(a.getParent(), "b.dmna");
        Files.write(b.toPath(), new String(Files.readAllBytes(new File(a.getParent(), "a.dmna").toPath()),
            StandardCharsets.ISO_8859_1).replace("delta\t100.0", "delta\t50.0").getBytes(StandardCharsets.ISO_8859_1));
        // main runs on a thread of its own, so this thread can keep searching the windows for the
        // message dialog.
        Thread t = new Thread(() -> GisViewLuc.main(new String[]{"--expert", "--input="+new File(a.getParent(), "a.dmna")+";"+b}));
        t.start();
        JOptionPane[] op = new JOptionPane[1];
        await("message", () -> {
            for (Window w : Window.getWindows()) if (w.isShowing()) op[0] = find((Container)w, JOptionPane.class);
            return op[0] != null;
        });
        assertTrue(op[0].getMessage().toString().contains("inconsistent grid!"));
        closeWindows();
        // Waits at most 5 s for main's thread once the windows are closed.
        t.join(5000);
    }

    /** Answers the file chooser of the Save button with the file f. */
    private void save(File f) throws Exception {
        Container buttons = txt.getParent();
        // The Save button is taken to be the last component beside the text field.
        JButton btn = (JButton)buttons.getComponent(buttons.getComponentCount()-1);
        boolean[] done = new boolean[1];
        // Clicked with invokeLater, so this thread is free to answer the chooser; done turns true
        // only once doClick has returned.
        SwingUtilities.invokeLater(() -> { btn.doClick(); done[0] = true; });
        JFileChooser[] fc = new JFileChooser[1];
        await("file chooser", () -> {
            for (Window w : Window.getWindows()) if (w.isShowing() && w != frame) fc[0] = find((Container)w, JFileChooser.class);
            return fc[0] != null;
        });
        SwingUtilities.invokeAndWait(() -> { fc[0].setSelectedFile(f); fc[0].approveSelection(); });
        // The wait ends once the button's handler has finished after the approval.
        await(f+" written", () -> done[0]);
    }

    @Test
    public void expertSavesPictureAndRegister() throws Exception {
        File in = asc("s-utm.asc", new int[][]{{312, 512}, {211, 111}});
        open("--expert", "--input="+in);
        // The picture's name carries the corner and the cell size, which the viewer reads when it
        // opens the file again.
        File png = new File(in.getParent(), "s-utm@278000-5226000-100.png");
        save(png);
        File dmn = new File(in.getParent(), "s.dmna");
        save(dmn);
        // Same letters as in the batch test: 312 gives c, 512 d, 211 b, 111 a.
        assertEquals(List.of("cd", "ba"), data(Files.readAllLines(dmn.toPath(), StandardCharsets.ISO_8859_1)));
        // The height in pixels sets how far the grid reaches north when the picture is read back.
        int h = ImageIO.read(png).getHeight(); // the picture of the whole panel
        Locale.setDefault(Locale.GERMANY);
        open("--input="+png);
        hover(0, 0, "312 Nadelwald");
        // Pixel 1,1 in a picture h pixels high is x = 278000 + 150 = 278150 and y = 5226000 +
        // (h-2)*100 + 50.
        zoomAt(1, 1, 278150, 5226050+(h-2)*100, "111 Flächen durchgängig");
    }
}
