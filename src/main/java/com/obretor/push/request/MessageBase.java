/*
 * Maps messages to and from JSON by reflection. write() walks the fields that isField accepts and
 * puts each non-null value under its field name, recursing through toJsonValue into nested
 * messages and lists. read() goes the other way: it builds nested messages and lists from the
 * declared field types and coerces scalars in readValue. parse() and toJson() wrap both and log
 * failures instead of throwing. create() maps a RequestType ordinal to the empty body class for
 * that request.
 */
package com.obretor.push.request;

import com.obretor.log.PushUtils;
import com.obretor.push.protocol.AddAppPayload;
import com.obretor.push.protocol.AliasPayload;
import com.obretor.push.protocol.DeleteAppPayload;
import com.obretor.push.protocol.PaPayload;
import com.obretor.stat.event.EventState;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of every JSON message: the public non-static (non-transient) fields of the runtime class,
 * JSON key = field name.
 */
public abstract class MessageBase {

    /**
     * A failure partway through keeps the fields already read, since read() assigns one field at a
     * time.
     */
    public void parse(String json) {
        try {
            read(this, new JSONObject(json));
        } catch (Exception e) {
            PushUtils.logException(e);
        }
    }

    public String toJson() {
        try {
            return write(this).toString();
        } catch (Exception e) {
            PushUtils.logException(e);
            // Any reflection or JSON failure yields an empty object instead of a partial one.
            return "{}";
        }
    }

    /** The empty payload of the request type with this ordinal, null when there is none. */
    public static MessageBase create(int ordinal) {
        RequestType type = RequestType.fromValue(ordinal);
        if (type == null) {
            return null;
        }
        switch (type) {
            case RegisterRequest:
                return new RegisterBody();
            case LoginRequest:
                return new LoginBody();
            case AddAppRequest:
                return new AddAppPayload();
            case DeleteAppRequest:
                return new DeleteAppPayload();
            case AddTagRequest:
            case DeleteTagRequest:
                return new TagMessage();
            case BindAliasRequest:
            case UnbindAliasRequest:
                return new AliasPayload();
            case ClickMessageRequest:
                return new ClickMessage();
            case LogStatisticsRequest:
                return new DailyStatLog();
            case PARequest:
                return new PaPayload();
            case EventStateRequest:
                return new EventState();
            default:
                return null;
        }
    }

    private static boolean isField(Field f) {
        int m = f.getModifiers();
        return Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isTransient(m);
    }

    private static JSONObject write(MessageBase message) throws Exception {
        JSONObject json = new JSONObject();
        // getFields returns public fields, inherited ones included, so a subclass's fields and its
        // parents' fields all reach the JSON; isField then drops static and transient ones such as
        // DailyStatLog.whiteList.
        for (Field f : message.getClass().getFields()) {
            if (!isField(f)) {
                continue;
            }
            Object value = f.get(message);
            // Null fields are left out, so a reader sees a missing key, not JSON null; primitive
            // fields box to non-null values and are always written.
            if (value != null) {
                json.put(f.getName(), toJsonValue(value));
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) throws Exception {
        if (value instanceof MessageBase) {
            return write((MessageBase) value);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(item == null ? JSONObject.NULL : toJsonValue(item));
            }
            return array;
        }
        // Short values are widened to int, so a TagMessage with tags [3, 7] is written as an array
        // of plain ints.
        if (value instanceof Short) {
            return ((Short) value).intValue();
        }
        return value;
    }

    private static void read(MessageBase message, JSONObject json) throws Exception {
        for (Field f : message.getClass().getFields()) {
            if (!isField(f) || !json.has(f.getName())) {
                continue;
            }
            String name = f.getName();
            Class<?> type = f.getType();
            // An explicit JSON null clears object fields but leaves primitives at their current
            // value, because null cannot be assigned to them.
            if (json.isNull(name)) {
                if (!type.isPrimitive()) {
                    f.set(message, null);
                }
                continue;
            }
            if (List.class.isAssignableFrom(type)) {
                // A list field whose JSON value is not an array keeps its current value.
                JSONArray array = json.optJSONArray(name);
                if (array != null) {
                    f.set(message, readList(array, elementType(f.getGenericType())));
                }
            } else if (MessageBase.class.isAssignableFrom(type)) {
                JSONObject obj = json.optJSONObject(name);
                // Abstract declared types cannot be instantiated, so such fields are skipped, as
                // are values that are not JSON objects; concrete ones need a no-argument
                // constructor.
                if (obj != null && !Modifier.isAbstract(type.getModifiers())) {
                    MessageBase nested = (MessageBase) type.newInstance();
                    read(nested, obj);
                    f.set(message, nested);
                }
            } else {
                f.set(message, readValue(json.get(name), type));
            }
        }
    }

    /**
     * Gives the element class of a List field, e.g. Short for List<Short>; a raw List or a
     * non-class argument yields Object, so items stay as org.json returns them.
     */
    private static Class<?> elementType(Type generic) {
        if (generic instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        return Object.class;
    }

    private static List<Object> readList(JSONArray array, Class<?> type) throws Exception {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            // JSON null items become null entries, keeping list indices aligned with the array.
            if (item == JSONObject.NULL) {
                list.add(null);
            } else if (MessageBase.class.isAssignableFrom(type)) {
                MessageBase nested = (MessageBase) type.newInstance();
                // The cast means a non-object item in a list of messages throws and aborts the
                // whole read.
                read(nested, (JSONObject) item);
                list.add(nested);
            } else {
                list.add(readValue(item, type));
            }
        }
        return list;
    }

    private static Object readValue(Object value, Class<?> type) {
        // Numbers are narrowed through Number, so 3.9 read into an int gives 3; text goes through
        // Double.valueOf in number(), so "42" gives 42 and non-numeric text throws
        // NumberFormatException.
        if (type == int.class || type == Integer.class) {
            return number(value).intValue();
        } else if (type == long.class || type == Long.class) {
            return number(value).longValue();
        } else if (type == short.class || type == Short.class) {
            return number(value).shortValue();
        } else if (type == double.class || type == Double.class) {
            return number(value).doubleValue();
        } else if (type == boolean.class || type == Boolean.class) {
            // Non-Boolean values go through Boolean.parseBoolean, so only the text "true" in any
            // case gives true, and the number 1 gives false.
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        } else if (type == String.class) {
            return value.toString();
        }
        // Other declared types, e.g. DailyStatLog.data as JSONObject, receive the raw org.json
        // value; a mismatching value then fails in Field.set.
        return value;
    }

    private static Number number(Object value) {
        return value instanceof Number ? (Number) value : Double.valueOf(value.toString());
    }
}
