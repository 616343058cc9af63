/*
 * Values passed to FragmentChangeListener.changeFragment; reordering them changes their ordinal
 * values.
 */
package com.velvonix.app.util;

public enum FragmentType {
    Login, Home, StartOfDay, Load, Checklist,
    Weighbridge, Deliveries, PODSign, Returns,
    Break, Fuel, AddWork, EndLoadKilometres, EndOfDay, Camera, Email, PopBack, AddEmail, ChangeLogin, PalletsReturnSummary
}
