package marimba.util;

/**
 * Fast in-place quicksort of int, String or Sortable object arrays.
 * <p>
 * To sort the primary type <code>int</code> use:
 * <dl>
 * <dt>public static void sort(int array[], int from, int count)</dt>
 *	<dd>Sort an array from array[offset] to array[offset+count-1].</dd>
 * </dl>
 * To sort an array of <i>String</i> objects use:
 * <dl>
 * <dt>public static void sort(String array[], int from, int count)</dt>
 *	<dd>Sort a String object array  from array[offset] to array[offset+count-1].</dd>
 * <dt>public static void sort(String array[], int from, int count, boolean casesens)</dt>
 *	<dd>Sort a String object array  from array[offset] to array[offset+count-1].
 *	Do so ignoring case by comparing lower-cased strings or in a case
 *	sensitive way using compareTo.</dd>
 * </dl>
 * To sort an array of Sortable objects use:
 * <dl>
 * <dt>public static void sort(Sortable array[], int from, int count, <br>
 *                             Object closure)</dt>
 *    <dd>Sort a Sortable object array from array[offset] to array[offset+count-1]
 *    using the {@link marimba.util.Sortable#compareTo Sortable.compareTo}
 *    method to compare Sortable elements and passing along the supplied
 *    Object <code>closure</code> for convenience.</dd>
 * </dl>
 * <p>
 * Note that for the <code>String</code> sort the <code>compareTo</code> method
 * of the String class is used and String object arrays are sorted in case
 * sensitive order by default.<br>
 * To get a case insensitive behaviour use the sorting method with the casesens
 * boolean parameter and set it to false.
 * <p>
 * Note that the effective sort sub-array is specified by <code>offset</code>
 * (first element index) and <code>count</code> (no. of elements to sort).<br>
 * Hence for sub-arrays of the "from..to" form, you can use
 * <code>count = (to - from + 1)</code>
 *
 *
 * @see         marimba.util.Sortable
 * @see         marimba.util.InsertionSort
 */
public final
class QuickSort {

    /*
     * No instances of QuickSort.
     */

    QuickSort() {
    }

    /*
     * This is the actual quickSort method for a String object array.
     *
     * @param  a	  array of Strings
     * @param  offset	 start offset into sort array
     * @param  end	 end offset of sort array
     * @param  casesens boolean determining whether to sort compare in case
                        sensitive order or not.
     */
    static void sort0(String a[], int offset, int end, boolean casesens) {
	// Partitions a[offset..end] inclusive around the middle element, then recurses on both sides;
	// equal strings may change order.
	int i = offset, j = end;
	if (end > offset) {
  	    // The pivot value is captured before any swap, so moving its slot does not change it;
  	    // offset 0 and end 9 use a[4].
  	    String middle = a[(offset + end) / 2];
	    while (i <= j) {
		// Scans stop on elements equal to the pivot, so runs of duplicates are swapped and split
		// rather than all falling on one side.
		while ((i < end) && 
			(compareSens(a[i], middle, casesens) < 0))
			i++;	
		while ((j > offset) && 
			(compareSens(a[j], middle, casesens) > 0))
			j--;
		// Swapping and stepping even when i == j guarantees progress; the loop ends with j < i.
		if (i <= j) {	
		    String temp = a[i];
		    a[i] = a[j];
		    a[j] = temp;
		    i++;
		    j--;
		}
	    }
	    // After partitioning, a[offset..j] holds nothing above the pivot and a[i..end] nothing
	    // below it; ranges of one element are not recursed into.
	    if (offset < j)
		sort0(a, offset, j, casesens);
	    if (i < end)
		sort0(a, i, end, casesens);
	}
    }

