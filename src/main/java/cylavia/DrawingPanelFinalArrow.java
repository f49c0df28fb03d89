/*
 * Draws the scene's paths as a chain of small arrows starting at the scene origin, each rotated by
 * k times its path length, then draws the resultant arrow from the origin to the chain's end. Each
 * paint stores every arrow's midpoint in the path's arrowCenterX/arrowCenterY, and the click and
 * hover handlers hit-test against those stored points. Hit-testing therefore reflects the layout
 * of the most recent paint. Clicks select paths, using sc.firstSelected as the anchor for shift
 * ranges, and Delete or Backspace removes the highlighted paths. Shift-drag, shift plus the arrow
 * keys, and the wheel pan or zoom by rewriting the view window sx1..sx2, sy1..sy2 and its centre
 * cX, cY.
 */
package cylavia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Drawing panel that shows each DPath as an arrow, placed head to tail.
 * Each arrow is rotated by the phase k*length of its path.
 * The total amplitude is shown at the end as a thick black arrow.
 */

public class DrawingPanelFinalArrow extends DrawingPanel implements MouseWheelListener {

    final Color HIGHLIGHTED_COLOR=Color.red;
    final Color USUAL_COLOR=Color.black;

    /**
     * Set by keyPressed on VK_SHIFT and cleared by keyReleased, mouseExited and focusLost; the
     * arrow-key panning in keyPressed runs only while it is true.
     */
    boolean shiftPressed=false;

    public DrawingPanelFinalArrow(CylaViaApp app) {
        super(app);
        // The wheel listener is registered here because this class supplies mouseWheelMoved for
        // zooming.
        addMouseWheelListener(this);
    } 

