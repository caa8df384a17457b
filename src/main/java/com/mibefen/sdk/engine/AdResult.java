package com.mibefen.sdk.engine;

import java.util.LinkedHashSet;
import java.util.Set;

/** The outcome of verifying one ad: its state and the reasons of the rules that matched it. */
public class AdResult {
    private AdStateResult adStateResult;
    private final Set<AdBlockReason> reasons = new LinkedHashSet<>();

    public AdResult(AdStateResult adStateResult) {
        this.adStateResult = adStateResult;
    }

    public AdStateResult getAdStateResult() {
        return adStateResult;
    }

    /** A block outweighs a verification; UNKNOWN never replaces a known state. */
    public void changeAdStateIfNeeded(AdStateResult state) {
        if (state == null || state == AdStateResult.UNKNOWN || adStateResult == AdStateResult.BLOCKED) return;
        adStateResult = state;
    }

    public void addReason(AdBlockReason reason) {
        if (reason != null) reasons.add(reason);
    }

    public AdBlockReason[] getBlockReasons() {
        return reasons.toArray(new AdBlockReason[0]);
    }
}
