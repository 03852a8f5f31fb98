/*
 * A checked exception type with no fields or message of its own.
 */
package com.fennevel.ssgen.commonobjc.gstream;

public class RequestException extends Exception {}
