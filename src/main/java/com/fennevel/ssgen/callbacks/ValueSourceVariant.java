/*
 * Subtype of ValueSource that declares no methods of its own.
 */
package com.fennevel.ssgen.callbacks;

public interface ValueSourceVariant extends ValueSource {

}
