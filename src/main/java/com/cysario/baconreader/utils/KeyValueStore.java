package com.cysario.baconreader.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * * * A simple key-value based storage class for storing/editing primitive values to a file.
 * Note: This class implements singleton pattern. i.e only one instance is present.
 */

public class KeyValueStore {
    /**
     * Name of file to save your preferences to default file will be "ad_store"
     */
    public static final String STORE_FILE = "ad_store";

    /**
     * Backed by the private "ad_store" preferences file.
     */
    private SharedPreferences mSharedPref;

    private static KeyValueStore keyValueStore;


    /**
     * Constructor for KeyValueStore.
     *
     * @param appContext Context of the calling application. Pass ApplicationContext always
     */
    private KeyValueStore(Context appContext) {
        mSharedPref = appContext.getSharedPreferences(STORE_FILE, Context.MODE_PRIVATE);
    }


    /**
     * Method to getInstance of KeyValueStore
     *
     * @return instance of KeyValueStore
     */
    public static KeyValueStore getInstance(Context appContext) {
        // The first call creates the store. Later calls return it and ignore their context, so
        // pass the application context to avoid holding an Activity.
        if (keyValueStore == null) {
            keyValueStore = new KeyValueStore(appContext);
        }
        return keyValueStore;
    }


    /**
     * Used to add data of type {@link String} to the file.
     *
     * @param keyValue   key for data to be inserted.
     * @param dataValue Value of data to be inserted.
     */
    public void putString(String keyValue, String dataValue) {
        SharedPreferences.Editor edit = mSharedPref.edit();
        edit.putString(keyValue, dataValue);
        // apply() updates memory at once and writes to disk in the background. Readers see the
        // value immediately, and no write error is reported.
        edit.apply();
    }

    /**
     * Used to get data of type {@link String} from the file. <br/>
     * fallback is a value to be returned if key does not match.
     *
     * @param keyValue key of the data to be retrieved.
     * @param fallback Value to be returned if key does not match.
     * @return Value of data corresponding to key.
     */
    public String getString(String keyValue, String fallback) {
        // The fallback is returned only when the key is absent. A value stored under another type
        // throws ClassCastException.
        return mSharedPref.getString(keyValue, fallback);
    }

    /**
     * Used to add data of type {@link Integer} to the file.
     *
     * @param keyValue   key for data to be inserted.
     * @param dataValue Value of data to be inserted.
     */
    public void putInt(String keyValue, int dataValue) {
        SharedPreferences.Editor edit = mSharedPref.edit();
        edit.putInt(keyValue, dataValue);
        edit.apply();

    }

    /**
     * Used to get data of type {@link Integer} from the file. <br/>
     * fallback is a value to be returned if key does not match.
     *
     * @param keyValue key of the data to be retrieved.
     * @param fallback Value to be returned if key does not match.
     * @return Value of data corresponding to key.
     */
    public int getInt(String keyValue, int fallback) {
        // Throws ClassCastException if the key holds a non-int value.
        return mSharedPref.getInt(keyValue, fallback);
    }

    /**
     * Used to add data of type {@link Long} to the file.
     *
     * @param keyValue   key for data to be inserted.
     * @param dataValue Value of data to be inserted.
     */
    public void putLong(String keyValue, long dataValue) {
        SharedPreferences.Editor edit = mSharedPref.edit();
        edit.putLong(keyValue, dataValue);
        edit.apply();
    }

    /**
     * Used to get data of type {@link Long } from the file. <br/>
     * fallback is a value to be returned if key does not match.
     *
     * @param keyValue key of the data to be retrieved.
     * @param fallback Value to be returned if key does not match.
     * @return Value of data corresponding to key.
     */

    public long getLong(String keyValue, long fallback) {
        // Throws ClassCastException if the key holds a non-long value.
        return mSharedPref.getLong(keyValue, fallback);
    }


    /**
     * Used to add data of type {@link Boolean} to the file.
     *
     * @param keyValue   key for data to be inserted.
     * @param dataValue Value of data to be inserted.
     */
    public void putBoolean(String keyValue, boolean dataValue) {
        SharedPreferences.Editor edit = mSharedPref.edit();
        edit.putBoolean(keyValue, dataValue);
        edit.apply();
    }

    /**
     * Used to get data of type {@link Boolean } from the file. <br/>
     * fallback is a value to be returned if key does not match.
     *
     * @param keyValue key of the data to be retrieved.
     * @param fallback Value to be returned if key does not match.
     * @return Value of data corresponding to key.
     */
    public boolean getBoolean(String keyValue, boolean fallback) {
        // Throws ClassCastException if the key holds a non-boolean value.
        return mSharedPref.getBoolean(keyValue, fallback);
    }


    /**
     * Check if value of provided key already exists or not
     *
     * @param keyValue Key of the property to be checked
     * @return true if key exists or false if not exists
     */
    public boolean contains(String keyValue) {
        return mSharedPref.contains(keyValue);
    }

    /**
     * Used to remove data from the file.
     *
     * @param keyValue key of the data to be removed. Note: It can be of any data type.
     */
    public boolean remove(String keyValue) {
        // Returns false and writes nothing when the key is absent.
        if (contains(keyValue)) {
            SharedPreferences.Editor edit = mSharedPref.edit();
            edit.remove(keyValue);
            edit.apply();
            return true;
        }
        return false;
    }

    /**
     * Used to remove all the data from the file.
     */

    public void clearAll() {
        SharedPreferences.Editor edit = mSharedPref.edit();
        // Removes every key in the file, not only the ones this class wrote.
        edit.clear();
        edit.apply();
    }


    /**
     * SharedPreferences keeps listeners weakly, so the caller must hold a strong reference to keep
     * receiving changes.
     */
    public void registerPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        mSharedPref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    public void unregisterPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        mSharedPref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

}
