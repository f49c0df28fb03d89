package cylavia;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

/** The base of the program's panels: it holds the panel's view ranges, converts
 * between model coordinates (y up) and pixels with the same scale in x and y,
 * listens to its own mouse, key and focus events and paints through drawContents.
 */
public abstract class DrawingPanel extends JPanel implements MouseListener, MouseMotionListener, KeyListener, FocusListener {
  CylaViaApp app;
  double sx1, sx2, sy1, sy2, cX, cY; // the view ranges and their centre
  int iCurDown, jCurDown; // where the mouse went down
  double x1Old, x2Old, y1Old, y2Old; // the view ranges when the mouse went down
  boolean xRangeKept= true; // true: the x range is kept and y follows, false: the other way round

  public DrawingPanel(CylaViaApp app) {
    this.app= app;
    setBackground(Color.white);
    setFocusable(true);
    addMouseListener(this);
    addMouseMotionListener(this);
    addKeyListener(this);
    addFocusListener(this);
  }

  public abstract void drawContents(Graphics2D g2);

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    Graphics2D g2= (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    fitView();
    drawContents(g2);
  }

  /** The scene keeps its x range, the y range follows from cY and the panel's shape. */
  public void setPreferredMinMaxX(double min, double max) {
    sx1= min;
    sx2= max;
    cX= (min + max)/2.0;
    xRangeKept= true;
  }

  /** The final-arrow panel keeps its y range, the x range follows from cX and the panel's shape. */
  public void setPreferredMinMaxY(double min, double max) {
    sy1= min;
    sy2= max;
    cY= (min + max)/2.0;
    xRangeKept= false;
  }

  /** Makes the range that follows as long per pixel as the kept one, about its centre. */
  void fitView() {
    double w= getWidth(), h= getHeight();
    // A panel that is not yet laid out has size 0. Skipping avoids dividing by zero and leaves the
    // ranges as set.
    if (w <= 0 || h <= 0) return;
    if (xRangeKept) {
      // Example: x from -2 to 10 (12 units) in a 600×300 panel gives half = 12·300/600/2 = 3, so y
      // runs from cY−3 to cY+3.
      double half= (sx2 - sx1)*h/w/2.0;
      sy1= cY - half;
      sy2= cY + half;
    } else {
      // Example: y from -10 to 10 (20 units) in a 320×400 panel gives half = 20·320/400/2 = 8
      // about cX.
      double half= (sy2 - sy1)*w/h/2.0;
      sx1= cX - half;
      sx2= cX + half;
    }
  }

  public double xToPix(double x) {
    // Each conversion refits first, so it follows the current panel size even between paints.
    fitView();
    return (x - sx1)/(sx2 - sx1)*getWidth();
  }

  public double yToPix(double y) {
    fitView();
    // Model y grows upward and pixel rows grow downward, so rows are measured from sy2.
    return (sy2 - y)/(sy2 - sy1)*getHeight();
  }

  public double pixToX(int i) {
    fitView();
    // Pixel 0 maps to sx1 and pixel getWidth() maps to sx2.
    return sx1 + i*(sx2 - sx1)/getWidth();
  }

  public double pixToY(int j) {
    fitView();
    return sy2 - j*(sy2 - sy1)/getHeight();
  }
}
