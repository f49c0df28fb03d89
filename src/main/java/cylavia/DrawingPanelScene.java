/*
 * Interactive scene editor panel that paints grid dots, paths, the source and the detector, and
 * turns mouse and key input into selection, creation, deletion, movement and panning. mousePressed
 * records the view bounds and every object's position in fields, and mouseDragged offsets from
 * those records, so a drag relies on the preceding press. Selection lives in each object's
 * highlighted flag plus app.sc.firstSelected, which anchors shift-click ranges. Mouse handlers
 * repaint this panel and app.pnlFinalArrow and then call app.historyWriter.continueWriting().
 */
package cylavia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class DrawingPanelScene extends DrawingPanel
{
    /**
     * shiftPressed follows the Shift key's own press and release events rather than the modifier
     * bits of each key event; isOverSelected is set by mousePressed when the press lands on an
     * already highlighted object, and it makes a drag move the selection instead of drawing.
     */
    boolean shiftPressed=false, isOverSelected=false;
    /**
     * World coordinates of the last press, the origin that drag offsets are measured from.
     */
    double xCurOld, yCurOld;
    /**
     * Positions of the paths at press time, indexed like app.sc.paths, so index k here must still
     * match path k while dragging.
     */
    double[] pxOld, pyOld;
    /**
     * Source (s) and detector (d) positions at press time.
     */
    double sxOld, syOld, dxOld, dyOld;
    
    public DrawingPanelScene(CylaViaApp app)
    {
        super(app);
    }
    
    public void drawContents(Graphics2D g2)
    {
        // Dots are drawn only while snapping is on, one per grid point in the visible range.
        if(app.sc.snaptogrid)
        {
            double delta=app.sc.gridDelta;
            // Flooring sx1/delta starts the dots on multiples of delta whatever the view edge,
            // e.g. sx1=2.3 with delta=1 starts at 2; delta must be positive for these loops to
            // end.
            for(double x=delta*Math.floor(sx1/delta); x<=sx2; x+=delta)
            {
                for(double y=delta*Math.floor(sy1/delta); y<=sy2; y+=delta)
                {
                    // A zero-length line renders as a single dot at the grid point.
                    g2.draw(new Line2D.Double(xToPix(x), yToPix(y), xToPix(x), yToPix(y)));
                }
            }
        }
        
        Iterator it=app.sc.paths.iterator();
        
        while(it.hasNext())
        {
            Drawable d=(Drawable)it.next();
            d.draw(g2);
        }
        
        // Source and detector are painted after all paths, so they appear on top of them.
        app.sc.source.draw(g2);
        app.sc.detector.draw(g2);
        
        double w=5.0;
        
        // Focus frame: gray border when focused, white otherwise
        if(hasFocus())
        {
            g2.setStroke(new BasicStroke((float)w));
            g2.setColor(Color.gray);
            g2.draw(new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
        }
        
        else
            {
                g2.setColor(Color.white);
                g2.draw(new Rectangle2D.Double(0, 0, getWidth()-w, getHeight()-w));
            }
        
        // Restores a one-pixel stroke so the five-pixel frame stroke does not carry into later
        // painting.
        g2.setStroke(new BasicStroke(1));
    }
    
    public void mouseClicked(MouseEvent e)
    {
        // Half a grid step; the source and detector hit tests below accept a point whose |dx|+|dy|
        // is under 4*tol, i.e. two grid steps, so gridDelta=1 gives a radius of 2.0 in that
        // city-block distance.
        double tol=app.sc.gridDelta/2.0;
        
        int i=e.getX();
        int j=e.getY();
        double x=pixToX(i);
        double y=pixToY(j);

        // Paths take priority: the source and detector are only tested when no path lies under the
        // click.
        DPath path=app.sc.getPath(x, y);

        if(path!=null)
        {
            if(e.isControlDown())
            {
                if(path.highlighted)
                    path.setHighlighted(false);

                else
                    path.setHighlighted(true);

                // Ctrl-click toggles only this path and makes it the anchor for a later
                // shift-click range.
                app.sc.firstSelected=app.sc.getPosition(x, y);
            }

            else if(e.isShiftDown())
            {
                // Highlight the range between the first selected path and this one
                int position=app.sc.getPosition(x, y);

                // The range is inclusive at both ends and leaves earlier highlights on; e.g.
                // anchor 2 and a click on path 5 highlights paths 2, 3, 4 and 5, and firstSelected
                // stays 2.
                if(position<app.sc.firstSelected)
                {
                    for(int k=position; k<=app.sc.firstSelected; k++)
                    {
                        DPath p=(DPath)app.sc.paths.get(k);
                        p.setHighlighted(true);
                    }
                }

                else if(position!=app.sc.firstSelected)
                {
                    for(int k=app.sc.firstSelected; k<=position; k++)
                    {
                        DPath p=(DPath)app.sc.paths.get(k);
                        p.setHighlighted(true);
                    }
                }

                else
                    {
                        // Shift-clicking the anchor itself collapses the selection to that one
                        // path.
                        app.sc.unhighlightDrawables();
                        DPath p=(DPath)app.sc.paths.get(position);
                        p.setHighlighted(true);
                    }
            }

            else
                {
                    // A plain click replaces the selection with this path and moves the anchor to
                    // it.
                    app.sc.unhighlightDrawables();
                    path.setHighlighted(true);
                    app.sc.firstSelected=app.sc.getPosition(x, y);
                }
        }
        
        else if(Math.abs(app.sc.source.getX()-x)+Math.abs(app.sc.source.getY()-y)<4.0*tol)
        {
            if(e.isControlDown())
            {
                if(app.sc.source.highlighted)
                    app.sc.source.setHighlighted(false);

                else
                    app.sc.source.setHighlighted(true);
            }

            else if(!e.isShiftDown())
                {
                    app.sc.unhighlightDrawables();
                    app.sc.source.setHighlighted(true);
                }
        }
        
        else if(Math.abs(app.sc.detector.getX()-x)+Math.abs(app.sc.detector.getY()-y)<4.0*tol)
        {
            if(e.isControlDown())
            {
                if(app.sc.detector.highlighted)
                    app.sc.detector.setHighlighted(false);

                else
                    app.sc.detector.setHighlighted(true);
            }

            else if(!e.isShiftDown())
                {
                    app.sc.unhighlightDrawables();
                    app.sc.detector.setHighlighted(true);
                }
        }
        
        else
            {
                // A click on empty space creates a path, and its position is looked up only after
                // adding so the new path becomes the anchor.
                app.sc.addPath(x, y);
                app.sc.firstSelected=app.sc.getPosition(x, y);
            }
        
        app.repaint();
        app.pnlFinalArrow.repaint();
        
        app.historyWriter.continueWriting();
    }
    
    public void mouseEntered(MouseEvent e)
    {
        // Taking focus on entry lets arrow and delete keys act without a click first.
        requestFocusInWindow();
    }
    
    public void mouseExited(MouseEvent e)
    {
        // Clears shift tracking in case the Shift release happens outside the panel.
        shiftPressed=false;
    }
    
    public void mousePressed(MouseEvent e)
    {
        requestFocusInWindow();
        
        double tol=app.sc.gridDelta/2.0;
        
        int i=e.getX();
        int j=e.getY();
        double x=pixToX(i);
        double y=pixToY(j);
        // Press pixel and view bounds are stored for the shift-drag pan, which measures
        // displacement from them.
        iCurDown=i;
        jCurDown=j;
        x1Old=sx1;
        x2Old=sx2;
        y1Old=sy1;
        y2Old=sy2;
        xCurOld=x;
        yCurOld=y;
        
        // Remember the positions of all objects for dragging
        pxOld=new double[app.sc.paths.size()];
        pyOld=new double[app.sc.paths.size()];
        
        for(int k=0; k<app.sc.paths.size(); k++)
        {
            DPath p=(DPath)app.sc.paths.get(k);
            pxOld[k]=p.getX();
            pyOld[k]=p.getY();
        }
        
        sxOld=app.sc.source.getX();
        syOld=app.sc.source.getY();
        dxOld=app.sc.detector.getX();
        dyOld=app.sc.detector.getY();
        
        // Reset before the hit test, so pressing on empty space or on an unselected object makes
        // the following drag draw rather than move.
        isOverSelected=false;
        
        DPath path=app.sc.getPath(x, y);
        
        if(path!=null)
        {
            if(path.highlighted)
                isOverSelected=true;
        }
        
        else if(Math.abs(app.sc.source.getX()-x)+Math.abs(app.sc.source.getY()-y)<4.0*tol)
        {
            if(app.sc.source.highlighted)
                    isOverSelected=true;
        }
        
        else if(Math.abs(app.sc.detector.getX()-x)+Math.abs(app.sc.detector.getY()-y)<4.0*tol)
        {
            if(app.sc.detector.highlighted)
                    isOverSelected=true;
        }
        
        repaint();
        app.pnlFinalArrow.repaint();
        
        app.historyWriter.continueWriting();
    }
    
    public void mouseReleased(MouseEvent e)
    {
        // A release reruns the press logic, so the recorded positions and isOverSelected are
        // refreshed from where the objects ended up.
        mousePressed(e);
    }
    
    public void mouseDragged(MouseEvent e)
    {
        int i=e.getX();
        int j=e.getY();
        double x=pixToX(i);
        double y=pixToY(j);
        
        // Ctrl-drag erases paths
        if(e.isControlDown())
        {
            // Each drag event removes at most the one path under the cursor, so sweeping the mouse
            // erases a trail of paths.
            DPath path=app.sc.getPath(x, y);
            
            if(path!=null)
                app.sc.removePath(path);
        }
        
        // Shift-drag pans the view
        else if(e.isShiftDown())
        {
            // The bounds move opposite to the cursor's world displacement since the press, so
            // content follows the mouse; only the difference of two pixToX values is used, which
            // depends on scale and not on the current offset.
            double x2New=x2Old-(pixToX(i)-pixToX(iCurDown));
            double x1New=x1Old-(pixToX(i)-pixToX(iCurDown));
            double y2New=y2Old-(pixToY(j)-pixToY(jCurDown));
            double y1New=y1Old-(pixToY(j)-pixToY(jCurDown));

            sx1=x1New;
            sx2=x2New;
            cX=(sx1+sx2)/2.0;
            sy1=y1New;
            sy2=y2New;
            cY=(sy1+sy2)/2.0;
        }
        
        // Dragging a selected object moves all highlighted objects
        else if(isOverSelected)
        {
            // Offsets are added to the press-time positions rather than to current ones, so
            // repeated drag events do not accumulate; e.g. a path recorded at (3,4) with the
            // cursor moved by (1,-2) goes to (4,2).
            for(int k=0; k<app.sc.paths.size(); k++)
            {
                DPath p=(DPath)app.sc.paths.get(k);
                
                if(p.highlighted)
                    p.setMidpointPosition(pxOld[k]+(x-xCurOld), pyOld[k]+(y-yCurOld));
            }
            
            if(app.sc.source.highlighted)
                app.sc.source.setPosition(sxOld+(x-xCurOld), syOld+(y-yCurOld));
            
            if(app.sc.detector.highlighted)
                app.sc.detector.setPosition(dxOld+(x-xCurOld), dyOld+(y-yCurOld));
        }
        
        // Otherwise dragging draws new paths
        else
            {
                DPath path=app.sc.getPath(x, y);

                // A new path is added only where none exists yet, so dragging across existing
                // paths leaves them alone.
                if(path==null)
                {
                    app.sc.addPath(x, y);
                    // The path just added is fetched back at the same point and is expected to be
                    // found there.
                    path=app.sc.getPath(x, y);
                    // New paths join the current highlights, so a stroke ends up selected as a
                    // group.
                    path.setHighlighted(true);
                    app.sc.firstSelected=app.sc.getPosition(x, y);
                }
            }
        
        repaint();
        app.pnlFinalArrow.repaint();
        
        app.historyWriter.continueWriting();
    }
    
    public void mouseMoved(MouseEvent e)
    {
        requestFocusInWindow();
        
        double tol=app.sc.gridDelta/2.0;
        
        int i=e.getX();
        int j=e.getY();
        double x=pixToX(i);
        double y=pixToY(j);
                
        // The cursor uses the same hit tests and priority as a click, turning into a hand over
        // anything clickable.
        DPath path=app.sc.getPath(x, y);
        
        if(path!=null)
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        
        else if(Math.abs(app.sc.source.getX()-x)+Math.abs(app.sc.source.getY()-y)<4.0*tol)
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        
        else if(Math.abs(app.sc.detector.getX()-x)+Math.abs(app.sc.detector.getY()-y)<4.0*tol)
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        
        else
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        
        // Hovering puts this panel's text and hint in the shared info label.
        app.lblInfo.setText(app.panelSceneText);
        app.lblInfo.setToolTipText(app.panelSceneHint);
        app.lblInfo.repaint();
    }
    
    public void keyPressed(KeyEvent evt)
    {
        int key=evt.getKeyCode();
        
        double delta;
        
        // Step per key press is one grid step while snapping and a tenth of one otherwise, e.g.
        // gridDelta=0.5 gives 0.5 or 0.05.
        if(app.sc.snaptogrid)
            delta=app.sc.gridDelta;
        
        else
            delta=app.sc.gridDelta/10.0;
        
        // Arrow keys move highlighted objects; with shift they pan the view
        if(key==KeyEvent.VK_LEFT)
        {
            // Without Shift the arrow moves every highlighted path, the source and the detector by
            // delta.
            if(!shiftPressed)
            {
                for(int i=0; i<app.sc.paths.size(); i++)
                {
                    DPath path=(DPath)app.sc.paths.get(i);

                    if(path.highlighted)
                    {
                        double x=path.getX();
                        double y=path.getY();
                        path.setMidpointPosition(x-delta, y);
                    }
                }

                if(app.sc.source.highlighted)
                {
                    double x=app.sc.source.getX();
                    double y=app.sc.source.getY();
                    app.sc.source.setPosition(x-delta, y);
                }

                if(app.sc.detector.highlighted)
                {
                    double x=app.sc.detector.getX();
                    double y=app.sc.detector.getY();
                    app.sc.detector.setPosition(x-delta, y);
                }
            }
            
            else
                {
                    // These locals shadow the inherited press-time bounds, which stay untouched;
                    // the view shifts by 5% of its width, e.g. sx1=0, sx2=10 becomes 0.5 to 10.5.
                    double x1Old=sx1;
                    double x2Old=sx2;

                    double x2New=x2Old+0.05*(x2Old-x1Old);
                    double x1New=x1Old+0.05*(x2Old-x1Old);

                    sx1=x1New;
                    sx2=x2New;
                    cX=(x1New+x2New)/2.0;
                }
        }
        
        else if(key==KeyEvent.VK_RIGHT)
        {
            if(!shiftPressed)
            {
                for(int i=0; i<app.sc.paths.size(); i++)
                {
                    DPath path=(DPath)app.sc.paths.get(i);

                    if(path.highlighted)
                    {
                        double x=path.getX();
                        double y=path.getY();
                        path.setMidpointPosition(x+delta, y);
                    }
                }

                if(app.sc.source.highlighted)
                {
                    double x=app.sc.source.getX();
                    double y=app.sc.source.getY();
                    app.sc.source.setPosition(x+delta, y);
                }

                if(app.sc.detector.highlighted)
                {
                    double x=app.sc.detector.getX();
                    double y=app.sc.detector.getY();
                    app.sc.detector.setPosition(x+delta, y);
                }
            }
            
            else
                {
                    double x1Old=sx1;
                    double x2Old=sx2;

                    // Shift-right shifts both bounds down by 5% of the width, the mirror of
                    // shift-left.
                    double x2New=x2Old-0.05*(x2Old-x1Old);
                    double x1New=x1Old-0.05*(x2Old-x1Old);

                    sx1=x1New;
                    sx2=x2New;
                    cX=(x1New+x2New)/2.0;
                }
        }
        
        else if(key==KeyEvent.VK_UP)
        {
            if(!shiftPressed)
            {
                for(int i=0; i<app.sc.paths.size(); i++)
                {
                    DPath path=(DPath)app.sc.paths.get(i);

                    if(path.highlighted)
                    {
                        double x=path.getX();
                        double y=path.getY();
                        // Up adds delta to y while shift-up lowers the view bounds by 5% of the
                        // height.
                        path.setMidpointPosition(x, y+delta);
                    }
                }

                if(app.sc.source.highlighted)
                {
                    double x=app.sc.source.getX();
                    double y=app.sc.source.getY();
                    app.sc.source.setPosition(x, y+delta);
                }

                if(app.sc.detector.highlighted)
                {
                    double x=app.sc.detector.getX();
                    double y=app.sc.detector.getY();
                    app.sc.detector.setPosition(x, y+delta);
                }
            }
            
            else
                {
                    double y1Old=sy1;
                    double y2Old=sy2;

                    double y2New=y2Old-0.05*(y2Old-y1Old);
                    double y1New=y1Old-0.05*(y2Old-y1Old);

                    sy1=y1New;
                    sy2=y2New;
                    cY=(y1New+y2New)/2.0;
                }
        }
        
        else if(key==KeyEvent.VK_DOWN)
        {
            if(!shiftPressed)
            {
                for(int i=0; i<app.sc.paths.size(); i++)
                {
                    DPath path=(DPath)app.sc.paths.get(i);

                    if(path.highlighted)
                    {
                        double x=path.getX();
                        double y=path.getY();
                        // Down subtracts delta from y while shift-down raises the view bounds by
                        // 5% of the height.
                        path.setMidpointPosition(x, y-delta);
                    }
                }
                
                if(app.sc.source.highlighted)
                {
                    double x=app.sc.source.getX();
                    double y=app.sc.source.getY();
                    app.sc.source.setPosition(x, y-delta);
                }

                if(app.sc.detector.highlighted)
                {
                    double x=app.sc.detector.getX();
                    double y=app.sc.detector.getY();
                    app.sc.detector.setPosition(x, y-delta);
                }
            }
            
            else
                {
                    double y1Old=sy1;
                    double y2Old=sy2;

                    double y2New=y2Old+0.05*(y2Old-y1Old);
                    double y1New=y1Old+0.05*(y2Old-y1Old);

                    sy1=y1New;
                    sy2=y2New;
                    cY=(y1New+y2New)/2.0;
                }
        }
        
        // Delete highlighted paths and select the last remaining one
        else if(key==KeyEvent.VK_DELETE || key==KeyEvent.VK_BACK_SPACE)
        {
            // Highlighted paths are collected first and removed in one call, so the index loop
            // never walks a list that is shrinking; source and detector are not deleted.
            LinkedList hPaths=new LinkedList();
            
            for(int i=0; i<app.sc.paths.size(); i++)
            {
                DPath path=(DPath)app.sc.paths.get(i);
                
                if(path.highlighted)
                    hPaths.add(path);
            }
            
            app.sc.paths.removeAll(hPaths);
            // The anchor becomes the last remaining path, or -1 when none remain.
            app.sc.firstSelected=app.sc.paths.size()-1;
            
            try
            {
                // getLast throws on an empty list, and the empty catch lets deleting every path
                // finish without a new selection.
                DPath lastPath=(DPath)app.sc.paths.getLast();
                lastPath.setHighlighted(true);
            }
            
            catch(NoSuchElementException e)
            {
            }
        }
        
        else if(key==KeyEvent.VK_SHIFT)
            shiftPressed=true;
        
        repaint();
        app.pnlFinalArrow.repaint();
    }
    
    public void keyReleased(KeyEvent evt)
    {
        int key=evt.getKeyCode();
        
        // Only the Shift release is tracked; other keys need no release handling.
        if(key==KeyEvent.VK_SHIFT)
            shiftPressed=false;
    }
    
    public void keyTyped(KeyEvent evt){}
    
    public void focusGained(FocusEvent evt)
    {
        // Focus puts this panel's text in the info label, and the repaint draws the gray focus
        // frame.
        app.lblInfo.setText(app.panelSceneText);
        app.lblInfo.setToolTipText(app.panelSceneHint);
        app.lblInfo.repaint();
        repaint();
    }
    
    public void focusLost(FocusEvent evt)
    {
        // Losing focus can swallow the Shift release, so the flag is cleared here too, and the
        // repaint brings back the unfocused frame.
        shiftPressed=false;
        repaint();
    }
}
