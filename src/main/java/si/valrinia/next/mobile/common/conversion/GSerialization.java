package si.valrinia.next.mobile.common.conversion;

import com.google.gson.Gson;

/**
 * JSON for requests, answers and stored objects. An empty string deserializes to null.
 */
public class GSerialization {

    private static final Gson GSON = new Gson();

    public static String serialize(Object object) {
        return GSON.toJson(object);
    }

    public static Object deserialize(Class<?> type, String json) {
        return GSON.fromJson(json, type);
    }
}
