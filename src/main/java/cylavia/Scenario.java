package cylavia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;

/** This class stores all objects in the model that the user can draw and
 * that make up a scenario: the source, waypoints for the paths, and the detector.
 */
public class Scenario { 
  CylaViaApp app;
  LinkedList paths= new LinkedList();  
  DSource source;
  DDetector detector;
  /**
   * For a wavelength of 0.8 length units this is 2π/0.8, about 7.85. The particle settings change
   * it, for example 2π/0.4 is about 15.7.
   */
  double k= 2.0*Math.PI/0.8; // used in calculations of phase: its units are inverse distance
  boolean snaptogrid=true; 
  boolean amplitudeDependsOnPathLength=false;
  double gridDelta= 0.2;
  String sLengthUnit= "\u03bcm";
  String sTimeUnit= "fs";
  String particle="red-photon";
  /**
   * -1 means nothing has been selected first. It is saved, restored, and used again as the reset
   * value.
   */
  int firstSelected= -1;

  /** The Scenario object stores the model, that is, the position and other data
   * of the source, the detector, and each path.
   */
  public Scenario(CylaViaApp app) {
    this.app= app;
    createInitialObjects();
  } 

  public void createInitialObjects() {
    source= new DSource(this);
    detector= new DDetector(this);
  }
  
  void addEllipticalMirror() {
    double dtheta= 0.1;
    double l= 2.892982456140351;
    double eps= 0.7017543859649122;
    double dl= 0.2;
    double dis;
    for (double theta= Math.toRadians(-120.0); theta <= Math.toRadians(120.0); theta+= dtheta) {
      // This is the polar form of a conic with a focus at the origin. Since eps is below 1 it is
      // an ellipse, so the mirror curves around the origin.
      double r= l/(1.0 - eps*Math.cos(theta));
      double r1= l/(1.0 - eps*Math.cos(theta+dtheta));
      dis= Math.sqrt(r*dtheta*(r*dtheta) + (r1-r)*(r1-r));
      // Rescale the step so the next arc between neighbouring points is about dl long. For
      // example, if the points are 0.4 apart and dl is 0.2, dtheta is halved. The loop increment
      // then uses this new value.
      dtheta= dl/dis*dtheta;
      addPath(r*Math.cos(theta), r*Math.sin(theta));
    }
  }

  /** Adds a path vertex object to the scenario.
   */
  public void addPath(double x, double y) {
    unhighlightDrawables();
    if (snaptogrid) {
      // Rounds to the nearest multiple of gridDelta. For example, x = 0.27 gives round(1.35) = 1,
      // so x becomes 0.2.
      x= gridDelta * Math.round(x/gridDelta);
      y= gridDelta * Math.round(y/gridDelta);
    }
    paths.add(new DPath(this, source, detector, x, y));
  }

  /** Removes a path vertex object from the scenario. 
   */
  public void removePath(DPath path) {
    paths.remove(path);
  }

  /** Gets the path vertex object at the position (x, y).
   */
  public DPath getPath(double x, double y) {
    // The match window is half a grid cell on each side. With gridDelta 0.2, a vertex at 0.4
    // matches any x in (0.3, 0.5). If several vertices match, the first one in list order wins.
    double tol= gridDelta/2.0;
    DPath p;
    for (Iterator it= paths.iterator(); it.hasNext();) {
      p= (DPath) it.next();
      if ( (Math.abs(p.getX()-x) < tol) && (Math.abs(p.getY()-y) < tol) ) {
        return p;
      }
    }
    return null; 
  }
  
  /** Gets the position on the path of the path vertex at coordinate (x, y).
   */
  public int getPosition(double x, double y) {
    double tol= gridDelta/2.0;
    DPath p;
    // This local k is the path index and hides the wavenumber field k inside the loop.
    for (int k = 0; k < paths.size(); k++) {
      p= (DPath)paths.get(k);
      if ( (Math.abs(p.getX()-x) < tol) && (Math.abs(p.getY()-y) < tol) ) {
        return k;
      }
    }
    return -1; 
  }


  /** Unhighlights (unselects) all the paths, the source and the detector
   */
  public void unhighlightDrawables() {
    DPath p;
    for (Iterator it= paths.iterator(); it.hasNext();) {
      p= (DPath) it.next();
      p.setHighlighted(false);
    }
    source.setHighlighted(false);
    detector.setHighlighted(false);
  }
  