    @Override
    public void drawContents(Graphics2D g2) {
        g2.setStroke(new BasicStroke(1.0f));
        // Running pen position in pixels, starting at the origin; each arrow starts at the
        // previous arrow's tip.
        double xPix=xToPix(0.0);
        double yPix=yToPix(0.0);
        double x1p, x2p, x3p, y1p, y2p, y3p;
        double arrowLength, phi, cosphi, sinphi;
        double x1, x2, x3, y1, y2, y3;
        DPath path;
        if(!app.sc.amplitudeDependsOnPathLength) {
            // In this mode every arrow is one scene unit long; the head is the tip (L,0) plus two
            // barbs 3 px back and 2 px to either side, in an unrotated frame.
            arrowLength=xToPix(1)-xToPix(0.0);
            x1p=arrowLength; y1p=0;
            x2p=x1p-3; y2p=2;
            x3p=x2p; y3p=-2;
            Iterator it=app.sc.paths.iterator();
            while(it.hasNext()) {
                path=(DPath)it.next();
                // Worked example: k=2 and length π/4 give phi=π/2, so the arrow points straight
                // up.
                phi=app.sc.k*path.getLength();
                cosphi=Math.cos(phi); sinphi=Math.sin(phi);
                // Rotates each head point by phi: (x cosφ − y sinφ, x sinφ + y cosφ); with phi=π/2
                // the tip (L,0) becomes (0,L).
                x1=x1p*cosphi-y1p*sinphi; y1=x1p*sinphi+y1p*cosphi;
                x2=x2p*cosphi-y2p*sinphi; y2=x2p*sinphi+y2p*cosphi;
                x3=x3p*cosphi-y3p*sinphi; y3=x3p*sinphi+y3p*cosphi;
                if(path.highlighted) g2.setColor(HIGHLIGHTED_COLOR);
                else g2.setColor(USUAL_COLOR);
                // Screen y grows downward, so rotated y offsets are subtracted, which makes
                // positive phase turn the arrow counterclockwise on screen.
                g2.draw(new Line2D.Double(xPix, yPix, xPix+x1, yPix-y1));
                g2.draw(new Line2D.Double(xPix+x1, yPix-y1, xPix+x2, yPix-y2));
                g2.draw(new Line2D.Double(xPix+x1, yPix-y1, xPix+x3, yPix-y3));
                // The midpoint is rounded to a whole pixel and then converted back to scene
                // coordinates for the hit tests in mouseClicked and mouseMoved.
                path.arrowCenterX = pixToX(Math.round((float)(xPix+x1/2)));
                path.arrowCenterY = pixToY(Math.round((float)(yPix-y1/2)));
                // Advance the pen to this arrow's tip so the next arrow starts there.
                xPix+=x1; yPix-=y1;
            }
            g2.setStroke(new BasicStroke(3.0f));
            // Resultant in pixels from the origin to the chain's end; ytot is measured downward,
            // which is why sinphi below negates it.
            double xtot=xPix-xToPix(0.0);
            double ytot=yPix-yToPix(0.0);
            xPix=xToPix(0); yPix=yToPix(0.0);
            // With these ratios the rotated tip works out to (xtot, −ytot), so after the
            // subtraction in the draw calls it lands exactly on the chain's end point.
            sinphi=-ytot/Math.sqrt(xtot*xtot+ytot*ytot);
            cosphi=xtot/Math.sqrt(xtot*xtot+ytot*ytot);
            x1p=Math.sqrt(xtot*xtot+ytot*ytot); y1p=0;
            // The resultant head is larger (5 px back, 3 px to each side) and is drawn with the 3
            // px stroke.
            x2p=x1p-5; y2p=3;
            x3p=x2p; y3p=-3;
            x1=x1p*cosphi-y1p*sinphi; y1=x1p*sinphi+y1p*cosphi;
            x2=x2p*cosphi-y2p*sinphi; y2=x2p*sinphi+y2p*cosphi;
            x3=x3p*cosphi-y3p*sinphi; y3=x3p*sinphi+y3p*cosphi;
            g2.setColor(Color.black);
            g2.draw(new Line2D.Double(xPix, yPix, xPix+x1, yPix-y1));
            g2.draw(new Line2D.Double(xPix+x1, yPix-y1, xPix+x2, yPix-y2));
            g2.draw(new Line2D.Double(xPix+x1, yPix-y1, xPix+x3, yPix-y3));
        } else {
            Iterator it=app.sc.paths.iterator();
            while(it.hasNext()) {
                path=(DPath)it.next();
                phi=app.sc.k*path.getLength();
                // Here the arrow length is 8/length scene units, so longer paths get shorter
                // arrows; for example, a length of 4 gives 2 units.
                double aLength=8/path.getLength();
                arrowLength=xToPix(aLength)-xToPix(0.0);
                x1p=arrowLength; y1p=0;
                x2p=x1p-3; y2p=2;
                x3p=x2p; y3p=-2;
                cosphi=Math.cos(phi); sinphi=Math.sin(phi);
                x1=x1p*cosphi-y1p*sinphi; y1=x1p*sinphi+y1p*cosphi;
                x2=x2p*cosphi-y2p*sinphi; y2=x2p*sinphi+y2p*cosphi;
                x3=x3p*cosphi-y3p*sinphi; y3=x3p*sinphi+y3p*cosphi;
                if(path.highlighted) g2.setColor(HIGHLIGHTED_COLOR);
                else g2.setColor(USUAL_COLOR);
                g2.draw(new Line2D.Double(xPix, yPix, xPix+x1, yPix-y1));
                g2.draw(new Line2D.Double(xPix+x1, yPix-y1, xPix+x2, yPix-y2));
                g2.draw(new Line2D.Double(xPix+x1, yPix-y1, xPix+x3, yPix-y3));
                path.arrowCenterX = pixToX(Math.round((float)(xPix+x1/2)));
                path.arrowCenterY = pixToY(Math.round((float)(yPix-y1/2)));
                xPix+=x1; yPix-=y1;
            }
            g2.setStroke(new BasicStroke(3.0f));
            // Same resultant construction as in the fixed-length branch.
            double xtot=xPix-xToPix(0.0);
            double ytot=yPix-yToPix(0.0);
            xPix=xToPix(0); yPix=yToPix(0.0);
            sinphi=-ytot/Math.sqrt(xtot*xtot+ytot*ytot);
            cosphi=xtot/Math.sqrt(xtot*xtot+ytot*ytot);
            x1p=Math.sqrt(xtot*xtot+ytot*ytot); y1p=0;
            x2p=x1p-5; y2p=3;
            x3p=x2p; y3p=-3;
            x1=x1p*cosphi-y1p*sinphi; y1=x1p*sinphi+y1p*cosphi;
            x2=x2p*cosphi-y2p*sinphi; y2=x2p*sinphi+y2p*cosphi;
            x3=x3p*cosphi-y3p*sinphi; y3=x3p*sinphi+y3p*cosphi;
            g2.setColor(Color.black);
            g2.draw(new Line2D.Double(xPix, yPix, xPix+x1, yPix-y1));
            g2.draw(new Line2D.Double(xPix+x1, yPix-y1, xPix+x2, yPix-y2));
            g2.draw(new Line2D.Double(xPix+x1, yPix-y1, xPix+x3, yPix-y3));
        }
        // When focused, a gray 5 px frame is drawn around the panel; otherwise a white rectangle
        // is drawn over where that frame was.
        double w=5;
        if(hasFocus()) {    
            g2.setStroke(new BasicStroke((float)w));
            g2.setColor(Color.gray);
            g2.draw(new Rectangle2D.Double(0,0,getWidth(),getHeight()));
        } else {
           	g2.setColor(Color.white);
            g2.draw(new Rectangle2D.Double(0,0,getWidth()-w,getHeight()-w));
        }
        // Leaves the graphics context with a 1 px stroke.
        g2.setStroke(new BasicStroke(1.0f));
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        int i=e.getX();
        int j=e.getY();
        double x=pixToX(i);
        double y=pixToY(j);
        // Ten pixels converted to scene x units; the hit test compares the Manhattan distance
        // |dx|+|dy| in both axes against this single x-based value.
        double tol=pixToX(10)-pixToX(0);
        // Only the first path within tolerance is acted on, because of the break after handling
        // it.
        for(int k=0; k<app.sc.paths.size(); k++) {
            DPath path=(DPath)app.sc.paths.get(k);
            if(Math.abs(path.arrowCenterX-x)+Math.abs(path.arrowCenterY-y)<tol) {
                // Ctrl-click toggles this path's highlight and makes it the new anchor for shift
                // ranges.
                if(e.isControlDown()) {
                    if(path.highlighted) path.setHighlighted(false);
                    else path.setHighlighted(true);
                    app.sc.firstSelected=k;
                } else if(e.isShiftDown()) {
                    // Shift-click highlights every path from the anchor to the clicked index
                    // inclusive, keeps existing highlights and leaves the anchor unchanged; for
                    // example, anchor 2 and click 5 highlights 2 through 5.
                    int position=k;
                    if(position<app.sc.firstSelected) {                    
                        for(int m=position; m<=app.sc.firstSelected; m++) {
                            DPath p=(DPath)app.sc.paths.get(m);
                            p.setHighlighted(true); 
                        }
                    } else {                    
                        if(position!=app.sc.firstSelected) {
                            for(int m=app.sc.firstSelected; m<=position; m++) {
                                DPath p=(DPath)app.sc.paths.get(m);
                                p.setHighlighted(true);
                            }
                        } else {        
                            // Shift-clicking the anchor itself clears the other highlights and
                            // leaves only the anchor highlighted.
                            app.sc.unhighlightDrawables();
                            DPath p=(DPath)app.sc.paths.get(position);
                            p.setHighlighted(true);
                        }
                    }
                } else {
                    // A plain click selects just this path and makes it the anchor.
                    app.sc.unhighlightDrawables();
                    path.setHighlighted(true);
                    app.sc.firstSelected=k;
                }
                break;
            }
        }
        // Both this panel and the scene panel are repainted so each shows the new highlight state.
        repaint();
        app.pnlScene.repaint();
        app.historyWriter.continueWriting();
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        requestFocusInWindow();
    }
    
