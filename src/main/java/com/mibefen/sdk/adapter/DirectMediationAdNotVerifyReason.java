package com.mibefen.sdk.adapter;

/** Why a directly mediated ad got no verdict. */
public enum DirectMediationAdNotVerifyReason {
    TIMEOUT,
    AD_VALIDATED_ON_DISPLAY
}
