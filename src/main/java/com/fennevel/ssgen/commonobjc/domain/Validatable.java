package com.fennevel.ssgen.commonobjc.domain;

/**
 * Interface for objects that can check whether or not their state is 'valid'.
 */
public interface Validatable {
  boolean isValid();
}
