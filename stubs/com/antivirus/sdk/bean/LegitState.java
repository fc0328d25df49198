// Stand-in for the antivirus SDK's legit-state enum (com.antivirus.sdk.bean.LegitState).
package com.antivirus.sdk.bean;

public enum LegitState {
    /** Signed as expected, or no expectation known. */
    GOOD,
    /** Signed with a certificate other than the known one: a fake or repackaged app. */
    REPACKAGED
}
