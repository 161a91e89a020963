/*
 * Keeps the lock whitelist in the guard preferences as a Gson JSON array, plus a separate
 * package-name set. One lazily created instance is shared.
 */
package com.ralneza.libguard.util

import com.google.gson.Gson
import com.ralneza.libguard.data.AppInfo

/**
 * The stored whitelists, kept in the guard's preferences.
 */
class GuardDataHolder private constructor() {

    /**
     * Parsed anew on every read; when nothing is stored, "[]" yields an empty list.
     */
    val lockWhiteList: List<AppInfo>
        get() = Gson().fromJson(guardSp.getString("lock_white_list", "[]"), Array<AppInfo>::class.java).toList()

    fun updateLockWhiteList(list: List<AppInfo>) {
        guardSp.edit().putString("lock_white_list", Gson().toJson(list)).apply()
    }

    fun updateLockWhitePackageList(pkgList: Set<String>) {
        guardSp.edit().putStringSet("lock_white_pkg_list", pkgList).apply()
    }

    companion object {
        val instance: GuardDataHolder by lazy { GuardDataHolder() }
    }
}
