package com.mibefen.sdk.configuration.model.adnetworks;

/** Settings that only carry a search depth ("md"). */
public class RefGenericConfigAdNetworksDetails extends RefConfigAdNetworksDetails {
}
