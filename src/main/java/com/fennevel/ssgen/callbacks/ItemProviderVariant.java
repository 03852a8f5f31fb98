/*
 * Subtype of ItemProvider that declares no methods of its own.
 */
package com.fennevel.ssgen.callbacks;

public interface ItemProviderVariant extends ItemProvider {

}
