/*
 * Starts the real window through `main`, then drives it by calling the panels' listener methods
 * with synthetic mouse, key and wheel events and by clicking menu items, checking the Scenario's
 * paths, selection, views and files afterwards. All tests share one window found during class
 * setup, and the @After hook clicks File, New so each test starts from the cleared state.
 * `user.home` points to a temporary folder before the window exists, so history files and saved
 * scenarios land there. Helpers place events through each panel's own model-to-pixel mapping, so
 * test positions are written in model units.
 */
package cylavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives the window that CylaViaApp.main opens (run under Xvfb). */
public class CylaViaAppTest {
  /**
   * The window is shared by every test; it is found by polling, since `main` only schedules its
   * creation.
   */
  static CylaViaApp app;
  static File home;
  static final double PIXEL= 12.0/680; // about one pixel of the scene, in model units
  /**
   * These masks are passed as the modifiers of synthetic mouse events.
   */
  static final int CTRL= InputEvent.CTRL_DOWN_MASK, SHIFT= InputEvent.SHIFT_DOWN_MASK;

  /**
   * This lets test lambdas throw checked exceptions, which Runnable cannot.
   */
  interface Step { void run() throws Exception; }

  /**
   * Runs a step on the EDT and blocks until it ends. A failure inside comes back from
   * invokeAndWait as an InvocationTargetException, so the test still fails.
   */
  static void onEdt(Step step) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      try { step.run(); } catch (Exception e) { throw new RuntimeException(e); }
    });
  }

  @BeforeClass
  public static void start() throws Exception {
    home= Files.createTempDirectory("manypaths").toFile();
    // This must happen before `main`, because HistoryWriter builds its file path from `user.home`
    // when it is constructed.
    System.setProperty("user.home", home.getPath());
    CylaViaApp.main(new String[0]);
    // The loop polls for up to 200 × 50 ms = 10 s. If no window appears, `app` stays null and
    // every test fails on first use.
    for (int i= 0; i < 200 && app == null; i++) {
      Thread.sleep(50);
      onEdt(() -> {
        for (Frame f : Frame.getFrames()) if (f instanceof CylaViaApp && f.isShowing()) app= (CylaViaApp) f;
      });
    }
  }

  @After
  public void fileNew() throws Exception {
    // Resets the shared window after each test, so no test depends on another's leftovers.
    onEdt(() -> item("menu.file.new").doClick());
  }

  /**
   * Finds an item by comparing its text with the localised text for the key, across all menus. It
   * throws AssertionError carrying the key when nothing matches.
   */
  static JMenuItem item(String key) {
    for (int m= 0; m < app.getJMenuBar().getMenuCount(); m++)
      for (Component c : app.getJMenuBar().getMenu(m).getMenuComponents())
        if (((JMenuItem) c).getText().equals(app.bundle.getString(key))) return (JMenuItem) c;
    throw new AssertionError(key);
  }

  static MouseEvent at(DrawingPanel p, int id, double x, double y, int mods) {
    // Model coordinates are rounded to the nearest pixel, so points can be off by up to half a
    // pixel. This is why the no-snap checks use PIXEL as their tolerance.
    return new MouseEvent(p, id, System.currentTimeMillis(), mods, (int) Math.round(p.xToPix(x)), (int) Math.round(p.yToPix(y)), 1, false);
  }

  static void click(DrawingPanel p, double x, double y, int mods) throws Exception {
    // Only mouseClicked is sent, with no press or release.
    onEdt(() -> p.mouseClicked(at(p, MouseEvent.MOUSE_CLICKED, x, y, mods)));
  }

  /** Presses at the first point, drags through the others and releases at the last. */
  static void drag(DrawingPanel p, int mods, double... xy) throws Exception {
    onEdt(() -> {
      p.mousePressed(at(p, MouseEvent.MOUSE_PRESSED, xy[0], xy[1], mods));
      for (int i= 2; i < xy.length; i+= 2) p.mouseDragged(at(p, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i+1], mods));
      p.mouseReleased(at(p, MouseEvent.MOUSE_RELEASED, xy[xy.length-2], xy[xy.length-1], mods));
    });
  }

  static void key(DrawingPanel p, int code) throws Exception {
    onEdt(() -> p.keyPressed(new KeyEvent(p, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
  }

  /**
   * Shift is sent as its own key press and release around the key, not as a modifier mask, so the
   * panel sees Shift held only for that one key.
   */
  static void shiftKey(DrawingPanel p, int code) throws Exception {
    key(p, KeyEvent.VK_SHIFT);
    key(p, code);
    onEdt(() -> p.keyReleased(new KeyEvent(p, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED)));
  }

  static DPath path(int k) { return (DPath) app.sc.paths.get(k); }

  /**
   * Returns one letter per path, in list order; for example "fft" means only the third path is
   * highlighted.
   */
  static String selected() {
    String s= "";
    for (Object p : app.sc.paths) s+= ((DPath) p).highlighted ? "t" : "f";
    return s;
  }

  static void assertAt(double x, double y, double px, double py) {
    assertEquals(x, px, 1e-9);
    assertEquals(y, py, 1e-9);
  }

  /**
   * Paints the panel at its current size into an offscreen image on the EDT. `paint` also draws
   * the border, unlike `paintComponent`.
   */
  static BufferedImage paint(DrawingPanel p) throws Exception {
    BufferedImage img= new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
    onEdt(() -> p.paint(img.getGraphics()));
    return img;
  }

  static String borderTitle() {
    return ((TitledBorder) app.pnlScene.getBorder()).getTitle();
  }

  /**
   * Checks the start state: source at (0,0), detector at (8,0), a grid step of 0.2, a scene x
   * range of -2 to 10, and a final-arrow y range from 10 at the top to -10 at the bottom.
   */
  @Test
  public void startOpensTheWindowInTheNewState() {
    assertTrue(app.isShowing());
    assertEquals("Many Paths", app.getTitle());
    assertEquals(JFrame.EXIT_ON_CLOSE, app.getDefaultCloseOperation());
    assertEquals(app.bundle.getString("panelSceneBorderTitle.redphoton"), borderTitle());
    assertTrue(app.textArea.isShowing() && app.lblInfo.isShowing() && app.pnlFinalArrow.isShowing());
    assertAt(0, 0, app.sc.source.getX(), app.sc.source.getY());
    assertAt(8, 0, app.sc.detector.getX(), app.sc.detector.getY());
    assertEquals(0.2, app.sc.gridDelta, 0);
    DrawingPanel s= app.pnlScene, f= app.pnlFinalArrow;
    assertAt(-2, 10, s.pixToX(0), s.pixToX(s.getWidth()));
    // The top pixel has the larger y, so this difference is positive and is compared with the x
    // difference for the same 100 pixels.
    assertEquals(s.pixToY(0) - s.pixToY(100), s.pixToX(100) - s.pixToX(0), 1e-9); // a unit as long in y as in x
    assertAt(10, -10, f.pixToY(0), f.pixToY(f.getHeight()));
    assertEquals(f.pixToY(0) - f.pixToY(100), f.pixToX(100) - f.pixToX(0), 1e-9);
  }

  /**
   * The grid is on by default, so the click at (3.05, 2.04) snaps to (3, 2): 3.05/0.2 rounds to 15
   * and 2.04/0.2 rounds to 10. The drag adds two waypoints, the last ending at (4,-3). That last
   * path's length is 5 from (0,0) plus 5 to (8,0), which gives 10.
   */
  @Test
  public void clicksAndDragsOverEmptyPlacesAddSnappedWaypoints() throws Exception {
    click(app.pnlScene, 3.05, 2.04, 0);
    drag(app.pnlScene, 0, 2, -3, 3, -3, 4, -3);
    assertEquals(3, app.sc.paths.size());
    assertAt(3, 2, path(0).getX(), path(0).getY());
    assertAt(4, -3, path(2).getX(), path(2).getY());
    assertEquals("fft", selected());
    assertEquals(10, path(2).getLength(), 1e-9);
  }

  /**
   * Four clicks at empty places add waypoints at x = 1..4. After that, a plain click selects one
   * waypoint, Shift extends from the first selected one to the clicked one, and Ctrl toggles one
   * waypoint. A plain click on the source clears the path selection and highlights the source, and
   * Ctrl-clicking the detector adds it.
   */
  @Test
  public void clicksSelectTogglesAndShiftSelectsARange() throws Exception {
    for (int x= 1; x <= 4; x++) click(app.pnlScene, x, 3, 0);
    click(app.pnlScene, 2, 3, 0);
    assertEquals("ftff", selected());
    click(app.pnlScene, 4, 3, SHIFT);
    assertEquals("fttt", selected());
    click(app.pnlScene, 4, 3, CTRL);
    assertEquals("fttf", selected());
    click(app.pnlScene, 1, 3, CTRL);
    assertEquals("tttf", selected());
    click(app.pnlScene, 3, 3, 0);
    click(app.pnlScene, 1, 3, SHIFT);
    assertEquals("tttf", selected());
    click(app.pnlScene, 0, 0, 0);
    assertEquals("ffff", selected());
    assertTrue(app.sc.source.highlighted);
    click(app.pnlScene, 8, 0, CTRL);
    assertTrue(app.sc.source.highlighted && app.sc.detector.highlighted);
  }

  @Test
  public void infoBoxShowsForOnePathOrTheSourceAlone() throws Exception {
    click(app.pnlScene, 4, -3, 0);
    click(app.pnlScene, 4, 3, 0);
    // A gray pixel 20 pixels in from the scene's top-right corner marks the info box. It appears
    // when exactly one path, or the source alone, is selected.
    assertEquals(Color.gray, new Color(paint(app.pnlScene).getRGB(app.pnlScene.getWidth() - 20, 20)));
    String[] info= path(1).getInfo();
    // Path (4,3) is 10 long, shown with the red-photon unit. Each of the next three lines must
    // read "label: number".
    assertTrue(info[0], info[0].endsWith(": " + app.format2.format(10) + " \u03bcm"));
    for (int i= 1; i < 4; i++) assertTrue(info[i], info[i].matches("[^0-9]*: [0-9].*"));
    click(app.pnlScene, 4, -3, CTRL);
    assertNotEquals(Color.gray, new Color(paint(app.pnlScene).getRGB(app.pnlScene.getWidth() - 20, 20)));
    click(app.pnlScene, 0, 0, 0);
    assertEquals(Color.gray, new Color(paint(app.pnlScene).getRGB(app.pnlScene.getWidth() - 20, 20)));
  }

  @Test
  public void draggingAndArrowKeysMoveAllSelectedObjects() throws Exception {
    click(app.pnlScene, 2, 2, 0);
    click(app.pnlScene, 4, 2, 0);
    click(app.pnlScene, 2, 2, CTRL);
    click(app.pnlScene, 0, 0, CTRL);
    // Dragging from (2,2) to (3,1) moves every selected object by (1,-1); the source goes from
    // (0,0) to (1,-1). The right arrow then adds one grid step of 0.2 to each, and the unselected
    // detector stays where it is.
    drag(app.pnlScene, 0, 2, 2, 2.5, 1.5, 3, 1);
    assertAt(3, 1, path(0).getX(), path(0).getY());
    assertAt(5, 1, path(1).getX(), path(1).getY());
    assertAt(1, -1, app.sc.source.getX(), app.sc.source.getY());
    key(app.pnlScene, KeyEvent.VK_RIGHT);
    assertAt(5.2, 1, path(1).getX(), path(1).getY());
    assertAt(1.2, -1, app.sc.source.getX(), app.sc.source.getY());
    assertAt(8, 0, app.sc.detector.getX(), app.sc.detector.getY());
  }

  @Test
  public void gridOffMovesByATenthOfAStepAndDoesNotSnap() throws Exception {
    // Clicking the item turns the grid off from its default on. Points then keep their unrounded
    // position, and the up arrow moves by a tenth of the 0.2 step, which is 0.02.
    onEdt(() -> item("menu.options.grid").doClick());
    assertFalse(app.sc.snaptogrid);
    click(app.pnlScene, 3.05, 2.05, 0);
    assertEquals(3.05, path(0).getX(), PIXEL);
    assertNotEquals(3.0, path(0).getX(), PIXEL/4);
    double y= path(0).getY();
    key(app.pnlScene, KeyEvent.VK_UP);
    assertEquals(y + 0.02, path(0).getY(), 1e-9);
  }

  @Test
  public void deleteRemovesTheSelectionAndCtrlDragErases() throws Exception {
    // Deleting the selected middle of three waypoints leaves two, with the one at (3,3) selected.
    // The Ctrl-drag along y = 3 then erases both.
    for (int x= 1; x <= 3; x++) click(app.pnlScene, x, 3, 0);
    click(app.pnlScene, 2, 3, 0);
    key(app.pnlScene, KeyEvent.VK_DELETE);
    assertEquals(2, app.sc.paths.size());
    assertEquals("ft", selected());
    assertAt(3, 3, path(1).getX(), path(1).getY());
    drag(app.pnlScene, CTRL, 0, 3, 1, 3, 2, 3, 3, 3);
    assertEquals(0, app.sc.paths.size());
  }

  @Test
  public void shiftDragAndShiftArrowsPanAndTheWheelZoomsAboutTheCursor() throws Exception {
    DrawingPanelScene s= app.pnlScene;
    DrawingPanelFinalArrow f= app.pnlFinalArrow;
    // A Shift-drag by (1,1) pans the view by (-1,-1): the left edge goes from -2 to -3 and the
    // centre y goes to -1, while the width stays 12.
    drag(s, SHIFT, 0, 0, 1, 1);
    assertEquals(-3, s.pixToX(0), 2*PIXEL);
    assertEquals(-1, s.cY, 2*PIXEL);
    assertEquals(12, s.sx2 - s.sx1, 1e-9);
    double x1= s.sx1;
    // A Shift-left step raises `sx1` by 0.6 on the scene. A Shift-up step lowers the final arrow's
    // `sy1` by 1.
    shiftKey(s, KeyEvent.VK_LEFT);
    assertEquals(x1 + 0.6, s.sx1, 1e-9);
    double y1= f.sy1;
    shiftKey(f, KeyEvent.VK_UP);
    assertEquals(y1 - 1, f.sy1, 1e-9);
    // This is one wheel notch with rotation -1 at pixel (50,60). It narrows the final arrow's y
    // range from 20 to 16, and the model point under that pixel must stay under it.
    MouseWheelEvent e= new MouseWheelEvent(f, MouseEvent.MOUSE_WHEEL, 0, 0, 50, 60, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1);
    double x= f.pixToX(50), y= f.pixToY(60);
    onEdt(() -> f.mouseWheelMoved(e));
    assertEquals(16, f.sy2 - f.sy1, 1e-9);
    assertAt(x, y, f.pixToX(50), f.pixToY(60));
  }

  @Test
  public void finalArrowLaysArrowsHeadToTailAndSelectsTheirPaths() throws Exception {
    DrawingPanel f= app.pnlFinalArrow;
    // Three waypoints on x = 4 give paths of lengths 8, about 8.16 and about 8.94.
    click(app.pnlScene, 4, 0, 0);
    click(app.pnlScene, 4, 0.8, 0);
    click(app.pnlScene, 4, -2, 0);
    for (int r= 0; r < 2; r++) { // arrows of length 1, then 8/length
      if (r == 1) onEdt(() -> item("menu.options.oneOverR").doClick());
      assertEquals(r == 1, app.sc.amplitudeDependsOnPathLength);
      BufferedImage img= paint(f);
      double tail= 0, tailY= 0, tol= 2*(f.pixToX(1) - f.pixToX(0));
      for (int k= 0; k < 3; k++) {
        // Each arrow has phase k·length and length 1, or 8/length with the 1/R option; the path
        // through (4,0) has length 8, so its length stays 1. Arrows are laid head to tail in list
        // order, so each arrow's centre is the running tail plus half of its own vector.
        double phi= app.sc.k*path(k).getLength(), a= r == 1 ? 8/path(k).getLength() : 1;
        assertEquals(tail + a*Math.cos(phi)/2, path(k).arrowCenterX, tol);
        assertEquals(tailY + a*Math.sin(phi)/2, path(k).arrowCenterY, tol);
        tail+= a*Math.cos(phi);
        tailY+= a*Math.sin(phi);
      }
      // The midpoint of the sum arrow, from the origin to the last tail, must be drawn dark.
      Color sum= new Color(img.getRGB((int) Math.round(f.xToPix(tail/2)), (int) Math.round(f.yToPix(tailY/2))));
      assertTrue(sum.toString(), sum.getRed() < 90 && sum.getGreen() < 90);
    }
    // Clicks on arrow centres select paths with the same plain, Shift and Ctrl rules as in the
    // scene. Delete in this panel then removes paths 0 and 2, leaving only the waypoint at (4,
    // 0.8).
    click(f, path(0).arrowCenterX, path(0).arrowCenterY, 0);
    assertEquals("tff", selected());
    click(f, path(2).arrowCenterX, path(2).arrowCenterY, SHIFT);
    assertEquals("ttt", selected());
    click(f, path(1).arrowCenterX, path(1).arrowCenterY, CTRL);
    assertEquals("tft", selected());
    key(f, KeyEvent.VK_DELETE);
    assertEquals("t", selected());
    assertAt(4, 0.8, path(0).getX(), path(0).getY());
  }

  @Test
  public void theInfoLabelShowsThePanelUnderTheMouse() throws Exception {
    // Moving over a panel sets the label to that panel's text and its tooltip to that panel's
    // hint.
    onEdt(() -> app.pnlScene.mouseMoved(at(app.pnlScene, MouseEvent.MOUSE_MOVED, 3, 3, 0)));
    assertEquals(app.panelSceneText, app.lblInfo.getText());
    assertEquals(app.panelSceneHint, app.lblInfo.getToolTipText());
    onEdt(() -> app.pnlFinalArrow.mouseMoved(at(app.pnlFinalArrow, MouseEvent.MOUSE_MOVED, 3, 3, 0)));
    assertEquals(app.panelFinalArrowText, app.lblInfo.getText());
    assertEquals(app.panelFinalArrowHint, app.lblInfo.getToolTipText());
  }

  @Test
  public void optionsMenuSetsGridAndOneOverR() throws Exception {
    onEdt(() -> item("menu.options.grid").doClick());
    onEdt(() -> item("menu.options.oneOverR").doClick());
    assertFalse(app.sc.snaptogrid);
    assertTrue(app.sc.amplitudeDependsOnPathLength);
    onEdt(() -> item("menu.options.grid").doClick());
    assertTrue(app.sc.snaptogrid);
  }

  @Test
  public void particleMenuSetsParticleWavenumberUnitAndTitleAndKeepsThePaths() throws Exception {
    click(app.pnlScene, 4, 3, 0);
    // Each row holds the menu key suffix, the particle name, the wavelength and the length unit; k
    // must equal 2π/λ, so 0.8 gives about 7.854. The loop ends on red photon, the default, after
    // visiting the other three.
    String[][] table= {{"bluephoton", "blue-photon", "0.4", "\u03bcm"}, {"electron", "electron", "0.8", "nm"},
      {"fastelectron", "fast-electron", "0.4", "nm"}, {"redphoton", "red-photon", "0.8", "\u03bcm"}};
    for (String[] row : table) {
      onEdt(() -> item("menu.particle." + row[0]).doClick());
      assertEquals(row[1], app.sc.particle);
      assertEquals(2*Math.PI/Double.parseDouble(row[2]), app.sc.k, 1e-9);
      assertEquals(row[3], app.sc.sLengthUnit);
      assertEquals(app.bundle.getString("panelSceneBorderTitle." + row[0]), borderTitle());
      assertAt(4, 3, path(0).getX(), path(0).getY());
      assertTrue(path(0).highlighted);
    }
  }

  static void choose(String key, File file) throws Exception {
    // This is invokeLater, not onEdt: the menu action opens a modal chooser, and blocking on it
    // would keep this thread from approving it.
    SwingUtilities.invokeLater(() -> item(key).doClick());
    // The test waits for up to 10 s for the chooser to show before selecting and approving the
    // file.
    for (int i= 0; i < 200 && !app.fileChooser.isShowing(); i++) Thread.sleep(50);
    onEdt(() -> {
      app.fileChooser.setSelectedFile(file);
      app.fileChooser.approveSelection();
    });
    // An empty step waits for the EDT to handle events posted so far, so the load or save is
    // finished before the asserts run.
    onEdt(() -> {});
  }

  @Test
  public void saveNewAndOpenBringBackThePathsAndTheNotes() throws Exception {
    click(app.pnlScene, 4, 3, 0);
    click(app.pnlScene, 2, -1, 0);
    onEdt(() -> app.textArea.setText("two paths"));
    File file= new File(home, "two");
    choose("menu.file.save", file);
    // Saving as "two" writes "two.sce". File, New then restores the default notes text and removes
    // all paths.
    assertTrue(new File(home, "two.sce").isFile());
    onEdt(() -> item("menu.file.new").doClick());
    assertEquals(0, app.sc.paths.size());
    assertEquals(app.bundle.getString("textArea"), app.textArea.getText());
    choose("menu.file.open", new File(home, "two.sce"));
    assertEquals(2, app.sc.paths.size());
    assertAt(2, -1, path(1).getX(), path(1).getY());
    assertEquals("ft", selected());
    assertEquals("two paths", app.textArea.getText());
    // Writes to /dev/full fail with "No space left", and that error must reach a message dialog.
    // Opening a file that does not exist must show a message naming it and keep the two paths.
    Files.createSymbolicLink(new File(home, "full.sce").toPath(), Paths.get("/dev/full")); // a disk with no room left
    choose("menu.file.save", new File(home, "full.sce"));
    assertTrue(closeMessage().contains("No space left"));
    choose("menu.file.open", new File(home, "missing.sce"));
    assertTrue(closeMessage().contains("missing.sce"));
    assertEquals(2, app.sc.paths.size());
  }

  /** Waits for the message dialog, closes it and returns its text. */
  static String closeMessage() throws Exception {
    // The text goes in a one-element array so the EDT lambda can set it.
    String[] text= {""};
    // The loop polls for up to 10 s for a showing JDialog whose first content component is a
    // JOptionPane, then closes it. It returns "" if no dialog appears.
    for (int i= 0; i < 200 && text[0].isEmpty(); i++) {
      Thread.sleep(50);
      onEdt(() -> {
        for (Window w : Window.getWindows())
          if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
            text[0]= (String) ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
            w.dispose();
          }
      });
    }
    return text[0];
  }

  @Test
  public void aFileWithoutSelectionDataLoadsWithNothingSelected() throws Exception {
    click(app.pnlScene, 4, 3, 0);
    Properties prop= app.sc.getProperties();
    // These four keys carry the selection. Without them the loaded path is unselected and
    // `firstSelected` is -1.
    for (String k : new String[] {"pathSelectedData", "source.selected", "detector.selected", "firstSelected"}) prop.remove(k);
    File file= new File(home, "unselected.sce");
    try (FileOutputStream out= new FileOutputStream(file)) { prop.store(out, null); }
    onEdt(() -> app.sc.loadFromFile(file));
    assertEquals("f", selected());
    assertEquals(-1, app.sc.firstSelected);
  }

  @Test
  public void historyFileGrowsWithEachMouseActionAndNewBeginsAnother() throws Exception {
    File first= app.historyWriter.file;
    // Each mouse action appends a Properties block, and `store` writes the time comment as a
    // "#time=" line.
    assertEquals(home, first.getParentFile());
    click(app.pnlScene, 4, 3, 0);
    String once= Files.readString(first.toPath());
    assertTrue(once, once.contains("numPaths=1") && once.contains("#time="));
    click(app.pnlScene, 4, -3, 0);
    assertTrue(Files.readString(first.toPath()).contains("numPaths=2"));
    // After File, New, further clicks leave the first file's length unchanged and write to a
    // different file that exists.
    onEdt(() -> item("menu.file.new").doClick());
    long length= first.length();
    click(app.pnlScene, 4, 3, 0);
    assertEquals(length, first.length());
    assertNotEquals(first, app.historyWriter.file);
    assertTrue(app.historyWriter.file.isFile());
  }

  @Test
  public void ellipticalMirrorGivesPathsOfNearlyOneLengthWhoseArrowsLineUp() throws Exception {
    // The example replaces the earlier waypoint with more than 100 paths, each within 0.25 of 11.4
    // long. The sum of their unit phase arrows must reach 0.7·n, so their phases nearly agree.
    click(app.pnlScene, 4, 3, 0);
    onEdt(() -> item("menu.examples.ellipticalMirror").doClick());
    int n= app.sc.paths.size();
    assertTrue(n > 100);
    double sumX= 0, sumY= 0;
    for (int k= 0; k < n; k++) {
      assertEquals(11.4, path(k).getLength(), 0.25);
      sumX+= Math.cos(app.sc.k*path(k).getLength());
      sumY+= Math.sin(app.sc.k*path(k).getLength());
    }
    assertTrue(Math.hypot(sumX, sumY) > 0.7*n);
  }
}
