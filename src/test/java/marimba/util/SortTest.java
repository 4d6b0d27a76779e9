/*
 * Checks InsertionSort and QuickSort on int arrays, String arrays and Sortable objects, and checks
 * InsertionSort's main. Pair lets the closure passed to sort choose which of its two keys to
 * compare on.
 */
package marimba.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class SortTest {
    /** Sorts on the key the closure names. */
    static class Pair implements Sortable {
        int key[];

        Pair(int a, int b) {
            key = new int[] {a, b};
        }

        public int compareTo(Sortable obj, Object closure) {
            int i = ((Integer)closure).intValue();
            // The closure is an Integer index into key, and subtracting keys gives the order; the
            // keys used here are small, so the subtraction cannot overflow.
            return key[i] - ((Pair)obj).key[i];
        }
    }

    @Test
    public void insertionSortMainPrintsSortedNumbers() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            InsertionSort.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // main's output is split on whitespace and expected to hold exactly 1000 numbers in
        // ascending order.
        String lines[] = log.toString().trim().split("\\s+");
        assertEquals(1000, lines.length);
        for (int i = 1; i < lines.length; i++) {
            assertTrue(Integer.parseInt(lines[i - 1]) <= Integer.parseInt(lines[i]));
        }
    }

    @Test
    public void quickSortIntsInASubArray() {
        Random r = new Random(1);
        int a[] = new int[500];
        for (int i = 0; i < a.length; i++) {
            a[i] = r.nextInt(50) - 25;
        }
        int want[] = (int[])a.clone();
        // Arrays.sort takes an end index, 490, while QuickSort is given 480 for the same 480
        // elements starting at index 10. The elements outside that range must stay where they
        // were.
        Arrays.sort(want, 10, 490);
        QuickSort.sort(a, 10, 480);
        assertArrayEquals(want, a);
    }

    @Test
    public void quickSortStringsWithAndWithoutCase() {
        String a[] = {"b", "C", "a", "B", "c", "A"};
        QuickSort.sort(a, 0, a.length);
        // The case-sensitive order puts every uppercase letter before every lowercase one,
        // following their char values.
        assertArrayEquals(new String[] {"A", "B", "C", "a", "b", "c"}, a);
        // With false, case is ignored; only the letters are checked, because the order of "a" and
        // "A" is not fixed.
        QuickSort.sort(a, 0, a.length, false);
        for (int i = 0; i < a.length; i++) {
            assertEquals("aabbcc".charAt(i), Character.toLowerCase(a[i].charAt(0)));
        }
    }

    @Test
    public void sortablesUseTheClosure() {
        Pair p[] = {new Pair(3, 0), new Pair(1, 2), new Pair(2, 1)};
        // Sorting on key 0 (keys 3, 1, 2) gives 1, 2, 3, and then sorting on key 1 gives second
        // keys 0, 1, 2.
        QuickSort.sort(p, 0, 3, new Integer(0));
        assertEquals(1, p[0].key[0]);
        assertEquals(3, p[2].key[0]);
        InsertionSort.sort(p, 0, 3, new Integer(1));
        assertEquals(0, p[0].key[1]);
        assertEquals(2, p[2].key[1]);
    }
}
