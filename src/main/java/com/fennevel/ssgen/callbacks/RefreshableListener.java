/*
 * Subtype of Refreshable that declares no methods of its own.
 */
package com.fennevel.ssgen.callbacks;

public interface RefreshableListener extends Refreshable {

}
