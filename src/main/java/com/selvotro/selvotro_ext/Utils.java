/*
 * Gathers Android-side helpers that all act on one activity held in a static field: package and
 * device queries, cache and expansion-file paths, UTF-8 text case changes, clipboard and keyboard
 * dialogs, time formatting and method descriptors built by reflection. init or initStatic must run
 * before any method that reads mActivity, and only init also chooses the cache directory and
 * builds the AndroidInfo. Text comes in and goes out as UTF-8 byte arrays, decoded to String on
 * entry and encoded back on return. Work on views or the clipboard is posted with runOnUiThread,
 * so the dialog fields change only after the calling method has returned.
 */
package com.selvotro.selvotro_ext;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.util.Predicate;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.fmod.FMOD;

@SuppressWarnings("unused")
public class Utils {
    private static final String TAG = "cocos2d-x.utils";
    /**
     * Static and shared by every Utils instance and the static helpers; init and initStatic both
     * overwrite it, and getAppPackageName reads it with no null check, so one of them must run
     * first.
     */
    private static Cocos2dxActivity mActivity = null;
    /**
     * Absolute path chosen by selectCacheDir during init; getCacheDir chooses it again when that
     * directory no longer exists.
     */
    private String _cacheDirPath;

    /**
     * Most recent keyboard dialog, replaced on the UI thread by each KeyboardShow; KeyboardDismiss
     * and KeyboardSetTextPlaceholder return early while it is still null.
     */
    private SoftwareKeyboardDialog _textWithKeyboard = null;
    private MultilineTextDialog _multilineDialog = null;

    public AndroidInfo info;

    /**
     * mActivity is stored before selectCacheDir runs because selectCacheDir reads the application
     * context from it.
     */
    public void init(Cocos2dxActivity activity) {
        mActivity = activity;
        selectCacheDir();

        info = new AndroidInfo(activity);
    }

    /**
     * Sets the shared activity and starts FMOD with it, but picks no cache directory and builds no
     * AndroidInfo, so getCacheDir and getAndroidInfo still depend on init.
     */
    public static void initStatic(Cocos2dxActivity activity) {
        mActivity = activity;
        Log.i(TAG, "org.fmod.FMOD.init");
        FMOD.init(activity);
    }

    /**
     * Builds the expansion file name from the installed versionCode and package name, e.g. version
     * 12 of package p gives "main.12.p.obb", and returns the absolute path of the first obb
     * directory holding it as a regular file; null when the package lookup fails, there are no obb
     * directories, or none holds the file.
     */
    @Keep
    public String getFileFromObb() {
        String pkgName = mActivity.getPackageName();
        int version;
        try {
            PackageManager pm = mActivity.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
            version = pkgInfo.versionCode;
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getObb() => NameNotFoundException");
            return null;
        }
        String obbName = "main." + version + "." + pkgName + ".obb";
        File[] externDirs = mActivity.getObbDirs();

        if (externDirs == null || externDirs.length == 0)
            return null;

        Log.i(TAG, "obbName() => " + obbName);
        // Null entries are skipped, and a SecurityException on one directory only moves the scan
        // on to the next.
        for (File obbDir : externDirs) {
            try {
                if (obbDir == null)
                    continue;
                Log.i(TAG, "obbDir() => " + obbDir.getAbsolutePath());
                if (obbDir.isDirectory()) {
                    final File obbFile = new File(obbDir, obbName);
                    if (obbFile.isFile()) {
                        String obbPath = obbFile.getAbsolutePath();
                        Log.i(TAG, "getObb() => " + obbPath);
                        return obbPath;
                    }
                }
            } catch (SecurityException e) {
            }
        }

        return null;
    }

