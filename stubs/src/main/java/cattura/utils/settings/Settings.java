/*
 * Stand-in for the company's utility library (cattura.utils), which no registry serves:
 * only the members that this project calls.
 */
package cattura.utils.settings;

import java.util.Map;
import java.util.Optional;

/**
 * Named values, as a host hands them to a plug-in.
 */
public interface Settings {

    /**
     * Settings with no values.
     */
    Settings EMPTY = new Default();

    /**
     * @return the value, if it is present and of the type given.
     */
    <T> Optional<T> getAs(String name, Class<T> type);

    /**
     * @return the value, if it is present and an {@link Integer}.
     */
    default Optional<Integer> getInteger(String name) {
        return getAs(name, Integer.class);
    }

    /**
     * @return the value, if it is present and a {@link Boolean}.
     */
    default Optional<Boolean> getBoolean(String name) {
        return getAs(name, Boolean.class);
    }

    /**
     * Settings held in a map.
     */
    final class Default implements Settings {
        private final Map<String, ?> _values;

        /**
         * Settings with no values.
         */
        public Default() {
            this(Map.of());
        }

        /**
         * @param values the values by name.
         */
        public Default(Map<String, ?> values) {
            _values = values;
        }

        @Override
        public <T> Optional<T> getAs(String name, Class<T> type) {
            return Optional.ofNullable(_values.get(name)).filter(type::isInstance).map(type::cast);
        }
    }
}
