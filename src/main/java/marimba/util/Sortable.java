package marimba.util;

/**
 * An object that can be sorted by QuickSort and InsertionSort.
 *
 * @see marimba.util.QuickSort
 * @see marimba.util.InsertionSort
 */
public interface Sortable {
    /**
     * Compares this object with another one.
     *
     * @param obj the object to compare with
     * @param closure the object passed along to the sort
     * @return a negative number, zero or a positive number when this object
     *	      sorts before, with or after obj
     */
    int compareTo(Sortable obj, Object closure);
}
