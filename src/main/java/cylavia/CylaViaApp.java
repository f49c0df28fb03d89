/*
 * Builds the main window, with the scene panel in the centre, the final-arrow panel above a
 * word-wrapping notes area on the right, and the info label along the bottom, plus File, Options,
 * Particle and Examples menus. Every menu action works on the one Scenario `sc`: the File items
 * clear, load or save it, the Options check boxes write its `snaptogrid` and
 * `amplitudeDependsOnPathLength` flags and repaint, and the Particle radio items rebuild its state
 * through `setParticle`. The panels get this frame and the HistoryWriter gets `sc` while the
 * fields are initialised, and the constructor finishes by clearing `sc` once everything exists.
 */
package cylavia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** The window of Many Paths: the scene, the final arrow, the notes, the info label
 * and the menus. It starts in the state that File, New leaves.
 */
public class CylaViaApp extends JFrame {
  /**
   * Instance initialisers run in textual order, so the bundle must be declared before every field
   * below that reads a text from it. A missing key throws MissingResourceException while the
   * window is being built.
   */
  ResourceBundle bundle= ResourceBundle.getBundle("cylavia.texts");
  Locale enLocale= Locale.ENGLISH;
  DecimalFormat format2= new DecimalFormat("0.00"); // for display
  /**
   * Both file formats use English symbols, so numbers written to files always use a '.' separator,
   * whatever the default locale. `format2` has no symbols argument, so it follows the default
   * locale for display.
   */
  DecimalFormat format0en= new DecimalFormat("0", DecimalFormatSymbols.getInstance(enLocale)); // for scenario files
  DecimalFormat format9en= new DecimalFormat("0.000000000", DecimalFormatSymbols.getInstance(enLocale));
  String panelSceneText= bundle.getString("panelSceneText");
  String panelSceneHint= bundle.getString("panelSceneHint");
  String panelFinalArrowText= bundle.getString("panelFinalArrowText");
  String panelFinalArrowHint= bundle.getString("panelFinalArrowHint");

  DrawingPanelScene pnlScene= new DrawingPanelScene(this);
  DrawingPanelFinalArrow pnlFinalArrow= new DrawingPanelFinalArrow(this);
  JTextArea textArea= new JTextArea();
  JLabel lblInfo= new JLabel(" ");
  JCheckBoxMenuItem menuItemWaypointsGrid= new JCheckBoxMenuItem(bundle.getString("menu.options.grid"));
  JCheckBoxMenuItem menuItemOneOverRDependence= new JCheckBoxMenuItem(bundle.getString("menu.options.oneOverR"));
  JRadioButtonMenuItem menuItemRedPhoton= new JRadioButtonMenuItem(bundle.getString("menu.particle.redphoton"));
  JRadioButtonMenuItem menuItemBluePhoton= new JRadioButtonMenuItem(bundle.getString("menu.particle.bluephoton"));
  JRadioButtonMenuItem menuItemElectron= new JRadioButtonMenuItem(bundle.getString("menu.particle.electron"));
  JRadioButtonMenuItem menuItemFasterElectron= new JRadioButtonMenuItem(bundle.getString("menu.particle.fastelectron"));
  JFileChooser fileChooser= new JFileChooser();
  Scenario sc= new Scenario(this);
  /**
   * This must come after `sc`, because the initialiser reads that field; declared earlier, it
   * would receive null.
   */
  HistoryWriter historyWriter= new HistoryWriter(sc);