    @Override
    public void mouseExited(MouseEvent e) {
    	shiftPressed=false;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        requestFocusInWindow();
        int i=e.getX();
        int j=e.getY();
        // Records the press pixel and the current view window; mouseDragged measures its offsets
        // from these.
        iCurDown=i; jCurDown=j;
        x1Old=sx1; x2Old=sx2;
        y1Old=sy1; y2Old=sy2;
        repaint();
        app.historyWriter.continueWriting();
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
        // Release re-records the same values, so the next drag starts from the window as it stands
        // now.
        mousePressed(e);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        int i=e.getX(); 
        int j=e.getY(); 
        // Only shift-drag pans: both bounds move opposite to the mouse motion by the same scene
        // distance, so the content follows the cursor and the zoom is unchanged.
        if(e.isShiftDown()) { 
            double x2New=(x2Old-(pixToX(i)-pixToX(iCurDown)));
            double x1New=(x1Old-(pixToX(i)-pixToX(iCurDown)));
            double y2New=(y2Old-(pixToY(j)-pixToY(jCurDown)));
            double y1New=(y1Old-(pixToY(j)-pixToY(jCurDown)));
            sx1=x1New; sx2=x2New;
            cX=(sx1+sx2)/2;
            sy1=y1New; sy2=y2New;
            cY=(sy1+sy2)/2;
        }
        repaint();
        app.historyWriter.continueWriting();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Hover uses the same tolerance and distance test as mouseClicked; the cursor becomes a
        // hand over any arrow midpoint.
        requestFocusInWindow();
        int i=e.getX();
        int j=e.getY();
        double x=pixToX(i);
        double y=pixToY(j);
        double tol=pixToX(10)-pixToX(0);
        boolean overArrow=false;
        Iterator it=app.sc.paths.iterator();
        while(it.hasNext()) {
            DPath path=(DPath)it.next();
            if(Math.abs(path.arrowCenterX-x)+Math.abs(path.arrowCenterY-y)<tol) {
                overArrow=true; break;
            }
        }
        if(overArrow) setCursor(new Cursor(Cursor.HAND_CURSOR));
        else setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        app.lblInfo.setText(app.panelFinalArrowText);
        app.lblInfo.setToolTipText(app.panelFinalArrowHint);
        app.lblInfo.repaint();
    }
    
