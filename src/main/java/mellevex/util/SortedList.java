package mellevex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list kept in the order of a comparator; elements the comparator finds equal keep their order of insertion.
 *
 * @param <E> type of the elements
 */
public class SortedList<E>
{
    private final ArrayList<E> m_list = new ArrayList<E>();
    private final Comparator<? super E> m_comparator;

    /**
     * @param comparator the order of the list
     */
    public SortedList(Comparator<? super E> comparator)
    {
        m_comparator = comparator;
    }

    /**
     * Inserts an element at its place.
     * @param e the element
     */
    public synchronized void add(E e)
    {
        // binarySearch returns the index of any equal element, or -(insertion point)-1.
        int i = Collections.binarySearch(m_list, e, m_comparator);
        if (i < 0)
            i = -i - 1;
        // Stepping past equal elements puts the new one after them, which keeps the order of
        // insertion among ties. The cost grows with the number of ties.
        while (i < m_list.size() && m_comparator.compare(m_list.get(i), e) == 0)
            i++;
        m_list.add(i, e);
    }

    /**
     * @param o the element to remove (by equals)
     * @return whether it was in the list
     */
    public synchronized boolean remove(Object o)
    {
        // This uses equals, not the comparator, and removes only the first match.
        return m_list.remove(o);
    }

    /**
     * @param a array of the wanted type (used where big enough)
     * @return the elements in order
     */
    public synchronized <T> T[] toArray(T[] a)
    {
        return m_list.toArray(a);
    }
}
