package marimba.util;

/**
 * In-place fast insertion sort of int or Sortable arrays.
 * <p>
 * To sort the primary type <code>int</code> use:
 * <dl>
 * <dt>public static void sort(int array[], int from, int count)</dt>
 *	<dd>Sort an array from array[offset] to array[offset+count-1].</dd>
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
 * Note that the effective sort sub-array is specified by <code>offset</code>
 * (first element index) and <code>count</code> (no. of elements to sort).<br>
 * Hence for sub-arrays of the "from..to" form, you can use
 * <code>count = (to - from + 1)</code>
 *
 *
 * @see         marimba.util.Sortable
 * @see         marimba.util.QuickSort
 */
public final
class InsertionSort {

    /*
     * No instances of InsertionSort.
     */
     
    InsertionSort() {
    }

    /*
     * This is the actual insertion sort method of int elements. It is called by
     * the sort(int a[],int offset, int count) method after determining the end
     * of the sort array.
     *
     * @param  a	array of int elements
     * @param  offset   start offset into sort array
     * @param  end	end offset of sort array
     */
    static void sort0(int a[], int offset, int end) {
		// Sorts a[offset..end] inclusive; with count 0 or 1, end is not above offset and nothing
		// moves.
		for(int i=offset+1 ; i<=end ; i++) {
			int temp = a[i];
			int j = i;
			try {
				// The strict comparison leaves equal elements in their original order, and j >
				// offset stops the shift at the start of the sub-array.
				while ( j > offset && a[j-1] > temp ) {
					a[j] = a[j-1];
					j--;
				}
			}
			catch ( ArrayIndexOutOfBoundsException e ) {
			}
			// temp goes into the gap left by shifting the larger elements one place right.
			a[j] = temp;
		}
	}

    /*
     * This is the actual insertion sort method of Sortable objects. It is called
     * by the sort(Sortable a[], int from, int count, Object closure)
     * method after determining the end of the sort array.
     *
     * @param  a	 array of Sortable objects
     * @param  offset   start offset into sort array
     * @param  end	 end offset of sort array
     * @param  closure  Object passed to Sortable.compareTo method
     * @see marimba.util.Sortable#compareTo
     */
    static void sort0(Sortable a[], int offset, int end, Object closure) {
		for(int i=offset+1 ; i<=end ; i++) {
			Sortable temp = a[i];
			int j = i;
			try {
				// Only a positive compareTo result shifts an element, so elements that compare
				// equal keep their order; the closure is passed through unchanged.
				while ( j > offset && a[j-1].compareTo(temp, closure) > 0 ) {
					a[j] = a[j-1];
					j--;
				}
			}
			catch ( ArrayIndexOutOfBoundsException e ) {
			}
			a[j] = temp;
		}
	}


    /**
     * Sort the specified sub-array into increasing ascending order.
     *
     * @param a	the array of int elements to be sorted, ascending
     * @param offset    first element of the array to be sorted.
     * @param count     number of elements to be sorted
     */
    public static void sort(int a[], int offset, int count) {
		// The inclusive end index is offset+count-1; offset 2 and count 3 give end 4, sorting
		// a[2..4].
		sort0(a, offset, (offset+count-1));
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
		sort0(a, offset, (offset+count-1), closure);
	}

	/**
	 * Demo: sorts 1000 random values in 0..999 and prints them in ascending order.
	 */
	public static void main(String args[]) {
		int[] a = new int[1000];
		for(int i=0;i<1000;i++)
			a[i] = (int) (Math.random()*1000);

		sort(a,0,1000);
		for (int i=0;i<1000;i++)
			System.out.println( a[i]);
	}

}