    public void mouseWheelMoved(MouseWheelEvent e) {
        // A negative rotation shrinks the window by q=0.8 around the cursor point (zoom in); any
        // other value divides by q (zoom out). Example: sx1=0, sx2=10 and cursor x=5 become 1 and
        // 9, and the cursor point stays fixed.
        int notches=e.getWheelRotation();
        double q=0.8;
        int i=e.getX();
        int j=e.getY();
        double xCur=pixToX(i);
        double yCur=pixToY(j);
        if(notches<0) {
            double sx1New=q*(sx1-xCur)+xCur;
            double sx2New=q*(sx2-xCur)+xCur;
            double sy1New=q*(sy1-yCur)+yCur;
            double sy2New=q*(sy2-yCur)+yCur;
            sx1=sx1New;
            sx2=sx2New;
            sy1=sy1New;
            sy2=sy2New;
            cX=(sx1New+sx2New)/2; cY=(sy1New+sy2New)/2;
        } else {
            double sx1New=(sx1-xCur)/q+xCur;
            double sx2New=(sx2-xCur)/q+xCur;
            double sy1New=(sy1-yCur)/q+yCur;
            double sy2New=(sy2-yCur)/q+yCur;
            sx1=sx1New;
            sx2=sx2New;
            sy1=sy1New;
            sy2=sy2New;
            cX=(sx1New+sx2New)/2; cY=(sy1New+sy2New)/2;
        }
        repaint();
        app.historyWriter.continueWriting();
    }
    
