/*
 * Picks the relative config paths for the current phone: a steps.json path built from the
 * manufacturer, SDK level, brand, model and the vendor OS name and version from CustomOSUtils, and
 * a settings file name chosen by manufacturer alone. getConfigPathByModel uppercases
 * Build.MANUFACTURER and hands it to one of four per-vendor builders, with Honor sharing the
 * Huawei one. Each builder starts from a vendor folder, appends SDK-level and sometimes OS-version
 * subfolders in a when that takes only its first matching branch, and then appends steps.json. A
 * branch that appends nothing therefore leaves the vendor's root steps.json. Nothing is cached:
 * Build and CustomOSUtils are read again on every call.
 */
package com.ralneza.libguard.constant

import android.os.Build
import android.text.TextUtils
import android.util.Log

import com.ralneza.libguard.util.CustomOSUtils

/**
 * Holds no mutable state, so its functions can be called in any order and as often as needed.
 */
object DeviceConstants {



    /**
     *  获取流程config路径
     */

    fun getConfigPathByModel(): String {
        //returns the manufacture of this device
        var manufacturer: String = Build.MANUFACTURER.uppercase()
        var model = Build.MODEL
        val sdkInt = Build.VERSION.SDK_INT


        val brand = Build.BRAND
        // os and osVersion here are looked up by Build.BRAND, but the builders look them up by the
        // uppercased manufacturer, so the logged values can differ from the ones that choose the
        // path.
        val os = CustomOSUtils.getCustomOS(brand)
        val osVersion = CustomOSUtils.getCustomOSVersion(brand)
        Log.i(
            "DeviceConstants",
            "getConfigPathByModel: manufacturer = $manufacturer, model = $model, sdkInt = $sdkInt, brand = $brand, os = $os, osVersion = $osVersion",
        )


        // Matching is on the uppercased manufacturer, so case does not matter: "Xiaomi" becomes
        // XIAOMI. Any manufacturer not listed gets the fixed auto/huawei/steps.json, which is the
        // same path the Huawei builder returns when it adds no subfolder.
        return when (manufacturer) {
            "HUAWEI" -> getConfigPathFromHuawei(manufacturer)
            "XIAOMI" -> getConfigPathFromXiaomi(manufacturer)
            "VIVO" -> getConfigPathFromVIVO(manufacturer)

            "OPPO" -> getConfigPathFromOppo(manufacturer)

            "HONOR" -> getConfigPathFromHuawei(manufacturer)

            else -> "auto/huawei/steps.json"
        }
    }

    /**
     * Builds auto/mi/<version>/steps.json. The when uses strict greater-than, so each branch
     * covers the level just above the named constant. For example, SDK 30 fails > R (30) and
     * passes > Q (29), which gives auto/mi/11/steps.json. At SDK 23 or below nothing is added and
     * the result is auto/mi/steps.json.
     */
    private fun getConfigPathFromXiaomi(phoneBrand: String?): String {
        val model = Build.MODEL
        val sdkInt = Build.VERSION.SDK_INT
        val deviceOS = CustomOSUtils.getCustomOS(phoneBrand)
        val deviceOSVersion = CustomOSUtils.getCustomOSVersion(phoneBrand)
        Log.d(
            "BABS",
            " phoneBrand $phoneBrand " +
                "  model $model version $sdkInt os $deviceOS osVersion $deviceOSVersion",
        )
        // phoneBrand is used only for the CustomOSUtils lookups and the log. The folder chosen
        // depends only on sdkInt, and in two branches on BRAND or MODEL.
        var configPath = "auto/mi/"
        when {
            sdkInt > Build.VERSION_CODES.R -> {
                //12系统
                configPath += "12/"
            }

            sdkInt > Build.VERSION_CODES.Q -> {
                //11系统
                configPath += "11/"
            }

            sdkInt > Build.VERSION_CODES.P -> {
                //10系统
                val brandCapital = Build.BRAND.uppercase()
                // On Android 10, Redmi detection uses exact equality on the uppercased Build.BRAND
                // and appends 10/renmi/ instead of 10/. The Android 9 branch below instead
                // searches the model name.
                if (TextUtils.equals(brandCapital, "REDMI"))
                    configPath += "10/renmi/"
                else
                    configPath += "10/"
            }

            sdkInt > Build.VERSION_CODES.O_MR1 -> {
                //9系统
                configPath += "9/"
                // Build.MODEL is a platform type, so the safe calls and ?: false treat a null
                // model as not Redmi. A model string containing redmi in any case matches after
                // uppercasing and adds redmi/ after 9/.
                val isRedmi = model?.uppercase()?.contains(XIAOMI.REDMI) ?: false
                if (isRedmi) configPath += "redmi/"
            }

            sdkInt > Build.VERSION_CODES.O -> {
                //8.1系统
                configPath += "8.1/"
            }

            sdkInt > Build.VERSION_CODES.N_MR1 -> {
                //8系统
                configPath += "8/"
            }

            sdkInt > Build.VERSION_CODES.N -> {
                //7.1系统
                configPath += "7.1/"
            }

            sdkInt > Build.VERSION_CODES.M -> {
                //7系统
                configPath += "7/"
            }

            else -> {
            }
        }
        // Added after the when, so every branch, including the empty else, produces a path ending
        // in steps.json.
        configPath += "steps.json"
        return configPath
    }