    /*
     * This is the actual quickSort method for an int element array.
     *
     * @param  a	  array of int elements
     * @param  offset	 start offset into sort array
     * @param  end	 end offset of sort array
     */
    static void sort0(int a[], int offset, int end) {
	int i = offset, j = end;
	if (end > offset) {
  	    // Same partition as the String version, comparing int values directly.
  	    int middle = a[(offset + end) / 2];
	    while (i <= j) {
		while ((i < end) && (a[i] < middle))
			i++;	
		while ((j > offset) && (a[j] > middle))
			j--;
		if (i <= j) {	
		    int temp = a[i];
		    a[i] = a[j];
		    a[j] = temp;
		    i++;
		    j--;
		}
	    }
	    if (offset < j)
		sort0(a, offset, j);
	    if (i < end)
		sort0(a, i, end);
	}
    }

    /*
     * This is the actual quickSort method for a Sortable object array.
     *
     * @param  a	     array of Sortable objects
     * @param  offset	 start offset into sort array
     * @param  end	     end offset of sort array
     * @param  closure Object passed to Sortable.compareTo method
     * @see marimba.util.Sortable#compareTo
     */
    static void sort0(Sortable a[], int offset, int end, Object closure) {
	int i = offset, j = end;
	if (end > offset) {
  	    // Same partition, ordered by compareTo with the closure passed through unchanged; equal
  	    // elements may change order.
  	    Sortable middle = a[(offset + end) / 2];
	    while (i <= j) {
		while ((i < end) && 
			(a[i].compareTo(middle, closure) < 0))
			i++;	
		while ((j > offset) && 
			(a[j].compareTo(middle, closure) > 0))
			j--;
		if (i <= j) {	
		    Sortable temp = a[i];
		    a[i] = a[j];
		    a[j] = temp;
		    i++;
		    j--;
		}
	    }
	    if (offset < j)
		sort0(a, offset, j, closure);
	    if (i < end)
		sort0(a, i, end, closure);
	}
    }


    /**
     * Sort the specified sub-array of Strings into increasing order. The
     * sorting is done in case sensitive order.
     *
     * @param a	the array of String elements to be sorted, ascending
     * @param offset    first element of the array to be sorted.
     * @param count     number of elements to be sorted
     */
    public static void sort(String a[], int offset, int count) {
	// Defaults to the case-sensitive comparison.
	sort0(a,offset, offset+count-1, true);
    }

    /**
     * Sort the specified sub-array of Strings into increasing order. The
     * sorting can be done in case sensitivity mode as specified by the parameter.
     *
     * @param a	the array of String elements to be sorted, ascending
     * @param offset    first element of the array to be sorted.
     * @param count     number of elements to be sorted
     * @param casesens determines whether sorting should be done in case sensitive
     *    order or not
     */
    public static void sort(String a[], int offset, int count, boolean casesens) {
	sort0(a,offset, offset+count-1, casesens);
    }

    /**
     * Sort the specified sub-array of ints into increasing order.
     *
     * @param a	the array of int elements to be sorted, ascending
     * @param offset    first element of the array to be sorted.
     * @param count     number of elements to be sorted
     */
    public static void sort(int a[], int offset, int count) {
		// With count 0 the end index is offset-1, below offset, so nothing is touched.
		sort0(a,offset, offset+count-1);
	}

    /**
     * Sort the specified sub-array into increasing order. The Sortable.compareTo()
     * method should return a positive, zero or negative integer
     * as the first argument is greater than, equal to, or less than
     * the second.<br>
     * The object given as closure may be used to reduce the typecast
     * overhead or to contain a reference to the  exposed array that is
     * being sorted.
     *
     * @param a	the array of Sortable objects to be sorted, ascending
     * @param offset    first element of the array to be sorted.
     * @param count     number of elements to be sorted
     * @see marimba.util.Sortable
     */
    public static void sort(Sortable a[], int offset, int count, Object closure) {
		sort0(a,offset, offset+count-1, closure);
	}


    /**
     * Returns the sign of String.compareTo on the original or lower-cased strings; a null element
     * throws NullPointerException.
     */
    static int compareSens( String s1, String s2, boolean casesens) {
	int result = 0;
	if ( casesens )
	    result = s1.compareTo( s2 );
	else
	    // -- is sorting case independent
	    result = s1.toLowerCase().compareTo( s2.toLowerCase() );
	return result;
    }
}
