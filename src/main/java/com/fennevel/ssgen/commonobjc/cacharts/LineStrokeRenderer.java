/*
 * Strokes a polyline: start begins a path at the first point, addPoint adds a straight segment to
 * each later point, and finish strokes the path. Calls must come in that order on the same
 * Canvas2.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.graphics.Paint;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.Point;

public class LineStrokeRenderer implements Renderer {
    //<editor-fold desc="RENDERER PROTOCOL">
    @Override
    public void start(Point firstPoint, Canvas2 context) {
        context.beginPath();
        context.moveTo(firstPoint.getX(), firstPoint.getY());
    }

    @Override
    public void addPoint(Point point, Canvas2 context) {
        context.lineTo(point.getX(), point.getY());
    }

    @Override
    public void finish(Canvas2 context) {
        // Round joins are set just before stroking, so they apply to the whole path.
        context.setLineJoin(Paint.Join.ROUND);
        context.strokePath();
    }
    //</editor-fold>
}
