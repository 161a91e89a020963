package com.ralneza.libguard.data

/** An app, known by its package name. */
data class AppInfo(val pkgName: String)

/** allowAppList's data: the whitelisted apps, null when the server sends none. */
data class ServerAppData(val applications: List<AppInfo>?)

/** finishTask's data. */
class FinishTaskData

/** The guard server's answer. */
data class GuardResponse<T>(val code: Int, val msg: String?, val data: T)
