/*
 * Deletes stored unhandled security problems whose package is no longer installed, comparing each
 * problem's package name against the set of installed package names.
 */
package cleaner.brk.security5.scan;

import cleaner.brk.security5.manager.PackageInfoManager;
import cleaner.brk.security5.model.pojo.SecurityProblemInfo;
import cleaner.brk.security5.model.repo.SecurityProblemDao;

import java.util.List;
import java.util.Set;

/**
 * Task remove problems for uninstalled app.
 */
public class UninstalledProblemCleanTask extends BaseTask {

    @Override
    public void run() {
        List<SecurityProblemInfo> problems = SecurityProblemDao.getUnHandleProblem();
        // With no unhandled problems, the installed-package lookup is skipped.
        if (problems.size() <= 0) {
            return;
        }

        Set<String> installedPkgs;
        installedPkgs = PackageInfoManager.getInstance().getPkgNameOfInstalledApp(true);

        // Problems for packages that are still installed are left as they are.
        for (SecurityProblemInfo problemInfo : problems) {
            if (!installedPkgs.contains(problemInfo.packageName)) {
                SecurityProblemDao.removeProblemInfo(problemInfo, true);
            }
        }
    }
}
