package com.lorlavel.contactsapp.common.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.lorlavel.contactsapp.common.Config;
import com.lorlavel.contactsapp.common.Constant;
import com.lorlavel.contactsapp.mvp.model.ContactType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Wrapper around the app's shared preferences file (Config.APP_PREFS_NAME).
 */
public class ConfigManager {
    private final Context context;
    private final SharedPreferences prefs;

    public ConfigManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(Config.APP_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * The stored account filter list; empty when none was stored or it can't be read back.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<ContactType> getContactTypeList() {
        String stored = prefs.getString(Constant.KEY_CONTACT_TYPES, null);
        if (stored != null) {
            try (ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT)))) {
                return (ArrayList<ContactType>) in.readObject();
            } catch (Exception ignored) {
            }
        }
        return new ArrayList<>();
    }

    /**
     * Stores the list as its Java serialized form in Base64.
     */
    public void putContactTypeList(ArrayList<ContactType> contactTypes) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(contactTypes);
            }
            prefs.edit().putString(Constant.KEY_CONTACT_TYPES,
                    Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Index into Constant.getTHEMES(); 0 (the first theme) by default.
     */
    public int getThemeIndex() {
        return prefs.getInt(Constant.KEY_THEME_INDEX, 0);
    }

    public void setThemeIndex(int index) {
        prefs.edit().putInt(Constant.KEY_THEME_INDEX, index).apply();
    }

    public void addLaunchTimes() {
        putInt(Constant.KEY_LAUNCH_TIMES, getInt(Constant.KEY_LAUNCH_TIMES, 0) + 1);
    }

    public void setPurchase(Purchase purchase) {
        prefs.edit()
                .putString(Constant.KEY_PURCHASE_TOKEN_IAB, purchase.getPurchaseToken())
                .putString(Constant.KEY_PRODUCT_ID_IAB, purchase.getSku())
                .putString(Constant.KEY_PACKAGE_NAME_IAB, purchase.getPackageName())
                .apply();
    }

    /**
     * True only when a purchase of the ad-free version for this app's package, with a token, was
     * stored by setPurchase. Product and package are matched ignoring case, as the callers that
     * store the purchase match them.
     */
    public boolean isPremium() {
        String token = prefs.getString(Constant.KEY_PURCHASE_TOKEN_IAB, null);
        return token != null && !token.isEmpty()
                && Constant.SKU_AD_FREE_VERSION.equalsIgnoreCase(prefs.getString(Constant.KEY_PRODUCT_ID_IAB, null))
                && context.getPackageName().equalsIgnoreCase(prefs.getString(Constant.KEY_PACKAGE_NAME_IAB, null));
    }
}
