/*
 * Subtype of DefaultMeasurer that declares no methods of its own.
 */
package com.fennevel.ssgen.callbacks;

public interface DefaultMeasurerVariant extends DefaultMeasurer {

}
