/*
 * Subtype of PointMapper that declares no methods of its own.
 */
package com.fennevel.ssgen.callbacks;

public interface LayeredPointMapper extends PointMapper {
	
}
