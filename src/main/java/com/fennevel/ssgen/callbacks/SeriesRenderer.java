/*
 * Subtype of Renderer that declares no methods of its own.
 */
package com.fennevel.ssgen.callbacks;

public interface SeriesRenderer extends Renderer {

}
