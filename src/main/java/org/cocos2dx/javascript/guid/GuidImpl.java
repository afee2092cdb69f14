/*
 * Keeps a random UUID both in memory and in the default shared preferences under the key
 * "mykeyguid". init loads the stored value and, if none is stored, generates and saves a new one
 * on a background task. getGuid reloads or generates one on the calling thread when the field is
 * still empty. Both paths lock on the instance, so a value created by getGuid is only re-saved by
 * the background task, not replaced.
 */
package org.cocos2dx.javascript.guid;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

import org.cocos2dx.javascript.base.SharedPreferencesUtils;
import org.cocos2dx.javascript.base.logger.Utils;
import org.cocos2dx.javascript.base.logger.MLog;
import org.cocos2dx.javascript.base.taskexecutor.YYTaskExecutor;

public class GuidImpl implements IGuid {
    public static final String TAG = "GUID_LOG";

    /**
     * Volatile so that reads outside the lock see values written by the background task; an empty
     * string means no value is known yet.
     */
    protected volatile String mGuid = "";

    @Override
    public void init() {
        Log.i(TAG, "init");
        synchronized (this) {
            // 先尝试从pref中获取
            mGuid = queryUUIDFromPref();
            // 如果mGuid为空，则异步生成
            if (Utils.isEmpty(mGuid)) {
                // The check is repeated under the same lock because getGuid may already have set
                // mGuid before this task runs.
                YYTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (GuidImpl.this) {
                            // 检查 mGuid 是否合法
                            if (!Utils.isEmpty(mGuid) && isValidUUID(mGuid)) {
                                // 如果mGuid存在并且合法，检查是否需要更新pref中的值
                                saveUUIDToPref(mGuid);
                            } else {
                                mGuid = generateUUID();
                                saveUUID(mGuid);
                            }
                        }
                    }
                });
            }
        }
        // May log an empty value, because the background task might not have run yet.
        if (!MLog.isLogLevelAboveDebug()) {
            MLog.info("GuidImpl", "%s", mGuid);
        }
    }

    @Override
    public String getGuid() {
        synchronized (this) {
            try {
                // A failed preference read is logged and treated as empty.
                if (mGuid == null || mGuid.length() < 1) {
                    mGuid = queryUUIDFromPref();
                }
            } catch (Throwable e) {
                MLog.error(TAG, "getGuid error:", e);
                mGuid = "";
            }
            // Generation here is synchronous, so a caller gets a fresh UUID even before init's
            // task finishes.
            if (Utils.isEmpty(mGuid)) {
                mGuid = generateUUID();
                saveUUIDToPref(mGuid);
            }
            if (mGuid == null) {
                mGuid = "";
            }
        }
        return mGuid;
    }

    /**
     * desc:生成UUID
     */
    protected String generateUUID() {
        String s = UUID.randomUUID().toString();
        if (!MLog.isLogLevelAboveDebug()) {
            MLog.debug(TAG, "Generate UUID =%s", s);
        }
        return s;
    }

    /**
     * desc:保存uuid
     *
     * @param aUUID 要保存的 uuid
     */
    protected void saveUUID(String aUUID) {
        // Protected, so subclasses can add further storage; here it only writes preferences.
        saveUUIDToPref(aUUID);
    }

    /**
     * desc:将uuid存入到shared prf
     *
     * @param aUUID 要存储的uuid
     */
    protected void saveUUIDToPref(String aUUID) {
        if (!MLog.isLogLevelAboveDebug()) {
            MLog.debug(TAG, "Save UUID to pref=%s", aUUID);
        }
        SharedPreferences.Editor e = SharedPreferencesUtils.getDefaultPrf().edit();
        e.putString("mykeyguid", aUUID);
        // commit writes synchronously, blocking the caller until the preference file is stored.
        e.commit();
    }

    /**
     * desc:从sharedprf中获取uuid
     */
    protected String queryUUIDFromPref() {
        // Gives an empty string when the key is absent.
        String s = SharedPreferencesUtils.getDefaultPrf().getString("mykeyguid", "");
        if (!MLog.isLogLevelAboveDebug()) {
            MLog.debug(TAG, "Query UUID from pref after=%s", s);
        }
        return s;
    }

    /**
     * desc:检测是否是合法的uuid
     *
     * @param uuid 要检测的uuid
     */
    protected boolean isValidUUID(String uuid) {
        // 使用正则表达式判断
        String regex = "[A-Za-z0-9\\-]{36}";
        // Checks only length and characters, for example the 36-character UUID.toString() form; it
        // does not check where the hyphens are.
        return uuid.matches(regex);
    }
}
