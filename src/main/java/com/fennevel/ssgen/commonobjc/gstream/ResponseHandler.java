/*
 * Contract for turning an opened HttpConnection into a typed result.
 */
package com.fennevel.ssgen.commonobjc.gstream;

interface ResponseHandler<T> {
  
  T handle( HttpConnection connection );

}
