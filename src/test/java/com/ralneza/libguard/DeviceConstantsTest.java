/*
 * Robolectric tests that fake a phone's maker, brand, model, SDK level and system properties, then
 * check which step config path and setting config name DeviceConstants picks. The path helper sets
 * every input and clears the old property overrides before each lookup, so the cases in one test
 * do not leak into each other.
 */
package com.ralneza.libguard;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.ralneza.libguard.constant.DeviceConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceConstantsTest {

    /** Makes the phone (props: system property keys and values in turn) and gives its step config path. */
    private static String path(String maker, String brand, String model, int sdk, String... props) {
        ShadowBuild.setManufacturer(maker);
        ShadowBuild.setBrand(brand);
        ShadowBuild.setModel(model);
        // SDK_INT is a final static field, so it is set through reflection rather than through
        // ShadowBuild.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // Clearing the overrides first stops a property from an earlier case, such as an EMUI
        // version, from steering the next case.
        ShadowSystemProperties.reset();
        // props holds key and value pairs, so i steps by 2; an odd count would throw on props[i +
        // 1].
        for (int i = 0; i < props.length; i += 2) {
            ShadowSystemProperties.override(props[i], props[i + 1]);
        }
        return DeviceConstants.INSTANCE.getConfigPathByModel();
    }

    @Test
    public void configPathsFitThePhone() {
        // The faked Xiaomi phone from the path call still applies when the setting config is read
        // on the next line.
        assertEquals("auto/mi/12/steps.json", path("Xiaomi", "Xiaomi", "2211133C", 35, "ro.miui.ui.version.name", "V14"));
        assertEquals("setting_item_xiaomi.json", DeviceConstants.INSTANCE.getSettingConfigByModel());
    }

    @Test
    public void makerSdkAndOsBranches() {
        String harmony = "hw_sc.build.platform.version";
        String emui = "ro.build.version.emui";
        // The same Huawei phone at SDK 29 gets the harmony folder when the platform version
        // property is set, and the plain huawei path when only the EMUI property is.
        assertEquals("auto/huawei/10/harmony/steps.json", path("HUAWEI", "HUAWEI", "ELS-AN00", 29, harmony, "2.0.0"));
        assertEquals("auto/huawei/steps.json", path("HUAWEI", "HUAWEI", "ELS-AN00", 29, emui, "EmotionUI_10.1.0"));
        // An HONOR maker at SDK 27 with EMUI 8 maps to the 8.1 emui folder.
        assertEquals("auto/huawei/8.1/emui/steps.json", path("HONOR", "HONOR", "COL-AL10", 27, emui, "EmotionUI_8.2.0"));
        // The Xiaomi cases differ by brand, model and SDK: a Redmi brand at 29 and a Redmi model
        // at 28 get their own folders, while MI 4 at 23 falls back to auto/mi.
        assertEquals("auto/mi/10/renmi/steps.json", path("Xiaomi", "Redmi", "M2004J7AC", 29));
        assertEquals("auto/mi/9/redmi/steps.json", path("Xiaomi", "Xiaomi", "Redmi Note 7", 28));
        assertEquals("auto/mi/steps.json", path("Xiaomi", "Xiaomi", "MI 4", 23));

        String vivoOs = "ro.vivo.os.name";
        String vivoVersion = "ro.vivo.os.version";
        // At SDK 31 the vivo path carries the OS name and version from the two properties, while
        // at SDK 30 with version 11.1 only the SDK folder appears.
        assertEquals("auto/vivo/12/funtouch13.0/steps.json",
                path("vivo", "vivo", "V2154A", 31, vivoOs, "Funtouch", vivoVersion, "13.0"));
        assertEquals("auto/vivo/11/steps.json", path("vivo", "vivo", "V2036A", 30, vivoOs, "Funtouch", vivoVersion, "11.1"));

        String color = "ro.build.version.opporom";
        String display = "ro.build.display.id";
        // For OPPO the letter and number after the last underscore of the display id choose the
        // folder: A.17 on SDK 31 has its own folder, but C.20 falls back to auto/oppo.
        assertEquals("auto/oppo/12/A/17/steps.json", path("OPPO", "OPPO", "PFFM10", 31, color, "V12.1", display, "PFFM10_11_A.17"));
        assertEquals("auto/oppo/steps.json", path("OPPO", "OPPO", "PFFM10", 31, color, "V12.1", display, "PFFM10_11_C.20"));
        assertEquals("auto/oppo/10/color7.1/F/25/steps.json",
                path("OPPO", "OPPO", "PCRM00", 29, color, "V7.1", display, "PCRM00_11_F.25"));
        assertEquals("auto/oppo/8.1/color5.2.1/A/44/steps.json",
                path("OPPO", "OPPO", "PAAT00", 27, color, "V5.2.1", display, "PAAT00_11_A.44"));
        // A maker with no branch of its own gets the huawei step path.
        assertEquals("auto/huawei/steps.json", path("Google", "google", "Pixel 8", 35));

        // Each row holds a maker and the name expected in its setting file; Google again maps to
        // huawei.
        String[][] settings = {{"HONOR", "huawei"}, {"vivo", "vivo"}, {"OPPO", "oppo"}, {"Google", "huawei"}};
        for (String[] maker : settings) {
            // Only the manufacturer changes here; brand, model and properties stay as the last
            // path call left them.
            ShadowBuild.setManufacturer(maker[0]);
            assertEquals("setting_item_" + maker[1] + ".json", DeviceConstants.INSTANCE.getSettingConfigByModel());
        }
    }
}
