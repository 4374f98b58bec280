/*
 * Static entry point that connects a host app to a plugin dispatcher. init reads the app key,
 * channel and version from the manifest and package info, creates the dispatcher, schedules a
 * message-check task and hands off to SdkLifecycleManager. execute forwards an Intent carrying a
 * function code to the dispatcher's execute method through reflection. invokeActivity routes an
 * Intent to ContainerActivity under a registered callback id. App info and the dispatcher live in
 * static fields, which the getters fill lazily if they run before init.
 */
package com.qihoo.gamecenter.sdk.buildin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.buildin.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.buildin.utils.LogUtil;
import com.qihoo.gamecenter.sdk.common.ActivityCallbackManager;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.plugin.DispatcherImpl;
import com.qihoo.gamecenter.sdk.plugin.Schedule.ScheduleTask;

import java.lang.reflect.InvocationTargetException;

public class Matrix {
    private static final String TAG = "Matrix";
    /**
     * Stays default unless the manifest gives a non-empty channel other than 360PayDebug.
     */
    private static String mChannel = "default";
    private static String mAppVersionName = null;
    private static String mAppVersionCode = null;
    private static String mAppKey = null;
    /**
     * Held as Object and reached only by reflection; null until a DispatcherImpl is created
     * successfully.
     */
    private static Object mPluginDispatcher = null;

    /**
     * Each call builds a fresh DispatcherImpl and replaces any earlier one; if construction fails,
     * the field keeps its previous value and the error is logged.
     */
    private static void createDispatcher(Context context) {
        try {
            mPluginDispatcher = new DispatcherImpl();
        } catch (Exception e) {
            LogUtil.e(TAG, "createDispatcher error", e);
        }
    }

    /**
     * Leaves the static app info, channel and dispatcher fields of this class as they are.
     */
    public static void destroy(Context context) {
        SdkLifecycleManager.release();
        ResourceCleaner.clean();
    }

    /**
     * The dispatcher's execute is looked up by name with the exact parameter list below; changing
     * that signature makes every call fail with NoSuchMethodException, answered with null. The
     * int 1 is passed as the second argument unchanged, and function_code defaults to 0 when
     * absent.
     */
    public static void execute(Context context, Intent intent,
                               IDispatcherCallback callback) {
        int op = intent.getIntExtra("function_code", 0);
        // Every forwarded intent carries this SDK's version string under insdk_version,
        // overwriting any value the caller set.
        intent.putExtra("insdk_version", getVersion(context));

        Object obj = getDispatcher(context);
        // When no dispatcher exists, nothing is invoked and the callback is never called.
        if (obj != null) {
            try {
                // Any reflective failure is printed and answered with null, which callers take
                // as a failure.
                obj.getClass()
                        .getDeclaredMethod(
                                "execute",
                                new Class[]{Context.class, Integer.TYPE, Integer.TYPE,
                                        Intent.class, IDispatcherCallback.class})
                        .invoke(obj, new Object[]{context, 1, op, intent,
                                callback});
            } catch (SecurityException | NoSuchMethodException | IllegalArgumentException
                    | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
                callback.onFinished(null);
            }
        }

    }

    /**
     * On first use, or whenever an earlier attempt left the field null, the manifest is read
     * again. Any exception is swallowed, so the result can still be null. The two version getters
     * below follow the same pattern.
     */
    public static String getAppKey(Context context) {
        if (mAppKey == null) {
            try {
                initAppInfo(context);
            } catch (Exception e) {
            }
        }
        return mAppKey;
    }

    public static String getAppVersionCode(Context context) {
        if (mAppVersionCode == null) {
            try {
                initAppInfo(context);
            } catch (Exception e) {
            }
        }
        return mAppVersionCode;
    }

    public static String getAppVersionName(Context context) {
        if (mAppVersionName == null) {
            try {
                initAppInfo(context);
            } catch (Exception e) {
            }
        }
        return mAppVersionName;
    }

    public static String getChannel() {
        return mChannel;
    }

