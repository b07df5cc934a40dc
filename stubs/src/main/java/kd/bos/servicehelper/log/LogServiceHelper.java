// Stand-in for the host platform's operation log service: keeps the entries in-process.
package kd.bos.servicehelper.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    private static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();

    public static void addLog(AppLogInfo logInfo) {
        LOGS.add(logInfo);
    }

    /** The entries written so far, oldest first. */
    public static List<AppLogInfo> logs() {
        return LOGS;
    }
}