    /**
     * Same strict greater-than ladder as the Xiaomi builder, rooted at auto/vivo/. For example,
     * SDK 24 passes > M (23) and yields auto/vivo/7/steps.json, while SDK 23 or below yields
     * auto/vivo/steps.json.
     */
    private fun getConfigPathFromVIVO(phoneBrand: String?): String {
        val model = Build.MODEL
        val sdkInt = Build.VERSION.SDK_INT
        val deviceOS = CustomOSUtils.getCustomOS(phoneBrand)
        val deviceOSVersion = CustomOSUtils.getCustomOSVersion(phoneBrand)
        Log.d(
            "BABS",
            " phoneBrand $phoneBrand " +
                "  model $model version $sdkInt os $deviceOS osVersion $deviceOSVersion",
        )
        var configPath = "auto/vivo/"
        when {
            sdkInt > Build.VERSION_CODES.R -> {
                //12系统
                configPath += "12/"

                // OS name and version are joined with no separator before comparison, so the
                // subfolder is added only when the two strings together read exactly Funtouch13.0,
                // for example "Funtouch" plus "13.0". A null from either lookup is turned into the
                // text "null" by the concatenation and will not match.
                if (deviceOS + deviceOSVersion == VIVO.Funtouch_13) {
                    configPath += "funtouch13.0/"
                }
            }

            sdkInt > Build.VERSION_CODES.Q -> {
                //11系统
                configPath += "11/"
                // The same Funtouch check applies on Android 11, so both the 11 and 12+ folders
                // can gain funtouch13.0/.
                if (deviceOS + deviceOSVersion == VIVO.Funtouch_13) {
                    configPath += "funtouch13.0/"
                }
            }

            sdkInt > Build.VERSION_CODES.P -> {
                //10系统
                configPath += "10/"
            }

            sdkInt > Build.VERSION_CODES.O_MR1 -> {
                //9系统
                configPath += "9/"
            }

            sdkInt > Build.VERSION_CODES.O -> {
                //8.1系统
                configPath += "8.1/"
            }

            sdkInt > Build.VERSION_CODES.N_MR1 -> {
                //8系统
                configPath += "8/"
            }

            sdkInt > Build.VERSION_CODES.M -> {
                //7系统
                configPath += "7/"
            }

            else -> {
            }
        }
        configPath += "steps.json"
        return configPath
    }

