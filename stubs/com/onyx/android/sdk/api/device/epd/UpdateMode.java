// Stand-in for the Onyx e-ink SDK's UpdateMode (a device library that no registry serves): only the
// two modes that MainActivity and OnyxEpdHelper look up. Test class path only.
package com.onyx.android.sdk.api.device.epd;

public enum UpdateMode {
    DU,
    REGAL
}
