/*
 * Stand-in for the company's utility library (cattura.utils), which no registry serves:
 * only the members that this project calls.
 */
package cattura.utils.data_structures;

/**
 * Something shared whose holders count their references to it.
 */
public interface RefCounted {

    /**
     * Gives up one reference.
     *
     * @return the references left.
     */
    int decrement();
}
