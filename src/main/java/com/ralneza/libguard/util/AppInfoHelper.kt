/*
 * Lists installed packages as AppInfo name-only entries; needs initGuard to have set appContext.
 */
package com.ralneza.libguard.util

import com.ralneza.libguard.data.AppInfo

object AppInfoHelper {

    /**
     * 获取已安装应用
     */
    fun getAllAppInfo(): List<AppInfo> =
        appContext.packageManager.getInstalledPackages(0).map { AppInfo(it.packageName) }
}
