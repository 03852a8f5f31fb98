package com.fennevel.ssgen.commonobjc.domain;

/**
 * The state of a toggle.  State can be 'ON' (1), 'OFF' (0) or 'DONE' (3).
 */
public class ToggleState {
  /**
   * Values outside 0, 1 and 3 are accepted by setState, but such a state is neither on, off nor
   * done.
   */
  private int state;

  /** Sets the state to OFF when DONE, otherwise to ON. */
  public void toggle() {
    setState(isDone() ? 0 : 1);
  }

  public boolean isDone() {
    return state == 3;
  }

  public boolean isOn() {
    return state == 1;
  }

  public boolean isOff() {
    return state == 0;
  }

  /** Returns true if toggle is in ON or OFF state. */
  public boolean isSettled() {
    return isOff() || isOn();
  }

  public void setState(int state) {
    this.state = state;
  }
}