  public void printInfoAboutHighlightedPath() {
    
    for (Iterator it= paths.iterator(); it.hasNext();) {
      DPath path= (DPath) it.next();
    }

  }

  public void loadFromFile(File inFile) {
    Properties prop= new Properties();
    try {
      FileInputStream inStream= new FileInputStream(inFile);
      try {
        prop.load(inStream);
      } catch (IOException e) {JOptionPane.showMessageDialog(app, "error\n\n"+e.toString()); prop= null;}
      try {
        inStream.close();
      } catch (IOException e) {System.out.println("error\n\n"+e.toString());}
    } catch (FileNotFoundException e) {JOptionPane.showMessageDialog(app, "error\n\n"+e.toString()); return;}
    if (prop == null) return; // nothing was read: keep the current scenario
    reconstructProgramState(prop);
    // The history writer is replaced only after the new state has been built. When nothing was
    // read, the current history goes on.
    app.historyWriter.stop();  // close the current file and begin a new run history file
    app.historyWriter= new HistoryWriter(this);
  }
  
  public void saveToFile(File outFile) {
    Properties prop= getProperties();
    String fileName= outFile.getPath();
    // For example "scene" becomes "scene.sce". A name that already ends in ".sce" is left as it
    // is.
    if (!(fileName.endsWith(".sce"))) {
      fileName= fileName.concat(".sce"); 
      outFile= new File(fileName);
    }
    try {
      FileOutputStream outStream= new FileOutputStream(outFile);
      try {
        prop.store(outStream, "This is a scenario file for the program Many Paths.");
      } catch (IOException e) {JOptionPane.showMessageDialog(app, "error\n\n"+e.toString());}
      try {
        outStream.close();
      } catch (IOException e) {JOptionPane.showMessageDialog(app, "error\n\n"+e.toString());}
    } catch (FileNotFoundException e) {JOptionPane.showMessageDialog(app, "error\n\n"+e.toString());}
  }

  public Properties getProperties() {
    Properties prop= new Properties();
    prop.setProperty("numPaths", app.format0en.format(paths.size()));
    prop.setProperty("source.x", app.format9en.format(source.getX()));
    prop.setProperty("source.y", app.format9en.format(source.getY()));
    prop.setProperty("detector.x", app.format9en.format(detector.getX()));
    prop.setProperty("detector.y", app.format9en.format(detector.getY()));
    // Waypoints are stored as one space-separated string of x y pairs, such as "0.2 0.4 1.0 -0.6
    // ". reconstructProgramState reads it back two tokens at a time.
    String smd= "";
    for (int k = 0; k < paths.size(); k++) {
      DPath path= (DPath) paths.get(k);
      smd= smd.concat(app.format9en.format(path.getX())).concat(" ");
      smd= smd.concat(app.format9en.format(path.getY())).concat(" ");
    }
    prop.setProperty("pathWaypointsData", smd);
    // One "t" or "f" per waypoint, in the same order as pathWaypointsData.
    String ssd= "";
    for (int k = 0; k < paths.size(); k++) {
      DPath path= (DPath) paths.get(k);
      if ( path.highlighted ) {
        ssd= ssd.concat("t").concat(" ");
      } else {
        ssd= ssd.concat("f").concat(" ");
      }
    }
    prop.setProperty("pathSelectedData", ssd);
    if ( source.highlighted ) {
      prop.setProperty("source.selected", "t");
    } else {
      prop.setProperty("source.selected", "f");
    }
    if ( detector.highlighted ) {
      prop.setProperty("detector.selected", "t");
    } else {
      prop.setProperty("detector.selected", "f");
    }
    prop.setProperty("firstSelected", app.format0en.format(firstSelected));
    prop.setProperty("pnlScene.xMin", app.format9en.format(app.pnlScene.sx1));
    prop.setProperty("pnlScene.xMax", app.format9en.format(app.pnlScene.sx2));
    prop.setProperty("pnlScene.cY", app.format9en.format(app.pnlScene.cY));
    prop.setProperty("pnlFinalArrow.yMin", app.format9en.format(app.pnlFinalArrow.sy1));
    prop.setProperty("pnlFinalArrow.yMax", app.format9en.format(app.pnlFinalArrow.sy2));
    prop.setProperty("pnlFinalArrow.cX", app.format9en.format(app.pnlFinalArrow.cX));
    prop.setProperty("particle", particle);
    // The saved grid and 1/R flags come from the menu check boxes, not from the fields.
    String isGrid= app.menuItemWaypointsGrid.isSelected()? "true" : "false";
    prop.setProperty("grid", isGrid);
    String sAmplitudeDependsOnPathLength= app.menuItemOneOverRDependence.isSelected()? "true" : "false";
    prop.setProperty("amplitudeDependsOnPathLength", sAmplitudeDependsOnPathLength);
    prop.setProperty("notes", app.textArea.getText());
    return prop;
  }
  
