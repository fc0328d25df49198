/*
 * Holds a battery reading: level, charging flag and plug source come through the constructor,
 * while voltage and scale are set afterwards by chainable setters that return the same object.
 */
package cleaner.brk.security5.model.events;

/**
 * 充电状态信息实体类
 */
public class BatteryInfo {
    public int level;
    public boolean charging = false;
    public int plugged = -1;
    public int voltage;
    public int scale;

    public BatteryInfo(int level, boolean charging, int plugged) {
        this.level = level;
        this.charging = charging;
        this.plugged = plugged;
    }
    public BatteryInfo setVoltage(int voltage){
        this.voltage = voltage;
        return this;
    }
    /**
     * Returns level unchanged, without dividing by scale.
     */
    public int batteryPercent() {
        return level;
    }
    public BatteryInfo setScale(int scale){
        this.scale = scale;
        return this;
    }
}
