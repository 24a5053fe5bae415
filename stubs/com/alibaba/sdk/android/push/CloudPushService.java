/* Stand-in for the push SDK, which no registry here serves: only what this app calls. */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Keeps in memory what the push server keeps for this device: its tags, account, account tags,
 * aliases and phone number. Every answer is the state after the call, with lists joined by ",".
 */
public class CloudPushService {
    /**
     * Keeps the tags, account, account tags, aliases and phone number only in this object's
     * fields, so they are gone when the process ends; only the device id lasts across starts, kept
     * under "deviceId" in the private preferences file "push-service". Every callback runs at
     * once, on the calling thread, before the method returns.
     */
    public static final int DEVICE_TARGET = 1;
    public static final int ACCOUNT_TARGET = 2;

    private final Context context;
    private final TreeSet<String> deviceTags = new TreeSet<>();
    private final Map<String, TreeSet<String>> accountTags = new HashMap<>();
    private final TreeSet<String> aliases = new TreeSet<>();
    private String account = null;
    private String phoneNumber = null;

    public CloudPushService(Context context) {
        this.context = context;
    }

    /**
     * Gives the device its id once and keeps it across starts.
     */
    public void register(Context context, CommonCallback callback) {
        String deviceId = getDeviceId();
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            preferences().edit().putString("deviceId", deviceId).commit();
        }
        callback.onSuccess(deviceId);
    }

    public String getDeviceId() {
        return preferences().getString("deviceId", null);
    }

    public void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
        TreeSet<String> set = tags(target, callback);
        if (set != null) {
            for (String tag : tags) {
                set.add(tag);
            }
            callback.onSuccess(String.join(",", set));
        }
    }

    public void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
        TreeSet<String> set = tags(target, callback);
        if (set != null) {
            for (String tag : tags) {
                set.remove(tag);
            }
            callback.onSuccess(String.join(",", set));
        }
    }

    public void listTags(int target, CommonCallback callback) {
        TreeSet<String> set = tags(target, callback);
        if (set != null) {
            callback.onSuccess(String.join(",", set));
        }
    }

    public void bindAccount(String account, CommonCallback callback) {
        this.account = account;
        callback.onSuccess(account);
    }

    public void unbindAccount(CommonCallback callback) {
        String unbound = account;
        account = null;
        callback.onSuccess(unbound);
    }

    public void addAlias(String alias, CommonCallback callback) {
        aliases.add(alias);
        callback.onSuccess(String.join(",", aliases));
    }

    /**
     * A null alias removes every alias.
     */
    public void removeAlias(String alias, CommonCallback callback) {
        if (alias == null) {
            aliases.clear();
        } else {
            aliases.remove(alias);
        }
        callback.onSuccess(String.join(",", aliases));
    }

    public void listAliases(CommonCallback callback) {
        callback.onSuccess(String.join(",", aliases));
    }

    public void bindPhoneNumber(String phoneNumber, CommonCallback callback) {
        this.phoneNumber = phoneNumber;
        callback.onSuccess(phoneNumber);
    }

    public void unbindPhoneNumber(CommonCallback callback) {
        String unbound = phoneNumber;
        phoneNumber = null;
        callback.onSuccess(unbound);
    }

    private TreeSet<String> tags(int target, CommonCallback callback) {
        if (target == DEVICE_TARGET) {
            return deviceTags;
        }
        if (target == ACCOUNT_TARGET && account != null) {
            return accountTags.computeIfAbsent(account, key -> new TreeSet<>());
        }
        // Reached for an account target while no account is bound, or for any target other than 1
        // or 2.
        callback.onFailed("no-target", "no account is bound for target " + target);
        return null;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("push-service", Context.MODE_PRIVATE);
    }
}
