package com.ralneza.libguard.util

import com.ralneza.libguard.data.AppInfo

/**
 * The phone's lock; its state and the apps it lets through are kept in the guard's preferences.
 */
class LockManager private constructor() {

    /**
     * 解锁; relock 为 true 时立即重新锁定
     */
    fun unlock(relock: Boolean) {
        guardSp.edit().putBoolean("locked", relock).apply()
    }

    /**
     * 刷新锁定时放行的应用
     */
    fun refreshWhiteList(list: List<AppInfo>) {
        guardSp.edit().putStringSet("lock_pass_list", list.map { it.pkgName }.toSet()).apply()
    }

    companion object {
        val instance: LockManager by lazy { LockManager() }
    }
}
