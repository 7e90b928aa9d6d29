/*
 * A single callback that passes on a boolean GPS switch state.
 */
package com.normelor.receive;

public interface GPS_Interface {
    void gpsSwitchState(boolean gpsSwitchState);
}
