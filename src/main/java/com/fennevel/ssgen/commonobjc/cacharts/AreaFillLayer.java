/*
 * Fills the region between a polyline and one horizontal edge, either y = 0 or the bottom of the
 * parent layer's frame, as a Renderer fed one point at a time. Calls must run start, then addPoint
 * for each later point, then finish. start opens the path with a vertical segment from the edge to
 * the first point, addPoint extends it and records the latest point, and finish drops back to the
 * same edge and fills. startPoint and endPoint carry the state between those calls.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.graphics.Paint;

import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.RectBounds;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.commonobjc.utils.ContextHelper;

public class AreaFillLayer extends ContextHelper implements Renderer {

    private boolean fillAbove;
    private BaseChartLayer parentLayer;
    private Point startPoint;
    private Point endPoint;

    /**
     * RectF2.EMPTY, set by the constructor, means start applies no clip.
     */
    private RectF2 clipRect;

    public AreaFillLayer(Context context) {
        super(context);
        this.setClipRect(RectF2.EMPTY);
    }

    @Override
    public void start(Point newPoint, Canvas2 g) {
        // only clip when a clip rect has been set
        if(!this.getClipRect().equals(RectF2.EMPTY)) g.clip(this.getClipRect());
        g.beginPath();
        // With fillAbove false the parent layer must be set, since its frame height gives the
        // edge: for a frame 200 high and a first point at x = 40 the path starts at (40, 200).
        if (this.getFillAbove()) {
            this.setStartPoint(new Point(newPoint.getX(), 0));
        } else {
            RectBounds bounds = this.getParentLayer().getFrame().getSize();
            this.setStartPoint(new Point(newPoint.getX(), bounds.getHeight()));
        }
        g.moveTo(this.getStartPoint().getX(), this.getStartPoint().getY());
        g.lineTo(newPoint.getX(), newPoint.getY());

    }

    @Override
    public void addPoint(Point newPoint, Canvas2 g) {
        g.lineTo(newPoint.getX(), newPoint.getY());
        // finish reads this value, so at least one addPoint must follow start.
        this.setEndPoint(newPoint);
    }

    @Override
    public void finish(Canvas2 g) {
        if (this.getFillAbove()) {
            g.lineTo(this.getEndPoint().getX(), 0);
        } else {
            RectBounds bounds = this.getParentLayer().getFrame().getSize();
            g.lineTo(this.getEndPoint().getX(), bounds.getHeight());
        }
        // Closing joins the edge point under the last point back to startPoint, so the fill's
        // bottom or top runs along the edge.
        g.closePath();
        g.setLineJoin(Paint.Join.ROUND);
        g.drawPath(Paint.Style.FILL);
    }

    public boolean getFillAbove() {
        return fillAbove;
    }

    public void setFillAbove(boolean fillAbove) {
        this.fillAbove = fillAbove;
    }

    public BaseChartLayer getParentLayer() {
        return parentLayer;
    }

    public void setParentLayer(BaseChartLayer parentLayer) {
        this.parentLayer = parentLayer;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(Point startPoint) {
        this.startPoint = startPoint;
    }

    public Point getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(Point endPoint) {
        this.endPoint = endPoint;
    }

    public RectF2 getClipRect() {
        return clipRect;
    }

    public void setClipRect(RectF2 clipRect) {
        this.clipRect = clipRect;
    }
}
