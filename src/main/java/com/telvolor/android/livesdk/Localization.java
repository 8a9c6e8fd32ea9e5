/*
 * Holds one value per locale in fields named exactly like Locale.toString() output, such as
 * "en_US", and picks one by reflection. Any locale with no such field, or whose field is null,
 * falls back to en_US. So "fr_FR" returns the en_US value, while "zh_CN" returns zh_CN when it is
 * set.
 */
package com.telvolor.android.livesdk;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Locale;

public class Localization<T extends Serializable> implements Serializable {

    T en_US;
    T zh_CN;

    public T getForDefaultLocale() {
        return getForLocale(Locale.getDefault().toString());
    }

    @SuppressWarnings("unchecked")
    public T getForLocale(String locale) {
        T value;
        try {
            Field field = this.getClass().getDeclaredField(locale);
            value = (T) field.get(this);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            value = en_US;
        }
        if (value == null) value = en_US;
        return value;
    }
}
