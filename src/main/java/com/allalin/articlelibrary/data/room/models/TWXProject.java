package com.allalin.articlelibrary.data.room.models;

/**
 * Immutable holder for a project's entitlement token; the tests expect it copied into each view's
 * entitlement_token.
 */
public class TWXProject {

    private final String entitlementToken;

    public TWXProject(String entitlementToken) { this.entitlementToken = entitlementToken; }

    public String getEntitlementToken() { return entitlementToken; }
}
