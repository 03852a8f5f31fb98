/*
 * Subtype of Measurer that declares no methods of its own.
 */
package com.fennevel.ssgen.callbacks;

public interface PlainMeasurer extends Measurer {

}
