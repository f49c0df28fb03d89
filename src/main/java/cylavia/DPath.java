/*
 * Models one path that runs from the source to a movable midpoint and on to the detector. Each
 * draw reads the current source and detector positions, so moving them changes the drawn lines and
 * the length at once. getLength sums the two straight-line distances, and the trip time and
 * rotation count are derived from it. When this is the only highlighted path, draw also adds a
 * top-right panel with its figures and a phasor arrow turned by the angle k × length.
 */
package cylavia;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

public class DPath extends Drawable {

	DSource source;
	DDetector detector;
	double x, y;

	final Color HIGHLIGHTED_COLOR = Color.red;
	final Color USUAL_COLOR = Color.gray;

	double arrowCenterX, arrowCenterY;

	/**
	 * A new path starts highlighted, so it is red until setHighlighted(false) is called.
	 */
	Color color = HIGHLIGHTED_COLOR;
	boolean highlighted = true;

	public DPath(Scenario sc, DSource source, DDetector detector, double x, double y) {
		super(sc);

		this.source = source;
		this.detector = detector;
		this.x = x;
		this.y = y;
	}

	@Override
	public void draw(Graphics2D g2) {

		g2.setColor(color);

		g2.draw(new Line2D.Double(pnlScene.xToPix(source.getX()), pnlScene.yToPix(source.getY()), pnlScene.xToPix(x), pnlScene.yToPix(y)));	
		g2.draw(new Line2D.Double(pnlScene.xToPix(x), pnlScene.yToPix(y), pnlScene.xToPix(detector.getX()), pnlScene.yToPix(detector.getY())));

		// A 5-pixel circle marks the midpoint handle.
		g2.draw(new Ellipse2D.Double(pnlScene.xToPix(x)-2.5, pnlScene.yToPix(y)-2.5, 5., 5.));

		LinkedList hPaths = new LinkedList(); 

		for(int i = 0; i < sc.paths.size(); i++) {
			DPath path = (DPath) sc.paths.get(i);
			
			if(path.highlighted)
				hPaths.add(path);				
		}

		//If it is the only highlighted path:
		if(highlighted && hPaths.size() == 1) {

			// The panel appears only when this path is the single highlighted one; r is the phasor
			// circle's radius in pixels.
			double r = 25.;	

			double x1p, y1p;

			y1p = 0.;
			// Before rotation, the arrow tip is at 0.8r = 20 px along the x axis, and the two
			// barbs are 3 px back from it at ±2 px.
			x1p = 0.8*r; 

			double x2p, y2p; //arrow shape
			double x3p, y3p; 

			y2p = 2.; 
			x2p = 0.8*r - 3.;

			y3p = -y2p;
			x3p = x2p;

			// The phase angle is k times the path length in radians; each arrow point is turned by
			// the standard 2D rotation through this angle.
			double cosphi = Math.cos(sc.k * getLength());
			double sinphi = Math.sin(sc.k * getLength());

			double x1, y1; //arrow shape
			double x2, y2; 
			double x3, y3; 
			

			x1 = x1p*cosphi - y1p*sinphi;
			y1 = x1p*sinphi + y1p*cosphi;

			x2 = x2p*cosphi - y2p*sinphi;
			y2 = x2p*sinphi + y2p*cosphi;

			x3 = x3p*cosphi - y3p*sinphi;
			y3 = x3p*sinphi + y3p*cosphi;

			FontMetrics fm = g2.getFontMetrics();

			String info[] = getInfo();

			int n = info.length;

			float[] sW = new float[n];
			for(int i = 0; i < n; i++)
				sW[i] = fm.stringWidth(info[i]);

			float sWMax = 0f;
			for(int i = 0; i < n; i++)
				if(sW[i] > sWMax)
					sWMax = sW[i];

			float sH = fm.getHeight();

			// Width adds the circle (2r), padding, the text and margins; with r = 25 and a widest
			// line of 100 px, this gives 50+20+100+20+20 = 210.
			double wp = 2*r + 20. + sWMax + 20. + 20.; // 2*r: arrow
			// The body is tall enough for the larger of the circle with padding and the text rows.
			double hp = Math.max(2*r + 20. + sH, (n+1)*sH);
			double offset = 15.; //distance to right and top margin

			//Center of circle:
			double xPix = pnlScene.getWidth() - offset - r - 20.;
			// The circle's right edge sits 20 px inside the panel's right edge, and the circle is
			// centred vertically in the body below the header.
			double yPix = offset + sH + (hp - sH)/2.;

			g2.setColor(Color.gray); //header:
			g2.fill(new Rectangle2D.Double(pnlScene.getWidth() - wp - offset, offset, wp, sH));
			g2.setColor(Color.gray);
			g2.draw(new Rectangle2D.Double(pnlScene.getWidth() - wp - offset, offset, wp, sH));

			g2.setColor(Color.white);
			g2.drawString(getInfoTitle(), (float) (pnlScene.getWidth() - wp - offset + 10.), (float) (offset + sH - 3.));

			g2.setColor(new Color(255, 232, 158, 140)); 
			g2.fill(new Rectangle2D.Double(pnlScene.getWidth() - wp - offset, offset + sH, wp, hp - sH));
			g2.setColor(Color.gray);
			g2.draw(new Rectangle2D.Double(pnlScene.getWidth() - wp - offset, offset + sH, wp, hp - sH));

			g2.setColor(new Color(255, 255, 200, 140));
			g2.fill(new Ellipse2D.Double(xPix - r, yPix - r, 2*r, 2*r));

			g2.setColor(Color.black);
			for(int i = 0; i < n; i++)
				g2.drawString(info[i], (float) (pnlScene.getWidth() - wp - offset + 10.), (float) (offset + sH - 3. + (i+1)*sH));

			g2.draw(new Ellipse2D.Double(xPix - r, yPix - r, 2*r, 2*r));
			// The rotated y values are subtracted because screen y grows downward, so a positive
			// angle turns the arrow counter-clockwise on screen.
			g2.draw(new Line2D.Double(xPix, yPix, xPix + x1, yPix - y1));
			g2.draw(new Line2D.Double(xPix + x1, yPix - y1, xPix + x2, yPix - y2));
			g2.draw(new Line2D.Double(xPix + x1, yPix - y1, xPix + x3, yPix - y3));
		}	
		
	}

