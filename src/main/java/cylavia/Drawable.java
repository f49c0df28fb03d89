/*
 * Base for scene items: stores the scenario and its panel, and declares the drawing and info-panel
 * text methods.
 */
package cylavia;

import java.awt.Graphics2D;

public abstract class Drawable {

	DrawingPanelScene pnlScene;
	Scenario sc;

	public Drawable(Scenario sc) { 
		this.sc = sc;
		this.pnlScene = sc.app.pnlScene;
	}

	public abstract void draw(Graphics2D g2);
	public abstract String getInfoTitle();
	public abstract String[] getInfo();
	
}
