// Stand-in for the antivirus SDK's scan result (com.c.a.a.f): one AppScanResult per input
// package, in input order.
package com.c.a.a;

import com.antivirus.sdk.bean.AppScanResult;

import java.util.List;

public class f {
    private final List<AppScanResult> list;
    private final boolean success;

    public f(List<AppScanResult> list, boolean success) {
        this.list = list;
        this.success = success;
    }

    public List<AppScanResult> getList() {
        return list;
    }

    public boolean isSuccess() {
        return success;
    }
}
