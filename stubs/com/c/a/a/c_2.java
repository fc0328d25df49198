// Stand-in for the antivirus SDK's legit-scan result (com.c.a.a.c_2).
package com.c.a.a;

import java.util.List;

public class c_2 {
    private final List<com.c.a.b.c_2> appLegitList;

    public c_2(List<com.c.a.b.c_2> appLegitList) {
        this.appLegitList = appLegitList;
    }

    public List<com.c.a.b.c_2> getAppLegitList() {
        return appLegitList;
    }
}