	public double getX() { return x; }
	public double getY() { return y; }	

	@Override
	public String getInfoTitle() {
		return sc.app.bundle.getString("path.label");
	}

	@Override
	public String[] getInfo() {
		String s[] = new String[6];

		s[0] = sc.app.bundle.getString("path.length").concat(sc.app.format2.format(getLength())).concat(" ").concat(sc.sLengthUnit);
		s[1] = sc.app.bundle.getString("path.time").concat(sc.app.format2.format(getTripTime())).concat(" ").concat(sc.sTimeUnit);
		s[2] = sc.app.bundle.getString("path.rotations").concat(sc.app.format2.format(getRotations()));


		// When amplitudeDependsOnPathLength is set, the shown arrow length is 8 divided by the
		// path length, so a path of length 16 shows 0.5.
		if(sc.amplitudeDependsOnPathLength)
			s[3] = sc.app.bundle.getString("path.arrowLength").concat(sc.app.format2.format(8./getLength()));
		else
			s[3] = sc.app.bundle.getString("path.arrowLength").concat("1");

		s[4] = sc.app.bundle.getString("path.position");
		s[5] = "x = ".concat(sc.app.format2.format(x)).concat(" ").concat(sc.sLengthUnit).concat(",  y = ").concat(sc.app.format2.format(y)).concat(" ").concat(sc.sLengthUnit);

		return s;
	}

	public double getLength() {
		double xs = source.getX();
		double ys = source.getY();

		double xd = detector.getX();
		double yd = detector.getY();

		// The two Euclidean distances, source to midpoint and midpoint to detector, are added
		// together.
		return Math.sqrt((xs - x)*(xs - x) + (ys - y)*(ys - y)) + Math.sqrt((xd - x)*(xd - x) + (yd - y)*(yd - y)); 
	}

	public double getTripTime() {

		// Both photon kinds divide by the same speed; "electron" uses 0.453, and any other
		// particle name uses 0.907.
		if(sc.particle.equals("red-photon"))
			return getLength()/0.299792458;
		else if(sc.particle.equals("blue-photon"))
			return getLength()/0.299792458;
		else if(sc.particle.equals("electron")) {
			double vPhase = 0.453;
			return getLength()/vPhase;
		}
		else {
			double vPhase = 0.907;
			return getLength()/vPhase;
		}
	}

	public double getRotations() {
		// The rotation count is the phase divided by 2π; for example, k = 2π and length 3 give 3
		// rotations.
		return sc.k*getLength()/(2.*Math.PI);
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		if(highlighted)
			color = HIGHLIGHTED_COLOR;
		else	
			color = USUAL_COLOR;
	}

	/**
	 * Snapping works as in the endpoint setters: each coordinate rounds to the nearest multiple of
	 * gridDelta.
	 */
	public void setMidpointPosition(double x, double y) {

		if(sc.snaptogrid) {
			x = sc.gridDelta * Math.round(x/sc.gridDelta);
			y = sc.gridDelta * Math.round(y/sc.gridDelta);
		}

		this.x = x;
		this.y = y;
	}

}
