/*
 * Loads color state lists and drawables for a Context, with a per-Context cache of color state
 * lists below Android M. getColorStateList first checks the cache. On a miss it inflates the
 * resource through AppCompatColorStateListInflater and stores the result under its resource id,
 * falling back to ContextCompat when inflation yields nothing. Cache reads and writes lock on
 * cacheLock, while the inflation between them runs outside the lock. Drawables go straight to
 * AppCompatDrawableManager.
 */
package android.support.v7.c.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class AppCompatResources {
    private static final Object cacheLock;
    /**
     * Weak keys let a Context be collected despite its cache entry; the lock cacheLock guards this
     * map and every array in it.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>> colorStateCaches;
    /**
     * One TypedValue per thread, reused by inflateColorStateList instead of allocating one per
     * call.
     */
    private static final ThreadLocal<TypedValue> typedValueHolder;

    static {
        typedValueHolder = new ThreadLocal<>();
        colorStateCaches = new WeakHashMap<>(0);
        cacheLock = new Object();
    }

    public static ColorStateList getColorStateList(Context context, int i) {
        // From M on, the platform's own Context call is returned directly, bypassing both the
        // cache and the inflater.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(i);
        }
        ColorStateList cachedList = getCachedColorStateList(context, i);
        if (cachedList != null) {
            return cachedList;
        }
        // Null means the resource is a plain color or failed to inflate; those cases go to
        // ContextCompat and are never cached.
        ColorStateList inflatedList = inflateColorStateList(context, i);
        if (inflatedList != null) {
            synchronized (cacheLock) {
                SparseArray<ColorStateListCacheEntry> sparseArray = colorStateCaches.get(context);
                if (sparseArray == null) {
                    sparseArray = new SparseArray<>();
                    colorStateCaches.put(context, sparseArray);
                }
                // The configuration at inflation time is stored so getCachedColorStateList can
                // reject the entry after a configuration change.
                sparseArray.append(i, new ColorStateListCacheEntry(inflatedList, context.getResources().getConfiguration()));
            }
            return inflatedList;
        }
        return ContextCompat.getColorStateList(context, i);
    }

    public static Drawable getDrawable(Context context, int i) {
        return AppCompatDrawableManager.get().getDrawable(context, i);
    }

    private static ColorStateList inflateColorStateList(Context context, int i) {
        Resources resources = context.getResources();
        ThreadLocal<TypedValue> threadLocal = typedValueHolder;
        TypedValue typedValue = threadLocal.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            threadLocal.set(typedValue);
        }
        // The true argument resolves references, so an id that aliases a color value is seen as
        // that color and returns null below.
        resources.getValue(i, typedValue, true);
        // Plain color values are not color state lists
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return null;
        }
        Resources xmlResources = context.getResources();
        XmlResourceParser xml = xmlResources.getXml(i);
        // Inflation errors of any kind are logged and turned into null so the caller falls back;
        // the parser is closed on every path.
        try {
            return AppCompatColorStateListInflater.createFromXml(xmlResources, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        } finally {
            xml.close();
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int i) {
        synchronized (cacheLock) {
            SparseArray<ColorStateListCacheEntry> sparseArray = colorStateCaches.get(context);
            if (sparseArray != null && sparseArray.size() > 0) {
                ColorStateListCacheEntry entry = sparseArray.get(i);
                if (entry != null) {
                    // Cached entries are only valid for the configuration they were created with
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.value;
                    }
                    // Dropping the stale entry makes getColorStateList inflate again and store an
                    // entry for the current configuration.
                    sparseArray.remove(i);
                }
            }
            return null;
        }
    }

    /**
     * Pairs an inflated list with the configuration it was inflated under.
     */
    private static final class ColorStateListCacheEntry {
        final ColorStateList value;
        final Configuration configuration;

        ColorStateListCacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.value = colorStateList;
            this.configuration = configuration;
        }
    }
}