    /**
     * Decodes text and placeholder on the calling thread, then creates and shows a new dialog on
     * the UI thread; the field points to it only once that Runnable has run, so a dismiss sent
     * straight after may still find the earlier dialog or null.
     */
    @Keep
    void KeyboardShow(byte[] textblock, final int type, final int text_len_limit, final boolean send_button, final byte[] placeholderBytes) {
        final String text = new String(textblock, StandardCharsets.UTF_8);
        final String textPlaceholder = new String(placeholderBytes, StandardCharsets.UTF_8);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                _textWithKeyboard = new SoftwareKeyboardDialog(mActivity);
                _textWithKeyboard.show(text, type, text_len_limit, send_button, textPlaceholder);
            }
        });
    }

    /**
     * Returns at once when no keyboard dialog has been created yet; otherwise the hide and dismiss
     * are posted to the UI thread.
     */
    @Keep
    void KeyboardDismiss() {
        if (_textWithKeyboard == null)
            return;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                _textWithKeyboard.hideAndDismiss(true);
            }
        });
    }

    /**
     * Same early return as KeyboardDismiss; the placeholder is decoded before posting, and only
     * the dialog update happens on the UI thread.
     */
    @Keep
    void KeyboardSetTextPlaceholder(final byte[] value) {
        if (_textWithKeyboard == null)
            return;
        final String textPlaceholder = new String(value, StandardCharsets.UTF_8);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                _textWithKeyboard.setTextPlaceholder(textPlaceholder);
            }
        });
    }

    /**
     * Like KeyboardShow but with no input type or send-button flag; a fresh dialog is created and
     * shown on the UI thread each call.
     */
    @Keep
    void MultilineTextDialogShow(byte[] textblock, final int text_len_limit, final byte[] placeholderBytes) {
        final String text = new String(textblock, StandardCharsets.UTF_8);
        final String textPlaceholder = new String(placeholderBytes, StandardCharsets.UTF_8);

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                _multilineDialog = new MultilineTextDialog(mActivity);
                _multilineDialog.show(text, text_len_limit, textPlaceholder);
            }
        });
    }

    @Keep
    void printHashMap(HashMap<String, Object> map) {
        Log.i(TAG, "map=" + map.toString());
    }

    /**
     * Flattens the launch intent's extras into alternating key and value entries, e.g. extras
     * {level=3} give ["level", "3"]; null values are dropped, non-strings go through toString, and
     * an intent without extras yields an empty list.
     */
    @Keep
    public List<String> getCommandLineArgs() {
        List<String> result = new ArrayList<String>();
        Bundle bundle = mActivity.getIntent().getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Object obj = bundle.get(key);
                if (obj == null) {
                    continue;
                }
                String strValue;
                if (obj instanceof String) {
                    strValue = bundle.getString(key);
                } else {
                    strValue = obj.toString();
                }
                result.add(key);
                result.add(strValue);
                Log.e(TAG, "getCommandline key=" + key + " value=" + strValue);
            }
        }
        return result;
    }

    @Keep
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Keep
    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Keeps the internal cache directory when the APK path starts with /data/app; otherwise takes
     * the first writable external cache directory, or the internal one when none is writable. Free
     * space is logged in megabytes by integer division, so under 1 MB shows as 0.
     */
    private void selectCacheDir() {
        Context ctx = mActivity.getApplicationContext();
        String packageResPath = ctx.getPackageResourcePath();
        Log.i(TAG, "selectCacheDir packagePath=" + packageResPath);
        File mainFilesDir = ctx.getCacheDir();
        Log.i(TAG, "selectCacheDir internal cache=" + mainFilesDir.getAbsolutePath() + " canWrite=" + mainFilesDir.canWrite() + " free=" + mainFilesDir.getFreeSpace() / (1024 * 1024) + " Mb");
        File mainExtDir = null;
        _cacheDirPath = null;
        if (packageResPath.startsWith("/data/app")) {
            // installed on internal storage: keep the internal cache dir
        } else {
            // Entries in this array can be null when that storage is unavailable, hence the skip
            // below.
            File cacheDirs[] = ctx.getExternalCacheDirs();
            for (File cacheDir : cacheDirs) {
                if (cacheDir == null)
                    continue;
                Log.i(TAG, "selectCacheDir getExternalCacheDirs(...)=" + cacheDir.getAbsolutePath() + " canWrite=" + cacheDir.canWrite() + " free=" + cacheDir.getFreeSpace() / (1024 * 1024) + " Mb");
                if (!cacheDir.canWrite())
                    continue;
                // Only the first writable directory is kept; later ones are only logged.
                if (mainExtDir == null) {
                    mainExtDir = cacheDir;
                }
            }
            if (mainExtDir == null) {
                mainExtDir = ctx.getCacheDir();
            }
            mainFilesDir = mainExtDir;
        }
        _cacheDirPath = mainFilesDir.getAbsolutePath();
        Log.i(TAG, "selectCacheDir use dir=" + _cacheDirPath);
    }

    /**
     * When the chosen directory has vanished, selectCacheDir runs again and the newly chosen path
     * is returned instead.
     */
    @Keep
    public String getCacheDir() {
        File cacheDir = new File(_cacheDirPath);
        if (!cacheDir.exists()) {
            Log.i(TAG, "getCacheDir Directory ='" + _cacheDirPath + "' not found");
            selectCacheDir();
        }
        return _cacheDirPath;
    }

    /**
     * Returns the text form of every non-loopback address on every interface, of any address
     * family; a SocketException stops the scan and returns whatever was collected so far.
     */
    @Keep
    public List<String> getIPAdressList() {
        List<String> result = new ArrayList<String>();
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                Enumeration enumIpAddr = intf.getInetAddresses();

                boolean bFirstINETInterface = true;
                // The flag turns false after the first pass, so each interface name is logged
                // once, and only for interfaces with at least one address.
                for (; enumIpAddr.hasMoreElements(); bFirstINETInterface = false) {
                    if (bFirstINETInterface) {
                        Log.i(TAG, "INET Interface.getDisplayName(): " + intf.getDisplayName());
                    }
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (inetAddress.isLoopbackAddress()) {
                        continue;
                    }
                    String address = inetAddress.getHostAddress();
                    result.add(address);
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Keep
    public AndroidInfo getAndroidInfo() {
        return info;
    }

    @Keep
    public void logStrList(List<String> list) {
        Log.i(TAG, "logStrList begin");
        for (String s : list) {
            Log.i(TAG, s);
        }
        Log.i(TAG, "logStrList end");
    }

    /**
     * Loads the class by name and calls its no-argument constructor, returning null when the class
     * is absent or cannot be instantiated. The cast to T is unchecked, so a wrong T shows up as a
     * ClassCastException where the caller assigns the result.
     */
    public static <T> T newPluginInstance(String className) {
        T plugin = null;
        try {
            @SuppressWarnings("unchecked")
            Class<T> pluginClass = (Class<T>) Class.forName(className);
            plugin = pluginClass.newInstance();
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "newPluginInstance fail: Class '" + className + "' not found.");
        } catch (IllegalAccessException | ExceptionInInitializerError | java.lang.InstantiationException e) {
            e.printStackTrace();
        }
        return plugin;
    }

    /**
     * toUpperCase uses the default locale, so results can vary with device language, and the byte
     * length can change, e.g. "ß" becomes "SS".
     */
    @Keep
    byte[] stringToUpper(byte[] textblock) {
        String src = new String(textblock, StandardCharsets.UTF_8);
        String dest = src.toUpperCase();
        return dest.getBytes(StandardCharsets.UTF_8);
    }

    @Keep
    byte[] stringToLower(byte[] textblock) {
        String src = new String(textblock, StandardCharsets.UTF_8);
        String dest = src.toLowerCase();
        return dest.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Title-cases the first non-space code point of the text and the first one after each
     * other-punctuation mark such as '.', ',' or '!', leaving the rest as is; e.g. "hi. yo, ok"
     * becomes "Hi. Yo, Ok". A digit in that spot also clears the flag without changing, and a
     * hyphen does not set it.
     */
    @Keep
    byte[] stringCapitalize(byte[] textblock) {
        String src = new String(textblock, StandardCharsets.UTF_8);
        int slen = src.length();
        if (slen == 0) {
            return src.getBytes(StandardCharsets.UTF_8);
        }
        Predicate<Integer> isOtherPunctuationPredicate =
                codePoint -> Character.getType(codePoint) == Character.OTHER_PUNCTUATION;
        StringBuilder sb = new StringBuilder(slen);
        int i = 0;
        int codePoint;
        boolean capitalizeNext = true;
        // Walks by code point and advances by charCount, so a surrogate pair is treated as one
        // character.
        while (i < slen) {
            codePoint = src.codePointAt(i);
            if (isOtherPunctuationPredicate.test(codePoint)) {
                sb.appendCodePoint(codePoint);
                capitalizeNext = true;
            } else if (capitalizeNext && !Character.isSpaceChar(codePoint)) {
                codePoint = Character.toTitleCase(codePoint);
                sb.appendCodePoint(codePoint);
                capitalizeNext = false;
            } else {
                sb.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }

        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The clip label is the literal "text/plain"; the clipboard service is fetched and set on the
     * UI thread.
     */
    @Keep
    void copyToClipboard(final byte[] value) {
        final String text = new String(value, StandardCharsets.UTF_8);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text/plain", text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    /**
     * Logs each method declared directly on clazz, not inherited ones, with its descriptor from
     * getSignature under the given tag.
     */
    public static void getSignatures(@NonNull String logTag, @NonNull Class<?> clazz) {
        for (final Method declaredMethod : clazz.getDeclaredMethods()) {
            Log.i(logTag, declaredMethod.getName() + " - " + getSignature(declaredMethod));
        }
    }

    /**
     * First reads the private "signature" field of Method and returns it when it holds a non-null
     * string; when the field is missing, inaccessible or null, builds a descriptor of the form
     * "(params)return" from the parameter and return types.
     */
    public static String getSignature(@NonNull Method method) {
        try {
            final Field field = Method.class.getDeclaredField("signature");
            field.setAccessible(true);
            final String sig = (String) field.get(method);
            if (sig != null) {
                return sig;
            }
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }

        final StringBuilder result = new StringBuilder();
        result.append("(");
        for (final Class<?> cls : method.getParameterTypes()) {
            // An empty array's toString is its class name, '@' and a hash, so the characters from
            // 1 up to '@' give the element descriptor: int yields "I", String yields
            // "Ljava.lang.String;" with dots.
            final String descriptor = Array.newInstance(cls, 0).toString();
            result.append(descriptor, 1, descriptor.indexOf('@'));
        }
        result.append(")");

        final String returnDescription;
        // void is handled apart because no array of void can be created, so the array trick below
        // cannot serve it.
        if (method.getReturnType() == Void.TYPE) {
            returnDescription = "V";
        } else {
            final String descriptor = Array.newInstance(method.getReturnType(), 0).toString();
            returnDescription = descriptor.substring(1, descriptor.indexOf('@'));
        }
        result.append(returnDescription);

        return result.toString();
    }

    /**
     * Returns a random UUID in its 36-character hyphenated text form.
     */
    @Keep
    public static String createGuidString() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    @Keep
    public static String getAppPackageName() {
        return mActivity.getPackageName();
    }

    /**
     * Formats the time of day of utcSecs in UTC, not the device zone, following the device's 12-
     * or 24-hour setting. On API 26 and up with allowSpecialSymb, the locale's best pattern is
     * used, which may order and pad fields differently; otherwise fixed patterns apply, e.g. 46800
     * seconds in 12-hour mode gives "1:00 PM" in English.
     */
    @Keep
    String formatUtcTimeHoursMinutesInternal(final long utcSecs, final boolean allowSpecialSymb) {
        final boolean bHour24 = DateFormat.is24HourFormat(mActivity);
        final Locale defaultLocale = Locale.getDefault();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && allowSpecialSymb) {
            Instant instant = Instant.ofEpochSecond(utcSecs);
            String localeTimeFormatString = bHour24 ? DateFormat.getBestDateTimePattern(defaultLocale, "H m") : DateFormat.getBestDateTimePattern(defaultLocale, "h m a");
            return instant.atZone(ZoneId.of("UTC")).format(DateTimeFormatter.ofPattern(localeTimeFormatString));
        } else {
            // Minutes are padded, so 3905 seconds formats as "1:05" in 24-hour mode.
            String pattern = bHour24 ? "H:mm" : "h:mm a";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, defaultLocale);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(new Date(utcSecs * 1000));
        }
    }

    /**
     * Always takes the locale-pattern branch where the API level allows.
     */
    @Keep
    public String formatUtcTimeHoursMinutes(final long utcSecs) {
        return formatUtcTimeHoursMinutesInternal(utcSecs, true);
    }

    /**
     * Looks for the system feature with a null name and returns its reqGlEsVersion, which holds
     * the major version in the upper 16 bits and the minor in the lower, e.g. 0x30002 for 3.2;
     * every other outcome returns 0x10000.
     */
    @SuppressWarnings("deprecation")
    private int getOpenGLESVersionFromPackageManager() {
        FeatureInfo[] featureInfos = mActivity.getPackageManager().getSystemAvailableFeatures();
        if (featureInfos != null && featureInfos.length > 0) {
            for (FeatureInfo featureInfo : featureInfos) {
                // Null feature name means this feature is the open gl es version feature.
                if (featureInfo.name == null) {
                    if (featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) {
                        return featureInfo.reqGlEsVersion;
                    } else {
                        return 0x10000; // Lack of property means OpenGL ES version 1
                    }
                }
            }
        } else {
            return 0x10000;
        }
        return 0x10000;
    }
}
