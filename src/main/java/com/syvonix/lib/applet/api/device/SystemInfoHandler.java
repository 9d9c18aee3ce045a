/*
 * Gathers device, locale, screen and layout data into the JSON objects returned to applets for
 * system-info queries. The constructor captures values fixed for the activity's lifetime: density,
 * status bar height in dp, brand, model and app version. getSystemInfo and getSystemInfoSync read
 * the locale, font scale, orientation and current page again each time they run. Pixel sizes
 * become dp by dividing by density and rounding up. getSystemInfo reports one screen block built
 * from getScreenInfo, while getSystemInfoSync reports separate horizontal and vertical blocks,
 * with width and height swapped to suit each orientation. Both return null if building the JSON
 * throws.
 */
package com.syvonix.lib.applet.api.device;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.ext.context.ContextUtils;
import com.syvonix.lib.applet.ext.context.ScreenUtils;
import com.syvonix.lib.applet.ext.debug.DebugModeChecker;
import com.syvonix.lib.applet.main.FinAppContext;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.common.DeviceIdProvider;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.page.Page;
import com.syvonix.lib.applet.utils.AppInfoUtils;
import com.syvonix.lib.applet.utils.ThemeUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoHandler {

    private final FinAppHomeActivity activity;
    private FinAppContext appContext;
    private final Resources resources;
    /**
     * Density used for every px-to-dp conversion; for example 1080 px at density 3.0 is 360 dp.
     */
    private final float density;

    private final int statusBarHeight;
    private final String brand;
    private final String model;
    private final String systemVersion;
    private final String platform;
    private final String appVersion;
    private final String runtimeSdkVersion;
    private String frameworkVersion;

    public SystemInfoHandler(FinAppHomeActivity activity) {
        this.activity = activity;

        appContext = activity.getAppContext();
        resources = activity.getResources();
        density = resources.getDisplayMetrics().density;
        // Status bar height in dp, rounded up; for example 75 px at density 2.75 gives 27.27,
        // stored as 28.
        statusBarHeight = (int) Math.ceil(ContextUtils.getStatusBarHeight(activity) / density);

        brand = Build.BRAND;
        model = Build.MODEL;
        systemVersion = CommonKt.getAndroidSystemVersion();
        platform = "android";
        appVersion = AppInfoUtils.getVersionName(activity);
        runtimeSdkVersion = "2.40.5";
    }

    /**
     * Uses the container's navigation bar height unless the current page hides its bar, which
     * gives 0; with no page at all the container value is used.
     */
    private int getNavBarHeight() {
        int navBarHeight;
        Page page = activity.getCurrentPage();
        if (page == null) {
            navBarHeight = activity.finAppletContainer.getNavigationBarHeight();
        } else {
            if (!page.isNavigationBarShown()) {
                navBarHeight = 0;
            } else {
                navBarHeight = activity.finAppletContainer.getNavigationBarHeight();
            }
        }
        return navBarHeight;
    }

    /**
     * Produces sizes as they would be in landscape: a landscape device keeps screen height and
     * width, while any other orientation swaps them. For example, 1080x2400 px at density 3 in
     * portrait gives height 360 and width 800.
     */
    private JSONObject buildHorizontalInfo(int deviceOrientation) {
        int heightPixel;
        int widthDp;
        if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            heightPixel = ScreenUtils.getScreenHeight(activity);
            widthDp = (int) Math.ceil(ScreenUtils.getScreenWidth(activity) / density);
        } else { // ORIENTATION_PORTRAIT or ORIENTATION_UNDEFINED
            heightPixel = ScreenUtils.getScreenWidth(activity);
            widthDp = (int) Math.ceil(ScreenUtils.getScreenHeight(activity) / density);
        }
        int heightDp = (int) Math.ceil(heightPixel / density);
        // windowHeight prefers the page container's measured height, so it may differ from
        // heightDp.
        int windowHeight = getWindowHeight(heightDp);

        JSONObject screenSafeArea = new JSONObject();
        try {
            screenSafeArea.put("left", 0);
            screenSafeArea.put("right", widthDp);
            screenSafeArea.put("top", statusBarHeight);
            screenSafeArea.put("bottom", heightDp);
            screenSafeArea.put("width", widthDp);
            // The safe area spans the full width and starts below the status bar; for example
            // heightDp 360 with a 28 dp status bar gives height 332.
            screenSafeArea.put("height", heightDp - statusBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int navBarHeight = getNavBarHeight();
        JSONObject horizontal = new JSONObject();
        try {
            horizontal.put("windowHeight", windowHeight);
            horizontal.put("windowWidth", widthDp);
            horizontal.put("safeArea", screenSafeArea);
            horizontal.put("screenHeight", heightDp);
            horizontal.put("screenWidth", widthDp);

            // tabBarHeight here is the container's tab bar info object, not the dp number that
            // getSystemInfo reports.
            horizontal.put("tabBarHeight", getTabBarInfo());
            horizontal.put("statusBarHeight", statusBarHeight);
            horizontal.put("navBarHeight", navBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return horizontal;
    }

    /**
     * Mirrors buildHorizontalInfo for portrait: sizes are kept as they are in portrait and swapped
     * in landscape. For example, 1080x2400 px at density 3 in portrait gives width 360 and height
     * 800.
     */
    private JSONObject buildVerticalInfo(int deviceOrientation) {
        int heightPixel;
        int widthDp;
        if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            heightPixel = ScreenUtils.getScreenWidth(activity);
            widthDp = (int) Math.ceil(ScreenUtils.getScreenHeight(activity) / density);
        } else { // ORIENTATION_PORTRAIT or ORIENTATION_UNDEFINED
            heightPixel = ScreenUtils.getScreenHeight(activity);
            widthDp = (int) Math.ceil(ScreenUtils.getScreenWidth(activity) / density);
        }
        int heightDp = (int) Math.ceil(heightPixel / density);
        int windowHeight = getWindowHeight(heightDp);

        JSONObject screenSafeArea = new JSONObject();
        try {
            screenSafeArea.put("left", 0);
            screenSafeArea.put("right", widthDp);
            screenSafeArea.put("top", statusBarHeight);
            screenSafeArea.put("bottom", heightDp);
            screenSafeArea.put("width", widthDp);
            screenSafeArea.put("height", heightDp - statusBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int navBarHeight = getNavBarHeight();
        JSONObject vertical = new JSONObject();
        try {
            vertical.put("windowHeight", windowHeight);
            vertical.put("windowWidth", widthDp);
            vertical.put("safeArea", screenSafeArea);
            vertical.put("screenHeight", heightDp);
            vertical.put("screenWidth", widthDp);

            vertical.put("tabBarHeight", getTabBarInfo());
            vertical.put("statusBarHeight", statusBarHeight);
            vertical.put("navBarHeight", navBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return vertical;
    }

    private JSONObject getTabBarInfo() {
        return activity.finAppletContainer.getTabBarInfo();
    }

    public JSONObject getSystemInfo() {
        JSONObject systemInfo;
        try {
            // The framework version is read from the app context on each call rather than in the
            // constructor.
            frameworkVersion = appContext.getFrameworkVersion();

            Configuration configuration = resources.getConfiguration();
            LocaleList localeList = configuration.getLocales();
            // The first configured locale wins; the older configuration.locale field is the
            // fallback when the list is empty.
            Locale locale = localeList.isEmpty() ? configuration.locale : localeList.get(0);
            String lang;
            if (locale != null) {
                // Chinese is mapped to a region tag: country CN gives zh_CN, TW gives zh_TW, and
                // any other country, including none, gives zh_HK. Other languages report only the
                // language code, so en_US becomes "en".
                if (locale.getLanguage().equals("zh")) {
                    String country = locale.getCountry();
                    if (country.equalsIgnoreCase("CN")) {
                        lang = "zh_CN";
                    } else if (country.equalsIgnoreCase("TW")) {
                        lang = "zh_TW";
                    } else {
                        lang = "zh_HK";
                    }
                } else {
                    lang = locale.getLanguage();
                }
            } else {
                // With no locale at all, the language falls back to zh_CN.
                lang = "zh_CN";
            }
            Log.d("SystemInfoHandler", "language:" + lang);
            // Font size on a base of 16 scaled by the user's font scale; for example 1.15 gives
            // 18.4, rounded up to 19.
            int fontSizeSetting = (int) Math.ceil(16 * configuration.fontScale);
            int deviceOrientation = ContextUtils.getScreenOrientation(activity);
            // Safe-area top is 0 in landscape; otherwise it is the status bar height unless the
            // current page hides its navigation bar.
            int topOffset = getTopOffset(deviceOrientation);
            int tabHeight = getTabBarHeightDp();
            int navHeight = getNavBarHeight();
            // Screen and window sizes come from getScreenInfo with no orientation swap, unlike the
            // two blocks built by getSystemInfoSync.
            JSONObject screenInfo = getScreenInfo(deviceOrientation);
            int screenWidth = screenInfo.optInt("screenWidth");
            int screenHeight = screenInfo.optInt("screenHeight");
            int windowWidth = screenInfo.optInt("windowWidth");
            int windowHeight = screenInfo.optInt("windowHeight");
            JSONObject screenSafeArea = new JSONObject()
                    .put("left", 0)
                    .put("right", screenWidth)
                    .put("top", topOffset)
                    .put("bottom", screenHeight)
                    .put("width", screenWidth)
                    .put("height", screenHeight - topOffset);
            // deviceId comes from a new DeviceIdProvider on each call, and "version" and
            // "appVersion" both carry the app's version name.
            systemInfo = new JSONObject()
                    .put("bundleId", activity.getPackageName())
                    .put("deviceId", new DeviceIdProvider(activity).getDeviceId())
                    .put("brand", brand)
                    .put("model", model)
                    .put("pixelRatio", density)
                    .put("language", lang)

                    .put("version", appVersion)
                    .put("appVersion", appVersion)
                    .put("system", systemVersion)
                    .put("platform", platform)
                    .put("fontSizeSetting", fontSizeSetting)
                    .put("SDKVersion", frameworkVersion)
                    .put("runtimeSDKVersion", runtimeSdkVersion)
                    .put("inFinChat", true)
                    .put("windowHeight", windowHeight) // 可使用窗口高度
                    .put("windowWidth", windowWidth) // 可使用窗口宽度
                    .put("safeArea", screenSafeArea) // 安全区域
                    .put("screenHeight", screenHeight) // 屏幕高度
                    .put("screenWidth", screenWidth) // 屏幕宽度
                    .put("tabBarHeight", tabHeight)
                    .put("statusBarHeight", statusBarHeight)
                    .put("navBarHeight", navHeight);
            // 跟随系统
            if (appContext.getAppConfig().getDarkMode()) {
                // "theme" is only added when the applet config asks to follow the system dark
                // mode.
                systemInfo.put("theme", ThemeUtils.getTheme(activity));
            }
            systemInfo.put("deviceOrientation", getDeviceOrientation(deviceOrientation));
            String appId = appContext.getAppId();
            // enableDebug is worked out on each call from the global config and this applet's id.
            systemInfo.put("enableDebug", DebugModeChecker.isDebugEnabled(activity, appContext.getFinAppConfig(), appId));
            FLog.d("SystemInfoHandler", "getSystemInfo:" + systemInfo);
        } catch (JSONException e) {
            FLog.e("SystemInfoHandler", "systemInfo assemble result exception!");
            // A JSON failure yields null, so callers need to handle a null result.
            systemInfo = null;
        }
        return systemInfo;
    }

    public JSONObject getSystemInfoSync() {
        JSONObject systemInfo;
        try {
            frameworkVersion = appContext.getFrameworkVersion();

            Configuration configuration = resources.getConfiguration();
            LocaleList localeList = configuration.getLocales();
            Locale locale = localeList.isEmpty() ? configuration.locale : localeList.get(0);
            // Unlike getSystemInfo, language here is only the bare language code, with the
            // hyphenated "zh-CN" used just when no locale exists.
            String lang = "zh-CN";
            if (locale != null) {
                lang = locale.getLanguage();
            }
            int fontSizeSetting = (int) Math.ceil(16 * configuration.fontScale);
            int deviceOrientation = ContextUtils.getScreenOrientation(activity);
            // Both the horizontal and vertical blocks are always included, whatever the current
            // orientation; "deviceOrientation" tells which of them applies.
            systemInfo = new JSONObject()
                    .put("bundleId", activity.getPackageName())
                    .put("deviceId", new DeviceIdProvider(activity).getDeviceId())
                    .put("brand", brand)
                    .put("model", model)
                    .put("pixelRatio", density)
                    .put("language", lang)

                    .put("version", appVersion)
                    .put("system", systemVersion)
                    .put("platform", platform)
                    .put("fontSizeSetting", fontSizeSetting)
                    .put("SDKVersion", frameworkVersion)
                    .put("runtimeSDKVersion", runtimeSdkVersion)
                    .put("inFinChat", true)
                    .put("horizontal", buildHorizontalInfo(deviceOrientation))
                    .put("vertical", buildVerticalInfo(deviceOrientation));
            // 跟随系统
            if (appContext.getAppConfig().getDarkMode()) {
                systemInfo.put("theme", ThemeUtils.getTheme(activity));
            }
            systemInfo.put("deviceOrientation", getDeviceOrientation(deviceOrientation));
            String appId = appContext.getAppId();
            systemInfo.put("enableDebug", DebugModeChecker.isDebugEnabled(activity, appContext.getFinAppConfig(), appId));
            FLog.d("SystemInfoHandler", "getSystemInfoSync:" + systemInfo);
        } catch (JSONException e) {
            FLog.e("SystemInfoHandler", "systemInfo assemble result exception!");
            systemInfo = null;
        }
        return systemInfo;
    }

    /**
     * Returns the current page container's measured height in dp, falling back to the given value
     * when there is no page or no container. Before the first layout pass the measured height is
     * 0, so this returns 0.
     */
    private int getWindowHeight(int windowHeight) {
        Page page = activity.getCurrentPage();
        if (page != null) {
            FrameLayout pageCoreLayout = page.getCurrentPageCore();
            if (pageCoreLayout != null) {
                windowHeight = (int) Math.ceil(pageCoreLayout.getMeasuredHeight() / density);
            }
        }
        return windowHeight;
    }

    private int getTabBarHeightDp() {
        // Tab bar height in dp, rounded up: 150 px at density 3 gives 50, and with no current page
        // the result is 0.
        return (int) Math.ceil(getTabBarHeight() / density);
    }

    private int getTabBarHeight() {
        Page page = activity.getCurrentPage();
        if (page == null) return 0;
        return page.getTabBarHeight();
    }

    private int getTopOffset(int orientation) {
        int topOffset;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            topOffset = 0;
        } else {
            Page currentPage = activity.getCurrentPage();
            if (currentPage == null) {
                topOffset = statusBarHeight;
            } else {
                topOffset = currentPage.isNavigationBarShown() ? statusBarHeight : 0;
            }
        }
        return topOffset;
    }

    /**
     * Reports screen and window size as the display reports them in the current orientation, with
     * width and height not swapped.
     */
    public JSONObject getScreenInfo(int deviceOrientation) {
        int heightPixel = ScreenUtils.getScreenHeight(activity);
        int widthDp = (int) Math.ceil(ScreenUtils.getScreenWidth(activity) / density);
        int heightDp = (int) Math.ceil(heightPixel / density);
        int windowHeight = getWindowHeight(heightDp);
        try {
            return new JSONObject()
                    .put("screenWidth", widthDp)
                    .put("screenHeight", heightDp)
                    .put("windowWidth", widthDp)
                    .put("windowHeight", windowHeight);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String getDeviceOrientation(int deviceOrientation) {
        // Any orientation other than landscape, including undefined, is reported as "portrait".
        return deviceOrientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }
}
