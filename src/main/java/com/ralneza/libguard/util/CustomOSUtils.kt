package com.ralneza.libguard.util

/**
 * Reads the phone's custom OS (name, version, ColorOS type) from its system properties.
 */
object CustomOSUtils {

    fun getCustomOS(brand: String?): String = when (brand?.uppercase()) {
        "HUAWEI", "HONOR" -> when {
            prop("hw_sc.build.platform.version").isNotEmpty() -> "HarmonyOS"
            prop("ro.build.version.emui").isNotEmpty() -> "EMUI"
            else -> ""
        }
        "XIAOMI" -> if (prop("ro.miui.ui.version.name").isNotEmpty()) "MIUI" else ""
        "VIVO" -> prop("ro.vivo.os.name")
        "OPPO" -> if (getColorOsVersion().isNotEmpty()) "ColorOS" else ""
        else -> ""
    }

    fun getCustomOSVersion(brand: String?): String = when (getCustomOS(brand)) {
        "" -> ""
        "HarmonyOS" -> prop("hw_sc.build.platform.version")
        "EMUI" -> prop("ro.build.version.emui")
        "MIUI" -> prop("ro.miui.ui.version.name")
        "ColorOS" -> getColorOsVersion()
        else -> prop("ro.vivo.os.version")
    }

    /** e.g. "V12.1" */
    fun getColorOsVersion(): String = prop("ro.build.version.opporom")

    /** The type letter of a display id such as "PFFM10_11_A.17": "A". */
    fun getColorOsTypeValue(): String = colorOsType()?.get(1) ?: ""

    /** The type version of a display id such as "PFFM10_11_A.17": 17. */
    fun getColorOsTypeVersion(): Long = colorOsType()?.get(2)?.toLong() ?: 0L

    private fun colorOsType() = Regex("_([A-Z]+)\\.(\\d+)$").find(prop("ro.build.display.id"))?.groupValues

    private fun prop(key: String): String = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String
    } catch (e: Exception) {
        ""
    }
}
