/*
 * Draws the source as a 10-pixel circle with a localized label on a translucent rounded box. When
 * the source is highlighted and neither a path nor the detector is highlighted, it also draws a
 * top-right info panel showing its position. Paths read the source position through getX/getY each
 * time they are drawn or measured, so setPosition moves every path's first segment.
 */
package cylavia;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.LinkedList;

public class DSource extends Drawable {

	/**
	 * The source starts at the scene origin.
	 */
	double x = 0., y = 0.;
	
	final Color HIGHLIGHTED_COLOR = Color.red;
	final Color USUAL_COLOR = Color.black;
	
	Color color = USUAL_COLOR;
	boolean highlighted = false;
		
	public DSource(Scenario sc) {
		super(sc);
	}

	@Override
	public void draw(Graphics2D g2) {

		//Drawing of the source:
		g2.setColor(color);
		// The 10-pixel circle is centred on the pixel position.
		g2.draw(new Ellipse2D.Double(pnlScene.xToPix(x)-5., pnlScene.yToPix(y)-5., 10., 10.));

		String s = sc.app.bundle.getString("source.label");
		FontMetrics fm = g2.getFontMetrics();
		float ssW = fm.stringWidth(s);
		float ssH = fm.getHeight();
	
		g2.setColor(new Color(250, 250, 250, 200));
		// The label box is placed 8 px below the centre and centred horizontally on the label
		// width.
		g2.fill(new RoundRectangle2D.Double(((float) pnlScene.xToPix(x)) - ssW/2f, (float) (pnlScene.yToPix(y) + 5. + 3.), ssW + 3f, ssH + 3f, 8., 8.));

		g2.setColor(color);
		g2.drawString(s, ((float) pnlScene.xToPix(x)) - ssW/2f, (float) (pnlScene.yToPix(y) + ssH + 5.));

		//If the source is selected:
		LinkedList hPaths = new LinkedList();

		// Only the count of highlighted paths matters; one or more makes a path take over the
		// panel area.
		for(int i = 0; i < sc.paths.size(); i++) {
			DPath path = (DPath) sc.paths.get(i);
			
			if(path.highlighted)
				hPaths.add(path);
		}

		// A highlighted detector also suppresses this panel, so the source and detector panels
		// never overlap.
		if(!highlighted || hPaths.size() > 0 || sc.detector.highlighted) return;

		String[] info = getInfo();

		int n = info.length;

		float[] sW = new float[n];
		for(int i = 0; i < n; i++)
			sW[i] = fm.stringWidth(info[i]);

		float sWMax = 0f;
		for(int i = 0; i < n; i++)
			if(sW[i] > sWMax)
				sWMax = sW[i];
		
		float sH = fm.getHeight();
		// The panel is 20 px wider than the longest line and has one more row than there are
		// lines, so the header gets its own row.
		double wp = sWMax + 20f;
		double hp = (n+1) * sH;
		double offset = 15.;
		
		g2.setColor(Color.gray);
		// The rectangle's left edge is the panel width wp plus the 15 px margin in from the right
		// edge of the scene.
		g2.fill(new Rectangle2D.Double(pnlScene.getWidth() - wp - offset, offset, wp, sH));

		g2.setColor(Color.gray);
		g2.draw(new Rectangle2D.Double(pnlScene.getWidth() - wp - offset, offset, wp, sH));
		g2.setColor(Color.white);
		g2.drawString(getInfoTitle(), (float) (pnlScene.getWidth() - wp - offset + 10.), (float) (offset + sH - 3.));

		g2.setColor(new Color(255, 232, 158, 200));
		g2.fill(new Rectangle2D.Double(pnlScene.getWidth() - wp - offset, offset + sH, wp, hp - sH));
		g2.setColor(Color.gray);
		g2.draw(new Rectangle2D.Double(pnlScene.getWidth() - wp - offset, offset + sH, wp, hp - sH));

		g2.setColor(Color.black);
		// Each line is one text row below the previous one, starting in the first body row.
		for(int i = 0; i < n; i++)
			g2.drawString(info[i], (float) (pnlScene.getWidth() - wp - offset + 10.), (float) (offset + sH - 3. +(i+1)*sH));
	}

	/**
	 * With snapping on, a point (0.26, −0.74) and gridDelta 0.25 become (0.25, −0.75).
	 */
	public void setPosition(double x, double y) {
		if(sc.snaptogrid) {
			x = sc.gridDelta* Math.round(x/sc.gridDelta);
			y = sc.gridDelta* Math.round(y/sc.gridDelta);
		}

		this.x = x;
		this.y = y;
	}

	public double getX() { return x; }		
	public double getY() { return y; }

	@Override
	public String getInfoTitle() {
		return sc.app.bundle.getString("source.label");
	}
	
	@Override
	public String[] getInfo() {
		String[] s = new String[2];

		s[0] = sc.app.bundle.getString("source.position");
		s[1] = "x = ".concat(sc.app.format2.format(x)).concat(" ").concat(sc.sLengthUnit).concat(",  y = ").concat(sc.app.format2.format(y)).concat(" ").concat(sc.sLengthUnit);

		return s;
	}

	/**
	 * The marker turns red while highlighted and black otherwise.
	 */
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		if(highlighted)
			color = HIGHLIGHTED_COLOR;
		else
			color = USUAL_COLOR;		
	}

}