    /**
     * Unlike the other builders, this ladder uses >=, so each branch starts at the named level:
     * SDK 31 matches S and SDK 30 matches R. No branch exists below N_MR1 (25), so older devices
     * get auto/oppo/steps.json.
     */
    private fun getConfigPathFromOppo(phoneBrand: String?): String {
        val model = Build.MODEL
        val sdkInt = Build.VERSION.SDK_INT
        val deviceOS = CustomOSUtils.getCustomOS(phoneBrand)
        val deviceOSVersion = CustomOSUtils.getCustomOSVersion(phoneBrand)
        // These three ColorOS values are read on every call and logged. colorOSType selects the
        // letter folder, and colorOSTypeVersion is compared as a Long against the numeric
        // thresholds below.
        val colorOSVersion = CustomOSUtils.getColorOsVersion()
        val colorOSType = CustomOSUtils.getColorOsTypeValue()
        val colorOSTypeVersion = CustomOSUtils.getColorOsTypeVersion()
        Log.d(
            "BABS",
            " phoneBrand $phoneBrand " +
                "  model $model version $sdkInt os $deviceOS osVersion $deviceOSVersion colorOs $colorOSVersion " +
                "colorOsType $colorOSType  colorOsTypeVersion $colorOSTypeVersion",
        )
        var configPath = "auto/oppo/"
        when {
            // If the OS version is V12.1 but the type is not A, the inner when has no else and
            // adds nothing. The result is then auto/oppo/steps.json, not the 12/A/17/ default.
            sdkInt >= Build.VERSION_CODES.S -> {
                //12系统
                if (deviceOSVersion == "V12.1") {

                    //12系统12.1版本
                    when (colorOSType) {
                        //12系统 ColorA版本
                        "A" -> {
                            // All three arms give 12/A/17/, so on this path the type version does
                            // not change the result.
                            configPath += when {
                                colorOSTypeVersion < 17 -> "12/A/17/"
                                colorOSTypeVersion == 17L -> "12/A/17/"
                                else -> "12/A/17/"
                            }
                        }
                    }
                } else {
                    //默认命名最新版本路径
                    configPath += "12/A/17/"
                }
            }

            sdkInt >= Build.VERSION_CODES.R -> {
                //11系统
                if (deviceOSVersion == "V11.1") {

                    //11系统11.1版本
                    when (colorOSType) {
                        //11系统 ColorC版本
                        "C" -> {
                            configPath += when {
                                // Example: type version 12 is under 20 and at least 8, giving
                                // 11/color11.1/C/8/. Version 5 or 25 falls to the else and gives
                                // 11/color11.1/C/20/. As with Android 12, a V11.1 device whose
                                // type is not C gets no subfolder.
                                colorOSTypeVersion < 20 && colorOSTypeVersion >= 8 -> "11/color11.1/C/8/"
                                else -> "11/color11.1/C/20/"
                            }
                        }
                    }
                } else {
                    //默认命名最新版本路径
                    configPath += "11/color11.1/C/20/"
                }
            }

            sdkInt >= Build.VERSION_CODES.Q -> {
                //10系统
                if (deviceOSVersion == "V7.1") {

                    //10系统7.1版本
                    when (colorOSType) {
                        //10系统 ColorF版本
                        "F" -> {
                            // Arms are checked top to bottom, so the ranges nest. Version 25 gives
                            // F/25/, version 22 fails the first arm and passes the second to give
                            // F/19/, and version 10 or 30 gives F/26/.
                            configPath += when {
                                colorOSTypeVersion < 26 && colorOSTypeVersion >= 25 -> "10/color7.1/F/25/"
                                colorOSTypeVersion < 26 && colorOSTypeVersion >= 19 -> "10/color7.1/F/19/"
                                colorOSTypeVersion < 26 -> "10/color7.1/F/26/"

                                else -> "10/color7.1/F/26/"
                            }
                        }

                        else -> configPath += "10/color7.1/F/26/"
                    }
                } else {
                    //默认命名最新版本路径
                    configPath += "10/color7.1/F/26/"
                }
            }

            sdkInt >= Build.VERSION_CODES.P -> {
                //9系统
                if (deviceOSVersion == "V6.1.2") {

                    //9系统6.1.2版本
                    when (colorOSType) {
                        //9系统 ColorA版本
                        "A" -> {
                            configPath += when {
                                colorOSTypeVersion < 29 -> "9/color6.1.2/A/29/"
                                colorOSTypeVersion == 29L -> "9/color6.1.2/A/29/"
                                else -> "9/color6.1.2/A/29/"
                            }
                        }

                        else -> configPath += "9/color6.1.2/A/29/"
                    }
                }
            }

            sdkInt >= Build.VERSION_CODES.O_MR1 -> {
                //8.1系统
                if (deviceOSVersion == "V5.2.1") {
                    //8.1系统5.2.1版本
                    when (colorOSType) {
                        //8.1系统 ColorA版本
                        "A" -> {
                            configPath += when {
                                // Example: type version 40 is under 54 but below 44, so it passes
                                // the second arm and gives 8.1/color5.2.1/A/34/. Version 60 gives
                                // A/54/.
                                colorOSTypeVersion < 54 && colorOSTypeVersion >= 44 -> "8.1/color5.2.1/A/44/"
                                colorOSTypeVersion < 54 && colorOSTypeVersion >= 34 -> "8.1/color5.2.1/A/34/"

                                else -> "8.1/color5.2.1/A/54/"
                            }
                        }

                        else -> configPath += "8.1/color5.2.1/A/54/"
                    }
                }
            }

            // Android 8.0 adds no subfolder and resolves to auto/oppo/steps.json.
            sdkInt >= Build.VERSION_CODES.O -> {
                //8系统
            }

            // Like 8.1, this checks for V5.2.1. Every arm and the non-A else give
            // 7.1/color5.2.1/A/29/, and any other OS version falls back to the root path.
            sdkInt >= Build.VERSION_CODES.N_MR1 -> {
                //7.1系统
                if (deviceOSVersion == "V5.2.1") {
                    //7.1系统5.2.1版本
                    when (colorOSType) {
                        //7.1系统 ColorA版本
                        "A" -> {
                            configPath += when {
                                colorOSTypeVersion < 29 -> "7.1/color5.2.1/A/29/"
                                colorOSTypeVersion == 29L -> "7.1/color5.2.1/A/29/"
                                else -> "7.1/color5.2.1/A/29/"
                            }
                        }

                        else -> configPath += "7.1/color5.2.1/A/29/"
                    }
                }
            }
        }

        // Every branch that appended nothing leaves auto/oppo/, so the result is
        // auto/oppo/steps.json.
        configPath += "steps.json"
        return configPath
    }

