/*
 * Stores the VIP level as an int under "vip" in the guard preferences.
 */
package com.ralneza.libguard.util

object SpHelper {

    fun setVip(vip: Int) {
        guardSp.edit().putInt("vip", vip).apply()
    }
}
