/*
 * Keeps two promotion flags in one JSON file named cache under a KakaoGame/promotion folder on
 * external storage: a JSON object of checked banners and a clicked-banner boolean. It also reports
 * whether the com.kakao.home package is installed. The process-wide instance must be created
 * through initialize before getInstance returns anything but null. Each put reads the whole file,
 * sets one key and rewrites the file. Each get reads the whole file and picks one key, falling
 * back to null or false when the file, the key or the type doesn't match.
 */
package com.kakao.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

class PromotionUtil {

    public static final String KEY_CHECKED_PROMOTION = "checked_promotion";
    public static final String KEY_CLICKED_BANNER = "clicked_banner";
    private static final String TAG = PromotionUtil.class.getSimpleName();

    /**
     * Computed once when the class loads; every read, write and delete resolves the cache file
     * against this directory.
     */
    private static final String FULL_PATH = Environment.getExternalStorageDirectory() + "/KakaoGame/promotion";
    private static final String PACKAGE_KAKAO_HOME = "com.kakao.home";
    private static final String FILE_NAME = "cache";
    private static final String CACHE_PATH = "/KakaoGame/promotion";


    private Context context;
    private static PromotionUtil instance;

    private PromotionUtil(Context context) {
        this.context = context;
    }

    /**
     * Stores the application context rather than the given one, so the instance does not hold on
     * to an Activity. Only the first call creates the instance; later calls return it and ignore
     * their argument.
     */
    public static PromotionUtil initialize(Context context) {
        if (instance == null) {
            synchronized (PromotionUtil.class) {
                instance = new PromotionUtil(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Returns null, after logging, until initialize has run once.
     */
    public static PromotionUtil getInstance() {
        if (instance == null) {
            Log.e(TAG, "not initialized.");
        }
        return instance;
    }

    public void putCheckedBannerCache(JSONObject checked) {
        saveData(FILE_NAME, KEY_CHECKED_PROMOTION, checked);
    }

    public void putClickedBannerCache(boolean clicked) {
        saveData(FILE_NAME, KEY_CLICKED_BANNER, clicked);
    }

    /**
     * Returns null when the file is missing, isn't valid JSON, lacks the key or holds something
     * other than a JSON object under it.
     */
    public JSONObject getCheckedBannerCache() {
        Object checkedBanner = readObject(FILE_NAME, KEY_CHECKED_PROMOTION);
        return (checkedBanner instanceof JSONObject) ? (JSONObject) checkedBanner : null;
    }

    /**
     * Same lookup as above; any non-Boolean value, including a missing one, reads as false.
     */
    public boolean getClickedBannerCache() {
        Object clickedBanner = readObject(FILE_NAME, KEY_CLICKED_BANNER);
        return (clickedBanner instanceof Boolean) ? ((Boolean) clickedBanner).booleanValue() : false;
    }

    private void saveData(String fileName, String key, Object data) {
        // Only the two public keys may be written; any other key is logged and nothing is written.
        if (!key.equals(KEY_CHECKED_PROMOTION) && !key.equals(KEY_CLICKED_BANNER)) {
            Log.d(TAG, "key is wrong.");
            return;
        }
        File file = null;
        JSONObject jsonObject = null;
        FileOutputStream outputStream = null;
        File cacheDir = new File(FULL_PATH);
        // The result of mkdirs isn't checked; if the folder can't be made, opening the output
        // stream below fails and the failure is only logged.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        file = new File(cacheDir, fileName);
        // Existing entries are loaded first so that writing one key keeps the other. If the file
        // is absent, not writable or not valid JSON, jsonObject stays null and the file is
        // rewritten holding only the new key.
        if (file.exists() && file.canWrite()) {
            try (FileInputStream in = new FileInputStream(file)) {
                String str = IOUtils.toString(in);
                jsonObject = new JSONObject(str);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        try {
            outputStream = new FileOutputStream(file);
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            jsonObject.put(key, data);
            // The whole object is written back as one string, replacing the previous file content.
            String outputString = jsonObject.toString();
            IOUtils.write(outputString, outputStream);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
        }

    }

    /**
     * Returns null for a null key, a missing file, a parse error or an absent key. A file that
     * exists but is not writable is taken as missing storage permission and raises a
     * RuntimeException, which passes through both getters to their callers.
     */
    public Object readObject(String fileName, String key) {
        if (key == null) {
            Log.d(TAG, "key is null.");
            return null;
        }
        File cache = new File(FULL_PATH, fileName);
        if (!cache.exists()) {
            return null;
        }
        if (cache.canWrite()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(cache);
                String str = IOUtils.toString(inputStream);
                JSONObject json = new JSONObject(str);
                Object data = json.opt(key);
                if (data == null) {
                    return null;
                }
                return data;
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            } finally {
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
            }
        } else {
            Log.w(TAG, "You need the WRITE_EXTERNAL_STORAGE permission.");
            throw new RuntimeException("You need the WRITE_EXTERNAL_STORAGE permission.");
        }
        return null;
    }

    /**
     * The only signal used is whether getApplicationInfo throws NameNotFoundException; the
     * returned info is discarded.
     */
    public boolean isInstalledKakaoHome() {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(PACKAGE_KAKAO_HOME, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes the single cache file, so both getters fall back to null and false until the next
     * put; the folder itself is kept.
     */
    public void clearCache() {
        deleteFile(FILE_NAME);
    }

    private void deleteFile(String fileName) {
        File childFile = new File(FULL_PATH, fileName);
        if (childFile.exists()) {
            childFile.delete();
        }
    }
}