  /** Helper method: parse the string s as a double, taking into account its locale.
   */
  public double parseDouble(String s) {
    // The app's enLocale is used for parsing, so a file written with the same format reads back
    // regardless of the default locale. If parsing fails, 0.0 is returned after the message.
    NumberFormat df= NumberFormat.getNumberInstance(app.enLocale);
    double x= 0.0;
    try {
      x= df.parse(s).doubleValue();
    } catch (ParseException e) {
      System.err.println("Bad input: "+s);
    }
    return x;
  }
  /** Helper method: parse the string s as an int, taking into account its locale.
   */
  public int parseInt(String s) {
    NumberFormat df= NumberFormat.getNumberInstance(app.enLocale);
    int x= 0;
    try {
      // intValue drops any fraction, so "3.7" gives 3. Unparsable input gives 0.
      x= df.parse(s).intValue();
    } catch (ParseException e) {
      System.err.println("Bad input: "+s);
    }
    return x;
  }

  /** Set the program's variables, objects, and state to the properties specified in prop.
   */
  public void reconstructProgramState(Properties prop) {
    paths.removeAll(paths); // clear the current paths
    
    double xMin= parseDouble(prop.getProperty("pnlScene.xMin")); // panel limits
    double xMax= parseDouble(prop.getProperty("pnlScene.xMax"));
    double cY= parseDouble(prop.getProperty("pnlScene.cY"));
    app.pnlScene.setPreferredMinMaxX(xMin, xMax);
    app.pnlScene.cY= cY;
    double yMin= parseDouble(prop.getProperty("pnlFinalArrow.yMin"));
    double yMax= parseDouble(prop.getProperty("pnlFinalArrow.yMax"));
    double cX= parseDouble(prop.getProperty("pnlFinalArrow.cX"));
    app.pnlFinalArrow.setPreferredMinMaxY(yMin, yMax);
    app.pnlFinalArrow.cX= cX;
    
    String isGrid= prop.getProperty("grid"); // check the status of the grid menu check box
    if (isGrid.equals("true")) {
      app.menuItemWaypointsGrid.setSelected(true);
      snaptogrid=true;
    } else {
      app.menuItemWaypointsGrid.setSelected(false);
      snaptogrid=false;
    }
    String sAmplitudeDependsOnPathLength= prop.getProperty("amplitudeDependsOnPathLength"); // check the status of 1/R menu check box
    if (sAmplitudeDependsOnPathLength.equals("true")) {
      app.menuItemOneOverRDependence.setSelected(true);
      amplitudeDependsOnPathLength=true;
    } else {
      app.menuItemOneOverRDependence.setSelected(false);
      amplitudeDependsOnPathLength=false;
    }

    double x= parseDouble(prop.getProperty("source.x")); // get source position
    double y= parseDouble(prop.getProperty("source.y"));
    // Source and detector must be replaced before the waypoints are added, because each new DPath
    // is given the current source and detector.
    source= new DSource(this);
    source.setPosition(x,y);
    x= parseDouble(prop.getProperty("detector.x")); // get detector position
    y= parseDouble(prop.getProperty("detector.y"));
    detector= new DDetector(this);
    detector.setPosition(x,y);

    StringTokenizer stP;
    String s;
    String pathData= prop.getProperty("pathWaypointsData");
    stP= new StringTokenizer(pathData);
    while (stP.hasMoreTokens()) {
      s= stP.nextToken();
      x= parseDouble(s);
      s= stP.nextToken();
      y= parseDouble(s);
      // Grid snapping was already set from "grid" above, so stored waypoints are snapped again
      // only if the file had the grid on. Every addPath clears all highlights, so selections can
      // only be restored after this loop.
      addPath(x,y);
    }

    // run through the selections data; missing entries leave everything unselected
    try {
      String selectedData= prop.getProperty("pathSelectedData");
      // A missing "pathSelectedData", "source.selected" or "detector.selected" key gives null here
      // or at equals. The resulting NullPointerException drops to the catch below, which unselects
      // everything.
      stP= new StringTokenizer(selectedData);
      int j=0;
      while (stP.hasMoreTokens()) {
        s= stP.nextToken();
        // Token j belongs to the j-th waypoint, because getProperties writes both lists in the
        // same path order.
        DPath path= (DPath) paths.get(j);
        if ( s.equals("t") ) {
          path.setHighlighted(true);
        } else {
          path.setHighlighted(false);
        }
        j++;
      }
      String sel= prop.getProperty("source.selected");
      if ( sel.equals("t") ) {
	source.setHighlighted(true);
      } else {
	source.setHighlighted(false);
      }
      sel= prop.getProperty("detector.selected");
      if ( sel.equals("t") ) {
	detector.setHighlighted(true);
      } else {
	detector.setHighlighted(false);
      }
      firstSelected= parseInt(prop.getProperty("firstSelected"));
    } catch(NullPointerException e) {
      // unselect all  
      firstSelected= -1;
      unhighlightDrawables();
    }

    // set the particle
    particle= prop.getProperty("particle");
    if (particle.equals("blue-photon")) {
      app.menuItemBluePhoton.setSelected(true);
      k= (Math.PI*2.)/0.4;
      sLengthUnit= "\u03bcm";
      app.pnlScene.setBorder(BorderFactory.createTitledBorder(app.bundle.getString("panelSceneBorderTitle.bluephoton")));
    } else if (particle.equals("electron")) {
      app.menuItemElectron.setSelected(true);
      k= (Math.PI*2.)/0.8;
      sLengthUnit= "nm";
      app.pnlScene.setBorder(BorderFactory.createTitledBorder(app.bundle.getString("panelSceneBorderTitle.electron")));
    } else if (particle.equals("fast-electron")) {
      app.menuItemFasterElectron.setSelected(true);
      k= (Math.PI*2.)/0.4;
      sLengthUnit= "nm";
      app.pnlScene.setBorder(BorderFactory.createTitledBorder(app.bundle.getString("panelSceneBorderTitle.fastelectron")));
    } else {
      app.menuItemRedPhoton.setSelected(true);
      k= (Math.PI*2.)/0.8;
      sLengthUnit= "\u03bcm";
      app.pnlScene.setBorder(BorderFactory.createTitledBorder(app.bundle.getString("panelSceneBorderTitle.redphoton")));
    }
    
    app.textArea.setText(prop.getProperty("notes"));
    app.repaint();
    app.pnlScene.repaint();
    app.pnlFinalArrow.repaint();
  }

