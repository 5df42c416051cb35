/*
 * Decides whether the current process is the app's main process: it finds this pid among the
 * running processes and compares that process's name with the package name.
 */
package com.lorvetor.sdk.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class MainProcessUtil {

    /** True when this process's name is the package name. */
    public static boolean isMainProcess(Context context) {
        List<ActivityManager.RunningAppProcessInfo> processes = context.getSystemService(ActivityManager.class).getRunningAppProcesses();
        // A null process list, or a pid that is not found, gives false, so an unknown state counts
        // as not the main process.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                if (processInfo.pid == Process.myPid()) {
                    // For example, a process named with a suffix after the package name, such as
                    // "pkg:push", is not the main process.
                    return context.getPackageName().equals(processInfo.processName);
                }
            }
        }
        return false;
    }
}
