/*
 * Installs, once when the class loads, a TraceLog formatter that writes each stack frame as
 * class.method, then the source file and line, then optional bracketed version info. It then
 * exposes logging and stack-trace formatting through TraceLog. The version info comes from the
 * class and package lookups. A code location L and package version V give " [L:V]", or " [L]" when
 * L already contains V; V alone gives " [V]"; with neither, or with an unknown class, nothing is
 * added.
 */
package log;

import logging.IClassLookup;
import logging.IPackageLookup;
import logging.StackTraceFormatter;
import logging.TraceLog;

public class ErrorLogger {

    /**
     * Field initializers run before the static block below, so both lookups exist before the
     * formatter is installed.
     */
    static IPackageLookup packageLookup = new PackageLookup();
    static IClassLookup classLookup = new ClassLookup();

    static {
        TraceLog.setFormatter(new StackTraceFormatter() {
            @Override
            public String getPrefix(StackTraceElement element) {
                // Frames get no prefix.
                return "";
            }

            @Override
            public String getVersionInfo(StackTraceElement element) {
                StringBuilder sb = new StringBuilder();

                // If the class cannot be found, the frame gets no version info.
                Class<?> clz = classLookup.findClass(element.getClassName());
                if (clz != null) {
                    String cloneVersioning = TraceLog.getCodeLocation(clz);
                    String clonePackageName = TraceLog.getPackageName(element.getClassName());
                    String clonePackageVersion = TraceLog.getPackageVersion(packageLookup, clz, clonePackageName);

                    if ((cloneVersioning != null) || (clonePackageVersion != null)) {
                        sb.append(" [");
                        if (cloneVersioning != null) {
                            sb.append(cloneVersioning);
                        } else {
                            sb.append(clonePackageVersion);
                        }
                        if ((cloneVersioning != null) && (clonePackageVersion != null)) {
                            if (!cloneVersioning.contains(clonePackageVersion)) {
                                sb.append(":");
                                sb.append(clonePackageVersion);
                            }
                        }
                        sb.append("]");
                    }
                }

                return sb.toString();
            }

            @Override
            public String formatElement(StackTraceElement element, boolean includeVersioning) {
                StringBuilder sb = new StringBuilder();

                sb.append(element.getClassName());
                sb.append(".");
                sb.append(element.getMethodName());

                // Native frames show "(Native Method)" and frames with no file name show "(Unknown
                // Source)"; a negative line number leaves out the colon and number, as in
                // a.B.run(B.java) instead of a.B.run(B.java:42).
                if (element.isNativeMethod()) {
                    sb.append(nativeMethodText());
                } else if ((element.getFileName() != null) && (element.getFileName().length() > 0)) {
                    sb.append("(");
                    sb.append(element.getFileName());
                    if (element.getLineNumber() >= 0) {
                        sb.append(":");
                        sb.append(element.getLineNumber());
                    }
                    sb.append(")");
                } else {
                    sb.append(unknownSourceText());
                }

                // Append the version info if requested
                if (includeVersioning) {
                    sb.append(getVersionInfo(element));
                }

                return sb.toString();
            }

            public String nativeMethodText() {
                return "(Native Method)";
            }

            public String unknownSourceText() {
                return "(Unknown Source)";
            }
        });
    }

    /**
     * Calling any static method loads the class, so the formatter is in place before the first
     * message.
     */
    public static void log(String message) {
        TraceLog.log(message);
    }

    /**
     * Uses the formatter installed above.
     */
    public static String format(Throwable e) {
        return TraceLog.getStackTraceString(e);
    }
}
