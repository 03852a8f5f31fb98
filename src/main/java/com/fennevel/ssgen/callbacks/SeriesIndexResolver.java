/*
 * Subtype of IndexResolver that declares no methods of its own.
 */
package com.fennevel.ssgen.callbacks;

public interface SeriesIndexResolver extends IndexResolver {

}
