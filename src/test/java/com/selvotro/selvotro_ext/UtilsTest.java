/*
 * Checks the device, environment, file, time, case and clipboard helpers of Utils against an
 * activity hosted by Robolectric. Before each test the app is launched, the secure ANDROID_ID
 * setting gets a known value and utils is bound to the activity, so the helpers read configured
 * device state. Expected values either come from Robolectric configuration (qualifiers,
 * ShadowBuild, shadow external dirs, settings) or are recomputed on the host JVM, as for the
 * network addresses.
 */
package com.selvotro.selvotro_ext;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.selvotro.skylore.AppActivity;
import com.selvotro.skylore.StartApp;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.Checksum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private AppActivity activity;
    private Utils utils = new Utils();

    @Before
    public void start() throws Exception {
        activity = StartApp.launch().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        utils.init(activity);
    }

    /**
     * Returns the messages ShadowLog captured for the tag, in logged order.
     */
    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    @Config(qualifiers = "de-rDE-w360dp-h640dp-xhdpi")
    public void deviceAndEnvironmentQueries() throws Exception {
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setManufacturer("Google");
        AndroidInfo info = utils.getAndroidInfo();
        assertEquals("a1b2 720x1280 320.0 de_DE", info.androidId + " " + info.widthPixels + "x" + info.heightPixels + " "
                + info.xdpi + " " + info.localeLanguage + "_" + info.localeCountry);
        assertEquals("Pixel 9 Google com.selvotro.skylore", utils.getDeviceModel() + " " + utils.getDeviceManufacturer() + " " + Utils.getAppPackageName());
        // A GUID must survive a round trip through UUID parsing unchanged, which pins it to the
        // lowercase hyphenated form, and two calls must differ.
        String guid = Utils.createGuidString();
        assertEquals(guid, UUID.fromString(guid).toString());
        assertNotEquals(guid, Utils.createGuidString());

        // With no extras the list is empty. Extras are then flattened to key, value pairs: the int
        // 7 becomes "7" and the null-valued "z" is left out.
        assertEquals(List.of(), utils.getCommandLineArgs());
        activity.setIntent(new Intent().putExtra("a", "1").putExtra("n", 7).putExtra("z", (String) null));
        assertEquals(List.of("a", "1", "n", "7"), utils.getCommandLineArgs());

        // The expected list is built from the host's own interfaces in enumeration order, keeping
        // each non-loopback address.
        assertEquals(Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(n -> Collections.list(n.getInetAddresses()).stream()).filter(a -> !a.isLoopbackAddress())
                .map(InetAddress::getHostAddress).collect(Collectors.toList()), utils.getIPAdressList());

        utils.logStrList(List.of("x", "y"));
        utils.printHashMap(new HashMap<>(Map.of("k", 1)));
        // Only the last five lines are compared, since earlier work may have logged under the same
        // tag.
        List<String> lines = log("cocos2d-x.utils");
        assertEquals(List.of("logStrList begin", "x", "y", "logStrList end", "map={k=1}"), lines.subList(lines.size() - 5, lines.size()));
        // Each method of the given class is logged under the given tag as its name, " - " and a
        // JVM descriptor whose class names use dots, e.g. ByteBuffer as Ljava.nio.ByteBuffer;.
        Utils.getSignatures("sig", Checksum.class);
        assertTrue(log("sig").containsAll(List.of("getValue - ()J", "update - ([BII)V", "update - (Ljava.nio.ByteBuffer;)V")));
    }

    @Test
    public void obbFileInAnyObbDir() throws Exception {
        // Null is returned both before any external dir is added and after two are added but hold
        // no OBB file.
        assertNull(utils.getFileFromObb());
        ShadowEnvironment.addExternalDir("sd1");
        ShadowEnvironment.addExternalDir("sd2");
        File[] dirs = activity.getObbDirs();
        assertNull(utils.getFileFromObb());
        String name = "main.2010001.com.selvotro.skylore.obb";
        // A directory with the OBB name in the first dir is not accepted, while the regular file
        // in the second is: the search goes past the first dir and counts only files.
        assertTrue(new File(dirs[0], name).mkdirs());
        File obb = new File(dirs[1], name);
        assertTrue(obb.createNewFile());
        assertEquals(obb.getAbsolutePath(), utils.getFileFromObb());
    }

    // External cache unless installed under /data/app; a vanished one is chosen again.
    @Test
    public void cacheDirChoice() {
        String external = activity.getExternalCacheDir().getAbsolutePath();
        assertEquals(external, utils.getCacheDir());
        // Points the loaded package's resource dir under /data/app. The earlier choice is still
        // returned while its directory exists.
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity.getBaseContext(), "mPackageInfo"), "mResDir", "/data/app/x/base.apk");
        assertEquals(external, utils.getCacheDir());
        assertTrue(new File(external).delete());
        // Once the external dir is deleted the choice is made again, and with the /data/app
        // install path it now gives the internal cache dir.
        assertEquals(activity.getCacheDir().getAbsolutePath(), utils.getCacheDir());
    }

    @Test
    public void utcTimeByClockFormat() {
        // 47100 seconds is 13:05 UTC. Under Tokyo (UTC+9) a local-zone result would read 22:05, so
        // the expected 13:05 shows the value is formatted in UTC. The finally restores the zone
        // for later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // With TIME_12_24 unset both give 12-hour text. After it is set to "24" both give
            // 24-hour text, so with false the internal variant follows the same setting.
            assertEquals("1:05 PM 1:05 PM", utils.formatUtcTimeHoursMinutes(47100) + " " + utils.formatUtcTimeHoursMinutesInternal(47100, false));
            Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "24");
            assertEquals("13:05 13:05", utils.formatUtcTimeHoursMinutes(47100) + " " + utils.formatUtcTimeHoursMinutesInternal(47100, false));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void caseHelpersAndClipboard() {
        // Upper-casing uses full mappings, so ß becomes SS and the digraph ǆ becomes Ǆ.
        // Lower-casing turns titlecase ǅ into ǆ.
        assertEquals("STRASSE Ǆ", new String(utils.stringToUpper("straße ǆ".getBytes(UTF_8)), UTF_8));
        assertEquals("àé ǆ", new String(utils.stringToLower("ÀÉ ǅ".getBytes(UTF_8)), UTF_8));
        // Capitalising keeps empty input empty and skips leading spaces. It raises the first
        // letter and the first one after "." or "?", but not one after a plain space. It uses
        // titlecase (ǆ to ǅ) and handles a letter outside the BMP (𐐨 to 𐐀).
        for (String[] c : new String[][] {{"", ""}, {"hello world.bye", "Hello world.Bye"}, {"  ǆx? 𐐨y", "  ǅx? 𐐀y"}})
            assertEquals(c[1], new String(utils.stringCapitalize(c[0].getBytes(UTF_8)), UTF_8));
        utils.copyToClipboard("héllo".getBytes(UTF_8));
        // The copy runs on the main thread, so the looper must be idled before the clip is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("héllo", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }
}
