/*
 * Finds a Package with Package.getPackage, using the name TraceLog.getPackageName derives from the
 * declaration.
 */
package log;

import logging.IPackageLookup;
import logging.TraceLog;

public class PackageLookup implements IPackageLookup {
    @Override
    public Package findPackage(ClassLoader loader, String packaDecl) {
        String packageName = TraceLog.getPackageName(packaDecl);

        return Package.getPackage(packageName);
    }
}
