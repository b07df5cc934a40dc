// Stand-in for the host platform's multi-language value of a locale property: a text per locale;
// getLocaleValue reads the current locale's text (zh_CN), toString falls back to another locale's
// text when the current one is blank.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OrmLocaleValue extends LocaleString {

    public static final String CURRENT_LOCALE = "zh_CN";

    private final Map<String, String> values = new LinkedHashMap<>();

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        setLocaleValue(value);
    }

    public OrmLocaleValue(Map<String, String> values) {
        this.values.putAll(values);
    }

    @Override
    public String getLocaleValue() {
        return values.get(CURRENT_LOCALE);
    }

    @Override
    public void setLocaleValue(String value) {
        values.put(CURRENT_LOCALE, value);
    }

    public Map<String, String> getItems() {
        return values;
    }

    @Override
    public String toString() {
        String current = getLocaleValue();
        if (current != null && !current.trim().isEmpty()) {
            return current;
        }
        return values.values().stream().filter(v -> v != null && !v.trim().isEmpty()).findFirst().orElse("");
    }
}
