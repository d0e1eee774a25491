/*
 * Declares a final class whose only member is an empty listener interface.
 */
package com.tm.signal;

public final class MobileSignalStrengthMeter {

    public interface OnVariableChangeListener {
    }
}