    /**
     * Also used for HONOR. Uses strict greater-than like the Xiaomi builder. A subfolder is added
     * only for specific pairs of SDK level and OS name, and every other case returns
     * auto/huawei/steps.json.
     */
    private fun getConfigPathFromHuawei(phoneBrand: String?): String {
        val model = Build.MODEL
        val sdkInt = Build.VERSION.SDK_INT
        val deviceOS = CustomOSUtils.getCustomOS(phoneBrand)
        val deviceOSVersion = CustomOSUtils.getCustomOSVersion(phoneBrand)
        Log.d(
            "BABS",
            " phoneBrand $phoneBrand " +
                "  model $model version $sdkInt os $deviceOS osVersion $deviceOSVersion",
        )
        var configPath = "auto/huawei/"
        when {
            // From Android 10 up, only HarmonyOS adds a folder, such as 12/harmony/. EMUI or any
            // other OS name on these levels falls back to the root steps.json.
            sdkInt > Build.VERSION_CODES.R -> {
                //12系统
                if (deviceOS == "HarmonyOS") {
                    //鸿蒙系统
                    configPath += "12/harmony/"
                } else if (deviceOS == "EMUI") {
                    //华为系统
                }
            }

            sdkInt > Build.VERSION_CODES.Q -> {
                //11系统
                if (deviceOS == "HarmonyOS") {
                    //鸿蒙系统
                    configPath += "11/harmony/"
                } else if (deviceOS == "EMUI") {
                    //华为系统
                }
            }

            sdkInt > Build.VERSION_CODES.P -> {
                //10系统
                if (deviceOS == "HarmonyOS") {
                    //鸿蒙系统
                    configPath += "10/harmony/"
                } else if (deviceOS == "EMUI") {
                    //华为系统
                }
            }

            // On Android 9 neither OS name adds a folder, so every Android 9 device here gets
            // auto/huawei/steps.json.
            sdkInt > Build.VERSION_CODES.O_MR1 -> {
                //9系统
                if (deviceOS == "HarmonyOS") {
                    //鸿蒙系统
                } else if (deviceOS == "EMUI") {
                    //华为系统
                }
            }

            // From Android 7 to 8.1, only EMUI adds a folder, such as 8.1/emui/. A device that
            // reports HarmonyOS on these levels gets the root path.
            sdkInt > Build.VERSION_CODES.O -> {
                //8.1系统
                if (deviceOS == "HarmonyOS") {
                    //鸿蒙系统
                } else if (deviceOS == "EMUI") {
                    //华为系统
                    configPath += "8.1/emui/"
                }
            }

            sdkInt > Build.VERSION_CODES.N_MR1 -> {
                //8系统
                if (deviceOS == "HarmonyOS") {
                    //鸿蒙系统
                } else if (deviceOS == "EMUI") {
                    //华为系统
                    configPath += "8/emui/"
                }
            }

            sdkInt > Build.VERSION_CODES.M -> {
                //7系统
                if (deviceOS == "HarmonyOS") {
                    //鸿蒙系统
                } else if (deviceOS == "EMUI") {
                    //华为系统
                    configPath += "7/emui/"
                }
            }
        }

        // Appended after the when, which has no else, so SDK 23 and below also end as
        // auto/huawei/steps.json.
        configPath += "steps.json"
        return configPath
    }

    /**
     * A lookup by manufacturer only, with no SDK or OS checks. HONOR and every unlisted
     * manufacturer share the Huawei settings file, matching the Huawei fallback in
     * getConfigPathByModel.
     */
    fun getSettingConfigByModel(): String {
        //returns the manufacture of this device
        val manufacturer: String = Build.MANUFACTURER.uppercase()

        return when (manufacturer) {
            "HUAWEI" -> "setting_item_huawei.json"
            "XIAOMI" -> "setting_item_xiaomi.json"
            "VIVO" -> "setting_item_vivo.json"
            "OPPO" -> "setting_item_oppo.json"
            // 华为
            "HONOR" -> "setting_item_huawei.json"

            else -> "setting_item_huawei.json"
        }
    }

    object HUAWEI

    object XIAOMI {
        /**
         * Matched as a substring of the uppercased Build.MODEL in the Xiaomi Android 9 branch, so
         * it must stay uppercase to match.
         */
        const val REDMI = "REDMI"
    }

    object OPPO {
        //oppo r11
        const val R11 = "OPPO R11"

        //oppo r11s
        const val R11s = "OPPO R11s"

        const val PFFM10 = "PFFM10"

        const val PCRM00 = "PCRM00"

        const val PAAT00 = "PAAT00"
    }

    object VIVO {
        /**
         * Compared against OS name plus OS version joined with no separator, so the case and
         * spacing here must match that joined string exactly.
         */
        const val Funtouch_13 = "Funtouch13.0"
    }
}
