/*
 * Converts objects to JSON text and back with Jackson, through one of two shared ObjectMapper
 * instances picked by the formatDate flag. One mapper keeps Jackson's default date handling, and
 * the other writes and reads dates in the pattern above. Jackson's checked processing errors are
 * rethrown unchecked, so callers need not declare them.
 */
package wang.ramboll.extend.basic.util;

import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具类
 */
public class JsonUtils {

    /**
     * The date format used when formatDate is true.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Shared by every call and configured only here, at class load, so concurrent callers can use
     * it without further setup.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static final ObjectMapper dateFormatObjectMapper = new ObjectMapper()
            .setDateFormat(new SimpleDateFormat(DATE_FORMAT));

    private JsonUtils() {
    }

    public static String parseObjectToJson(Object o, boolean formatDate) {
        try {
            // A null o is written as the JSON literal null.
            return mapper(formatDate).writeValueAsString(o);
        } catch (JsonProcessingException e) {
            // JsonProcessingException is an IOException, so it can be wrapped here with its cause
            // kept.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The type may be generic, such as List&lt;User&gt;, or primitive.
     */
    public static <T> T parseJsonToObject(String json, Type type, boolean formatDate) {
        ObjectMapper mapper = mapper(formatDate);
        try {
            // constructType turns a reflective Type into a Jackson JavaType, so a parameterized
            // type keeps its element type: with List<User>, the elements come back as User objects
            // rather than as maps.
            return mapper.readValue(json, mapper.getTypeFactory().constructType(type));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ObjectMapper mapper(boolean formatDate) {
        return formatDate ? dateFormatObjectMapper : objectMapper;
    }
}
