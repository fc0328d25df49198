// Stand-in for the antivirus SDK's per-app legit result (com.c.a.b.c_2).
package com.c.a.b;

import com.antivirus.sdk.bean.LegitState;

public class c_2 {
    private final LegitState legitState;

    public c_2(LegitState legitState) {
        this.legitState = legitState;
    }

    public LegitState getLegitState() {
        return legitState;
    }
}
