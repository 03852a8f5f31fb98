package com.fennevel.ssgen.commonobjc.cacharts;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.Point;

/**
 * Interface to wrap the rendering logic
 *
 * Renderers draw a visual representation of the points passed into the addPoint method on the canvas.
 */
public interface Renderer {

    /**
     * Notification that a series will be passed in
     *
     * This is so any set up can be performed before the data is passed.
     */
    void start(Point origin, Canvas2 canvas);

    /**
     * Add the next point
     */
    void addPoint(Point point, Canvas2 canvas);

    /**
     * Any work which needs to be performed after all points have been pushed through
     */
    void finish(Canvas2 canvas);
}
