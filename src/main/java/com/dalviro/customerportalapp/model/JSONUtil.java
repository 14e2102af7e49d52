/*
 * Converts between model objects and org.json values by reflection. toJSONObject walks a model's
 * no-argument get and is methods and writes each result under a key made from the method name,
 * recursing into nested models and lists. toModel goes the other way: it builds the type with its
 * no-argument constructor and feeds each single-argument set method from the key derived from its
 * name, so a getter and setter pair share one key. toList and toJSONArray apply these per element,
 * and the String overloads parse text first.
 */
package com.dalviro.customerportalapp.model;

import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtil {

    private static final String TAG = "JSONUtil";

    /**
     * Types written and read as plain JSON values rather than nested objects; together with
     * primitives and enums they end the recursion.
     */
    private static final Set<Class<?>> wrappers = new HashSet<>(Arrays.asList(
            String.class, Boolean.class, Character.class, Byte.class, Short.class,
            Integer.class, Long.class, Float.class, Double.class, Void.class
    ));

    /**
     * Builds a JSONObject from the given model
     */
    public static <T> JSONObject toJSONObject(T model) {
        JSONObject jsonObject = new JSONObject();

        // Only methods declared on the model's own class are seen, not inherited ones; a getter
        // that fails to invoke is logged and its key left out.
        for (Method m : model.getClass().getDeclaredMethods()) {
            if (m.getParameterTypes().length == 0 && (m.getName().startsWith("get") || m.getName().startsWith("is"))) {
                int prefixLen = m.getName().startsWith("get") ? 3 : 2;
                if (m.getName().length() > prefixLen) {
                    // Key from getter name, e.g. getAccountName becomes accountName and
                    // isPdfAvailable becomes pdfAvailable, in any device locale.
                    String paramName = m.getName().substring(prefixLen, prefixLen + 1).toLowerCase(Locale.ROOT) +
                            m.getName().substring(prefixLen + 1);
                    try {
                        if (m.getReturnType() == List.class) {
                            // Each list element becomes a nested object, matching setListParam,
                            // which reads every element back with toModel.
                            jsonObject.put(paramName, toJSONArray((List<Object>)m.invoke(model)));
                        }
                        else if (!m.getReturnType().isPrimitive() && !m.getReturnType().isEnum()
                                && !wrappers.contains(m.getReturnType())) {
                            // Nested models become nested objects, which toModel reads back.
                            // Enums stay as they are and are written by name.
                            Object value = m.invoke(model);
                            jsonObject.put(paramName, value == null ? null : toJSONObject(value));
                        }
                        else {
                            jsonObject.put(paramName, m.invoke(model));
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Exception invoking method " + m.toString());
                    }
                }
            }
        }

        return jsonObject;
    }

    /**
     * A null list gives an empty array. An element that fails to convert is logged and skipped.
     */
    public static <T> JSONArray toJSONArray(List<T> list) {
        JSONArray jsonArray = new JSONArray();

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    jsonArray.put(i, toJSONObject(list.get(i)));
                } catch (Exception e) {
                    Log.w(TAG, "Failed to insert to index " + i);
                }
            }
        }

        return jsonArray;
    }

    public static <T> List<T> toList(Class<T> type, String serializedJsonArray) throws JSONException {
        JSONArray jsonArray = new JSONArray(serializedJsonArray);
        return toList(type, jsonArray);
    }

    /**
     * Entries that are not JSON objects are logged and skipped, so the result can be shorter than
     * the array; a failure inside toModel is not caught here and propagates.
     */
    public static <T> List<T> toList(Class<T> type, JSONArray jsonArray) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                list.add(toModel(type, jsonObject));
            } catch (JSONException e) {
                Log.w(TAG, "Failed to get JSONObject at index: " + i);
            }
        }

        return list;
    }

    public static <T> T toModel(Class<T> type, String serializedJsonObject) throws JSONException {
        JSONObject jsonObject = new JSONObject(serializedJsonObject);
        return toModel(type, jsonObject);
    }

    /**
     * The type needs an accessible no-argument constructor. Any failure, in construction or in a
     * setter, is wrapped in a RuntimeException, so one bad field discards the whole model.
     */
    public static <T> T toModel(Class<T> type, JSONObject jsonObject) {
        T instance;
        try {
            instance = type.newInstance();

            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().startsWith("set")) {
                    if (m.getParameterTypes().length == 1) {
                        if (m.getParameterTypes()[0] == List.class) {
                            setListParam(m, instance, jsonObject);
                        }
                        else {
                            setParam(m, instance, jsonObject);
                        }
                    }
                }
            }

            Log.v(TAG, jsonObject.toString());
            Log.v(TAG, instance.toString());
        } catch (Exception e) {
            Log.v(TAG, jsonObject.toString());
            throw new RuntimeException(e);
        }

        return instance;
    }

    private static void setParam(Method m, Object instance, JSONObject jsonObject) throws Exception {
        // Key from the setter name: setAccountName reads accountName.
        String paramName = m.getName().substring(3, 4).toLowerCase(Locale.ROOT) + m.getName().substring(4);

        // A missing key leaves the setter uncalled, so the field keeps whatever the constructor
        // set.
        if (jsonObject.has(paramName)) {
            Class<?> paramType = m.getParameterTypes()[0];

            if (jsonObject.isNull(paramName)) {
                // Pass a single null argument to the setter
                m.invoke(instance, (Object) null);
                return;
            }

            // The value is passed as org.json parsed it, so its type must suit the setter
            // parameter. A mismatch throws and fails the whole model. A whole number, which
            // org.json keeps as an Integer, is widened for a Long or Double wrapper as it is
            // for a primitive.
            if (paramType.isPrimitive() || wrappers.contains(paramType)) {
                Object value = jsonObject.get(paramName);
                // For example {"id": 5} parses as Integer 5; for setId(Long) it becomes 5L before
                // the call.
                if (value instanceof Integer && paramType == Long.class) {
                    value = ((Integer) value).longValue();
                } else if ((value instanceof Integer || value instanceof Long) && paramType == Double.class) {
                    value = ((Number) value).doubleValue();
                }
                m.invoke(instance, value);
            } else if (paramType.isEnum()) {
                // Calls the enum's static valueOf with the JSON string, so the value must match a
                // constant name exactly; otherwise the call throws and the model fails.
                m.invoke(instance, paramType.getMethod("valueOf", String.class)
                        .invoke(null, jsonObject.getString(paramName)));
            } else {
                // Any other type is read as a nested object and built recursively.
                m.invoke(instance, toModel(paramType, jsonObject.getJSONObject(paramName)));
            }
        }
        else Log.w(TAG, "Parameter " + paramName + " not found");
    }

    /**
     * The element type comes from the setter's generic parameter, so setItems(List<AccountDetail>)
     * would build AccountDetail models. The setter is called in every case: with an empty list
     * when the key is missing or null.
     */
    private static void setListParam(Method m, Object instance, JSONObject source) throws Exception {
        String paramName = m.getName().substring(3, 4).toLowerCase(Locale.ROOT) + m.getName().substring(4);
        if (source.has(paramName)) {
            List list = new ArrayList();
            try {
                // Make sure the value isn't null
                if (!source.isNull(paramName)) {
                    JSONArray jsonArray = source.getJSONArray(paramName);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        ParameterizedType pType = (ParameterizedType) m.getGenericParameterTypes()[0];
                        list.add(toModel((Class<?>) pType.getActualTypeArguments()[0], jsonArray.getJSONObject(i)));
                    }
                }
            }
            catch (JSONException e) {
                // A parse failure part way through keeps the elements built so far, and that
                // partial list is still passed to the setter.
                Log.e(TAG, "Failed to set get JSONArray", e);
            }
            m.invoke(instance, list);
        }
        else {
            Log.w(TAG, "List Parameter " + paramName + " not found");
            m.invoke(instance, new ArrayList<>());
        }
    }
}
