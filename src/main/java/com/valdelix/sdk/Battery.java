/*
 * Immutable value holding a battery level and three charging flags, set once by the constructor;
 * no setters exist, so the values never change afterwards.
 */
package com.valdelix.sdk;

final class Battery {

    private float batteryLevel;
    /**
     * The false initialisers are always overwritten, since the only constructor assigns every
     * field.
     */
    private boolean isCharging = false;
    private boolean isUSBCharging = false;
    private boolean isACCharging = false;

    public Battery(final float batteryLevel, final boolean isCharging, final boolean isUSBCharging, final boolean isACCharging) {
        this.batteryLevel = batteryLevel;
        this.isCharging = isCharging;
        this.isUSBCharging = isUSBCharging;
        this.isACCharging = isACCharging;
    }

    public float getBatteryLevel() {
        return this.batteryLevel;
    }

    public boolean isCharging() {
        return this.isCharging;
    }

    public boolean isUSBCharging() {
        return this.isUSBCharging;
    }

    public boolean isACCharging() {
        return this.isACCharging;
    }
}
