/*
 * Describes one flagged app as an ActiveAndroid row in table security_problem that is also
 * Serializable. Only packageName, virusName and subType are columns; the other fields are kept in
 * memory only. createFromAppInfo fills a new instance from a scan result plus a risk level and
 * sub-type chosen by the caller.
 */
package cleaner.brk.security5.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.antivirus.sdk.bean.AppScanResult;
import com.antivirus.sdk.bean.LegitState;

import java.io.Serializable;

@Table(name = "security_problem")
public class SecurityProblemInfo extends Model implements Serializable {
    @Column(name = "packageName", notNull = true)
    public String packageName = "";

    @Column(name = "virusName")
    public String virusName = "";

    public String apkPath = "";
    public String description = "";
    public String remark = "";
    public String md5 = "";
    public String category = "";
    public LegitState legitState;
    public int riskLevel;

    @Column(name = "subType")
    public int subType;
    public boolean ignored;
    public boolean handled;

    public String[] summaryLines;
    public int score;

    /**
     * Leaves description, remark, ignored and handled at their defaults; every other field comes
     * from the scan result or from the two arguments.
     */
    public static SecurityProblemInfo createFromAppInfo(AppScanResult appScanResult, int riskLevel, int subType) {
        SecurityProblemInfo info = new SecurityProblemInfo();
        info.packageName = appScanResult.getPackageName();
        info.apkPath = appScanResult.getApkPath();
        info.virusName = appScanResult.getVirusNameInCloud();
        info.score = appScanResult.getScore();
        info.riskLevel = riskLevel;
        info.subType = subType;
        info.legitState = appScanResult.getLegitState();
        info.summaryLines = appScanResult.getSummary();
        info.category = appScanResult.getCategory();
        info.md5 = appScanResult.getMd5();
        return info;
    }
}
