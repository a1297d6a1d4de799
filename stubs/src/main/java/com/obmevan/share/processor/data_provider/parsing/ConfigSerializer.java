/*
 * Stand-in for the company's media pipeline host API (com.obmevan.share.processor), which no registry
 * serves: only the members that this project calls.
 */
package com.obmevan.share.processor.data_provider.parsing;

import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.forms.ElementList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sound.sampled.AudioFormat.Encoding;

/**
 * Writes and reads the maps of options, configs and settings that the host and its plug-ins trade.
 */
public interface ConfigSerializer {

    /** @return the map written as a string. */
    Optional<StringMimeType> mapToString(Map<String, ?> map);

    /** @return the map that the string holds, as settings; empty if it holds none. */
    Optional<Settings> mapFromString(StringMimeType string);

    /**
     * JSON: an element is an object naming its class under "@type"; numbers that are whole read back as
     * {@link Integer}s, objects as maps and arrays as lists.
     */
    final class Default implements ConfigSerializer {
        /** The MIME type of what it writes. */
        public static final String MIME_TYPE = "application/json";
        private static final String TYPE = "@type";

        @Override
        public Optional<StringMimeType> mapToString(Map<String, ?> map) {
            return Optional.of(new StringMimeType(toJson(map).toString(), MIME_TYPE));
        }

        @Override
        @SuppressWarnings("unchecked")
        public Optional<Settings> mapFromString(StringMimeType string) {
            try {
                Object map = string.isValid() ? fromJson(JsonParser.parseString(string.getString())) : null;
                return map instanceof Map ? Optional.of(new Settings.Default((Map<String, ?>)map)) : Optional.empty();
            }
            catch (JsonParseException ex) {
                return Optional.empty();
            }
        }

        /** @return the value as JSON: elements, maps, lists, strings, numbers, booleans and null. */
        public static JsonElement toJson(Object value) {
            JsonObject json = new JsonObject();
            if (value instanceof AudioFormat) {
                javax.sound.sampled.AudioFormat format = ((AudioFormat)value).getFormat();
                json.addProperty(TYPE, "AudioFormat");
                json.addProperty("sampleRate", format.getSampleRate());
                json.addProperty("sampleSizeInBits", format.getSampleSizeInBits());
                json.addProperty("channels", format.getChannels());
                json.addProperty("signed", format.getEncoding() == Encoding.PCM_SIGNED);
                json.addProperty("bigEndian", format.isBigEndian());
            }
            else if (value instanceof Metadata) {
                json.addProperty(TYPE, "Metadata");
                json.add("values", toJson(new LinkedHashMap<>((Metadata)value)));
            }
            else if (value instanceof Group) {
                json.addProperty(TYPE, "Group");
                json.add("elements", toJson(((Group)value).getElements()));
            }
            else if (value instanceof ElementList) {
                ElementList list = (ElementList)value;
                json.addProperty(TYPE, "ElementList");
                json.addProperty("name", list.getName());
                json.addProperty("mode", list.getMode().name());
                json.add("elements", toJson(new ArrayList<>(list)));
            }
            else if (value instanceof Map) {
                ((Map<?, ?>)value).forEach((name, v) -> json.add(String.valueOf(name), toJson(v)));
            }
            else if (value instanceof Iterable) {
                JsonArray array = new JsonArray();
                ((Iterable<?>)value).forEach(v -> array.add(toJson(v)));
                return array;
            }
            else {
                return value == null ? JsonNull.INSTANCE : value instanceof Number ? new JsonPrimitive((Number)value)
                    : value instanceof Boolean ? new JsonPrimitive((Boolean)value) : new JsonPrimitive(value.toString());
            }
            return json;
        }

        @SuppressWarnings("unchecked")
        private static Object fromJson(JsonElement json) {
            if (json.isJsonArray()) {
                List<Object> list = new ArrayList<>();
                json.getAsJsonArray().forEach(v -> list.add(fromJson(v)));
                return list;
            }
            if (json.isJsonNull()) {
                return null;
            }
            if (json.isJsonPrimitive()) {
                JsonPrimitive value = json.getAsJsonPrimitive();
                if (!value.isNumber()) {
                    return value.isBoolean() ? (Object)value.getAsBoolean() : value.getAsString();
                }
                BigDecimal number = value.getAsBigDecimal();
                try {
                    return number.intValueExact();
                }
                catch (ArithmeticException ex) {
                    return number.doubleValue();
                }
            }
            JsonObject object = json.getAsJsonObject();
            String type = object.has(TYPE) ? object.get(TYPE).getAsString() : "";
            switch (type) {
                case "AudioFormat":
                    return new AudioFormat(new javax.sound.sampled.AudioFormat(object.get("sampleRate").getAsFloat(),
                        object.get("sampleSizeInBits").getAsInt(), object.get("channels").getAsInt(),
                        object.get("signed").getAsBoolean(), object.get("bigEndian").getAsBoolean()));
                case "Metadata":
                    Metadata metadata = new Metadata();
                    metadata.putAll((Map<String, ?>)fromJson(object.get("values")));
                    return metadata;
                case "Group":
                    return Group.of(elements(object).toArray(new Element[0]));
                case "ElementList":
                    ElementList list = new ElementList(object.get("name").getAsString(),
                        ElementList.MODE.valueOf(object.get("mode").getAsString()));
                    list.addAll(elements(object));
                    return list;
                default:
                    Map<String, Object> map = new LinkedHashMap<>();
                    object.entrySet().forEach(e -> map.put(e.getKey(), fromJson(e.getValue())));
                    return map;
            }
        }

        private static List<Element> elements(JsonObject object) {
            List<Element> elements = new ArrayList<>();
            object.getAsJsonArray("elements").forEach(e -> elements.add((Element)fromJson(e)));
            return elements;
        }
    }
}