  public CylaViaApp() {
    setTitle(bundle.getString("title"));
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // JFrame tells window listeners about the close before it applies EXIT_ON_CLOSE, so the
    // history file is closed before the JVM ends.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        historyWriter.stop();
      }
    });

    JMenuBar menuBar= new JMenuBar();
    JMenu menu= addMenu(menuBar, "menu.file");
    addItem(menu, new JMenuItem(bundle.getString("menu.file.new")), e -> sc.clearEverything());
    addItem(menu, new JMenuItem(bundle.getString("menu.file.open")), e -> {
      // Only an approved choice loads; cancelling leaves the scenario untouched. Saving below
      // follows the same rule.
      if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) sc.loadFromFile(fileChooser.getSelectedFile());
    });
    addItem(menu, new JMenuItem(bundle.getString("menu.file.save")), e -> {
      if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) sc.saveToFile(fileChooser.getSelectedFile());
    });
    menu= addMenu(menuBar, "menu.options");
    addItem(menu, menuItemWaypointsGrid, e -> {
      sc.snaptogrid= menuItemWaypointsGrid.isSelected();
      pnlScene.repaint();
    });
    // This repaints the whole frame, both panels included, while the grid toggle above repaints
    // only the scene.
    addItem(menu, menuItemOneOverRDependence, e -> {
      sc.amplitudeDependsOnPathLength= menuItemOneOverRDependence.isSelected();
      repaint();
    });
    menu= addMenu(menuBar, "menu.particle");
    // The group makes the four particle items exclude one another. `addItem` returns the item, so
    // it can be added to the group in the same expression.
    ButtonGroup particles= new ButtonGroup();
    particles.add(addItem(menu, menuItemRedPhoton, e -> setParticle("red-photon")));
    particles.add(addItem(menu, menuItemBluePhoton, e -> setParticle("blue-photon")));
    particles.add(addItem(menu, menuItemElectron, e -> setParticle("electron")));
    particles.add(addItem(menu, menuItemFasterElectron, e -> setParticle("fast-electron")));
    menu= addMenu(menuBar, "menu.examples");
    addItem(menu, new JMenuItem(bundle.getString("menu.examples.ellipticalMirror")), e -> {
      // Clearing first means the example replaces the current paths instead of adding to them.
      sc.clearEverything();
      sc.addEllipticalMirror();
      repaint();
    });
    setJMenuBar(menuBar);

    pnlFinalArrow.setBorder(BorderFactory.createTitledBorder(bundle.getString("panelFinalArrowBorderTitle")));
    // BorderLayout gives an EAST component its preferred width, so the right column is 320 pixels
    // wide, with the 200-pixel-high notes beneath the arrow. The scene takes all the remaining
    // room.
    pnlFinalArrow.setPreferredSize(new Dimension(320, 320));
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    JScrollPane notes= new JScrollPane(textArea);
    notes.setPreferredSize(new Dimension(320, 200));
    JPanel right= new JPanel(new BorderLayout());
    right.add(pnlFinalArrow, BorderLayout.CENTER);
    right.add(notes, BorderLayout.SOUTH);
    getContentPane().add(pnlScene, BorderLayout.CENTER);
    getContentPane().add(right, BorderLayout.EAST);
    getContentPane().add(lblInfo, BorderLayout.SOUTH);
    setSize(1000, 640);

    // This runs last, after every panel and menu item exists, so clearing can reach all of them.
    sc.clearEverything();
  }

  JMenu addMenu(JMenuBar menuBar, String key) {
    JMenu menu= new JMenu(bundle.getString(key));
    menuBar.add(menu);
    return menu;
  }

  /**
   * The result is typed as AbstractButton so that both plain and radio items can be returned for
   * chaining.
   */
  AbstractButton addItem(JMenu menu, AbstractButton item, ActionListener listener) {
    item.addActionListener(listener);
    menu.add(item);
    return item;
  }

  /** Sets the particle the way a loaded scenario file does, keeping all else. */
  void setParticle(String particle) {
    // This takes a full Properties snapshot of the current state, changes only the "particle" key
    // and rebuilds everything from it. Paths and their selection survive the switch because they
    // travel through the same round trip.
    Properties prop= sc.getProperties();
    prop.setProperty("particle", particle);
    sc.reconstructProgramState(prop);
  }

  public static void main(String[] args) {
    // The window is created and shown on the event dispatch thread, as Swing requires.
    SwingUtilities.invokeLater(() -> new CylaViaApp().setVisible(true));
  }
}
