/*
 * Subtype of CountSource that declares no methods of its own.
 */
package com.fennevel.ssgen.callbacks;

public interface CountSourceVariant extends CountSource {
}
