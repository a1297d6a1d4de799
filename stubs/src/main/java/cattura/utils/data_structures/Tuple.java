/*
 * Stand-in for the company's utility library (cattura.utils), which no registry serves:
 * only the members that this project calls.
 */
package cattura.utils.data_structures;

/**
 * Fixed-size groups of values.
 */
public final class Tuple {
    private Tuple() {}

    /**
     * A pair of values.
     */
    public static final class TwoTuple<A, B> {
        private final A _first;
        private final B _second;

        private TwoTuple(A first, B second) {
            _first = first;
            _second = second;
        }

        /**
         * @return a pair of the two values.
         */
        public static <A, B> TwoTuple<A, B> make(A first, B second) {
            return new TwoTuple<>(first, second);
        }

        /**
         * @return the first value.
         */
        public A first() {
            return _first;
        }

        /**
         * @return the second value.
         */
        public B second() {
            return _second;
        }
    }
}
