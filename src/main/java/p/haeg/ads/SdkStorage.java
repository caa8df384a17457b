/*
 * Key-value and file storage for the SDK, backed by private SharedPreferences and a subdirectory
 * of the app's files directory. The preferences, editor and directory path are static and set by
 * the constructor, so every instance works on the same store and each constructor call replaces
 * them. getInstance() creates the shared instance once through Factory, which needs a non-null
 * context and uses its application context; get() returns null until that has happened. Writes use
 * apply(), so they are stored asynchronously.
 */
package p.haeg.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.ref.WeakReference;

public class SdkStorage {

	public static SdkStorage instance;
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor editor;
	public static String filesDir;

	public SdkStorage(Context context) {
		prefs = context.getSharedPreferences("com_geoedge_storage", Context.MODE_PRIVATE);
		editor = prefs.edit();
		filesDir = context.getFilesDir() + "/GEFiles";
	}

	public static SdkStorage getInstance(Context context) {
		if (instance == null) {
			instance = new Factory(context).create();
		}
		return instance;
	}

	public static SdkStorage get() {
		return instance;
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value).apply();
	}

	public void putString(String key, String value) {
		editor.putString(key, value).apply();
	}

	public void putLong(String key, long value) {
		editor.putLong(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public void remove(String key) {
		editor.remove(key).apply();
	}

	public void saveIfChanged(String value, String destFileName, String changedKey, String timestampKey) {
		// The changed flag and the timestamp are written only when FileUtils reports a successful
		// write; a failed write leaves both keys as they were.
		if (FileUtils.writeFile(filesDir, destFileName, value)) {
			putBoolean(changedKey, true);
			putLong(timestampKey, System.currentTimeMillis());
		}
	}

	public String readFile(String method) {
		File file = new File(filesDir, method);
		String content = "";
		try {
			content = FileUtils.readFile(file.getPath());
		} catch (Exception ignored) {
		}
		return content;
	}

	public static class Factory {
		public final WeakReference<Context> contextRef;

		public Factory(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("Context must not be null.");
			}
			this.contextRef = new WeakReference<>(context.getApplicationContext());
		}

		public SdkStorage create() {
			return new SdkStorage(contextRef.get());
		}
	}
}