    @Override
    public void keyPressed(KeyEvent evt) {
        int key=evt.getKeyCode();
        // Each shift plus arrow-key press shifts the window by 5% of its width or height without
        // resizing it; for example, Left moves sx1=0, sx2=10 to 0.5, 10.5.
        if(key==KeyEvent.VK_LEFT && shiftPressed) {
            double x1Old=sx1, x2Old=sx2;
            double x2New=x2Old+0.05*(x2Old-x1Old);
            double x1New=x1Old+0.05*(x2Old-x1Old);
            sx1=x1New; sx2=x2New;
            cX=(x1New+x2New)/2;
        } else if(key==KeyEvent.VK_RIGHT && shiftPressed) {
            double x1Old=sx1, x2Old=sx2;
            double x2New=x2Old-0.05*(x2Old-x1Old);
            double x1New=x1Old-0.05*(x2Old-x1Old);
            sx1=x1New; sx2=x2New;
            cX=(x1New+x2New)/2;
        } else if(key==KeyEvent.VK_UP && shiftPressed) {
            double y1Old=sy1, y2Old=sy2;
            double y2New=y2Old-0.05*(y2Old-y1Old);
            double y1New=y1Old-0.05*(y2Old-y1Old);
            sy1=y1New; sy2=y2New;
            cY=(y1New+y2New)/2;
        } else if(key==KeyEvent.VK_DOWN && shiftPressed) {
            double y1Old=sy1, y2Old=sy2;
            double y2New=y2Old+0.05*(y2Old-y1Old);
            double y1New=y1Old+0.05*(y2Old-y1Old);
            sy1=y1New; sy2=y2New;
            cY=(y1New+y2New)/2;
        } else if(key==KeyEvent.VK_DELETE || key==KeyEvent.VK_BACK_SPACE) {
            // Highlighted paths are collected first and removed in one removeAll, so the index
            // loop never runs over a list that is shrinking.
            LinkedList hPaths=new LinkedList();
            for(int i=0; i<app.sc.paths.size(); i++) {
                DPath path=(DPath)app.sc.paths.get(i);
                if(path.highlighted) {
                    hPaths.add(path);
                }
            }
            app.sc.paths.removeAll(hPaths);
            // The anchor moves to the new last index, which is −1 when every path was deleted.
            app.sc.firstSelected=app.sc.paths.size()-1;
            try {
                // The last remaining path is highlighted; on an empty list getLast throws
                // NoSuchElementException, which is caught so nothing gets highlighted.
                DPath lastPath=(DPath)app.sc.paths.getLast();
                lastPath.setHighlighted(true);
            } catch(NoSuchElementException e) {    
            }
        } else if(key==KeyEvent.VK_SHIFT) {
        	shiftPressed=true;
        }
        
        repaint();
        app.pnlScene.repaint();
    }
    
    @Override
    public void keyReleased(KeyEvent evt) {
        int key=evt.getKeyCode();
        if(key==KeyEvent.VK_SHIFT) {
        	// Clears the flag so that plain arrow keys stop panning.
        	shiftPressed=false;
        }
    }
    
    @Override
    public void keyTyped(KeyEvent evt) {
    }
    
    @Override
    public void focusGained(FocusEvent evt) {
        // Shows the same info text and hint as mouseMoved, then repaints to draw the focus frame.
        app.lblInfo.setText(app.panelFinalArrowText);
        app.lblInfo.setToolTipText(app.panelFinalArrowHint);
        app.lblInfo.repaint();
        repaint();
    }
    
    @Override
    public void focusLost(FocusEvent evt) {
    	// The Shift release may never reach this panel while it is unfocused, so the flag is
    	// cleared here; the repaint removes the focus frame.
    	shiftPressed=false;
        repaint();
    }                                                 
}
