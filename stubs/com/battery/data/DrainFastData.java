// Stand-in for the battery-stats SDK's drain alert data (com.battery.data.DrainFastData).
package com.battery.data;

public class DrainFastData {
    /** Package name of the app draining the battery. */
    public String detail;

    public DrainFastData(String detail) {
        this.detail = detail;
    }
}