    /**
     * Lazily creates the dispatcher; if creation fails it returns null, and the next call tries
     * again.
     */
    public static Object getDispatcher(Context context) {
        if (mPluginDispatcher != null) {
            return mPluginDispatcher;
        }
        createDispatcher(context);
        return mPluginDispatcher;
    }

    /**
     * Unlike the cached values, this reads the manifest meta-data on every call.
     */
    public static String getPrivateKey(Context context) {
        PackageManager manager = context.getPackageManager();
        String str = "";
        try {
            ApplicationInfo appInfo = manager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            str = appInfo.metaData.getString("QIHOO_SDK_PRIVATEKEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return str;
    }

    public static String getVersion(Context context) {
        return String.valueOf(119);
    }

    /**
     * Both steps share one try, so a failure reading app info also skips plugin setup.
     * SdkLifecycleManager.init runs in every case.
     */
    public static void init(Activity activity, boolean isLandScape,
                            IDispatcherCallback callback) {

        try {
            initAppInfo(activity);
            initPlugin(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SdkLifecycleManager.init(activity, isLandScape, callback);

    }

    /**
     * Reads the app key, channel and version from the manifest and package info.
     */
    private static void initAppInfo(Context context)
            throws PackageManager.NameNotFoundException {

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = packageManager
                .getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
        // A missing meta-data bundle or a missing QIHOO_SDK_APPKEY raises NullPointerException in
        // the chained calls. It is logged, and the version fields below are still filled.
        try {
            mAppKey = applicationInfo.metaData.get("QIHOO_SDK_APPKEY")
                    .toString();
            String str = applicationInfo.metaData
                    .getString("QIHOO_SDK_CHANNEL");
            // For example, a channel of 360PayDebug or an empty value leaves mChannel at its
            // previous value, which is default unless an earlier read changed it.
            if (!TextUtils.isEmpty(str) && !"360PayDebug".equals(str))
                mChannel = str;
            if (TextUtils.isEmpty(mAppKey)) {
                LogUtil.w(TAG, "AndroidManifest.xml配置不正确，请检查<meta-data>属性值符合接入文档的要求！");
            }
        } catch (NullPointerException e) {
            LogUtil.w(TAG, "AndroidManifest.xml配置不正确，请检查<meta-data>是否位于<application>区块内！");
        }

        PackageInfo packageInfo = packageManager.getPackageInfo(
                context.getPackageName(), 0);

        mAppVersionName = packageInfo.versionName;
        // The version code is stored as text, so a versionCode of 42 becomes "42".
        mAppVersionCode = String.valueOf(packageInfo.versionCode);
    }

    /**
     * Creates the dispatcher before scheduling the task; calling init again replaces the
     * dispatcher with a new instance.
     */
    private static void initPlugin(Context context) {
        loadDispatcher(context);
        initScheduleTask(context);
    }

    private static void initScheduleTask(Context context) {
        ScheduleTask scheduleTask = new ScheduleTask();
        Intent intent = new Intent(
                "com.qihoo.gamecenter.sdk.plugin.scheduletask.action.check_message");
        intent.putExtra(
                "com.qihoo.gamecenter.sdk.plugin.scheduletask.intent.key_pkg",
                context.getPackageName());
        scheduleTask.schedule(context, intent);
    }

    /**
     * Any target class already set on the incoming intent is replaced by ContainerActivity. The
     * callback object is not put in the intent; only the numeric id returned by
     * ActivityCallbackManager travels, under callback_id.
     */
    public static void invokeActivity(Context context, Intent intent,
                                      IDispatcherCallback callback) {
        intent.setClass(context, ContainerActivity.class);

        long callbackId = ActivityCallbackManager.addCallback(callback);
        LogUtil.e(TAG, "matrix invokeActivity, callbackId = " + callbackId
                + " callback = " + callback);
        intent.putExtra("callback_id", callbackId);

        context.startActivity(intent);
    }

    private static void loadDispatcher(Context context) {
        createDispatcher(context);
    }

}
