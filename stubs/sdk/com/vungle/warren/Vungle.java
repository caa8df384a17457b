// Stand-in for the Vungle SDK 6 (not served by any registry): only the members this project calls.
package com.vungle.warren;

public final class Vungle {
    private static Consent ccpaStatus;

    private Vungle() {}

    public static void updateCCPAStatus(Consent status) { ccpaStatus = status; }

    public enum Consent { OPTED_IN, OPTED_OUT }
}