  /** Clears the scenario: paths are removed, grid snapping, 1/R dependency and particle menus are reset and everything is repainted.
   */
  public void clearEverything() {
    paths.removeAll(paths); // clear the paths
    firstSelected= -1;
    
    // This matches the field's starting value, the red-photon wavenumber.
    k= Math.PI*2.0/0.8; // reset the wavenumber
    
    snaptogrid=true; //reset the grid
    app.menuItemWaypointsGrid.setSelected(true);
    
    amplitudeDependsOnPathLength=false; //reset the 1/R checkbox
    app.menuItemOneOverRDependence.setSelected(false);
    
    sLengthUnit= "\u03bcm";
    particle="red-photon"; //reset the particle settings
    app.menuItemRedPhoton.setSelected(true);
    
    app.pnlScene.setBorder(BorderFactory.createTitledBorder(app.bundle.getString("panelSceneBorderTitle.redphoton")));
    
    app.pnlScene.setPreferredMinMaxX(-2.0,10.0); //reset the panels
    app.pnlFinalArrow.setPreferredMinMaxY(-10.0,10.0);
    
    app.textArea.setText(app.bundle.getString("textArea")); //reset the text area
    
    // The paths were cleared above, so no path is left referring to the old source and detector.
    createInitialObjects(); // create a source and detector
    
    app.repaint();
    app.historyWriter.stop();  // close the current file and begin a new run history file
    app.historyWriter= new HistoryWriter(this);
    
    app.lblInfo.setText(" ");
    app.pnlScene.repaint();
    app.pnlFinalArrow.repaint();
  }
 
} // end class Scenario
