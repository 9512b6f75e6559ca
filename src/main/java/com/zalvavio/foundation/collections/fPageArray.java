/*
 * Holds elements in a table of fixed-capacity pages, each backed by an Object array from
 * fMemoryManager with a fill count. A logical index is mapped to a page by subtracting page sizes
 * in order. Two cached windows, one for reads and one for inserts, remember the last page located
 * and its global index range [min, max), so repeated nearby accesses can skip that walk. Appends
 * fill lastUsedPage and grow the table ten pages at a time. An insert into a full page splits that
 * page first, and a removal that empties a page other than lastUsedPage drops it from the table.
 */
package com.zalvavio.foundation.collections;

import com.zalvavio.foundation.memory.fMemoryManager;

import java.util.NoSuchElementException;

public class fPageArray<T extends SortedObject> implements fVector<T>
{
    /**
     * Elements occupy slots 0..endIdx-1 with no gaps. No method checks bounds, so add on a full
     * page fails with the array's own out-of-bounds exception.
     */
    public static class fPage<T>
    {
        private final Object[] myData;
        /**
         * Both the number of used slots and the next free slot.
         */
        private int endIdx = 0;

        public fPage(int pageSize)
        {
            myData = fMemoryManager.getInstance().allocateObjectArray(pageSize);
        }

        public boolean isFull()
        {
            return myData.length == endIdx;
        }

        public void add(T object)
        {
            myData[endIdx] = object;
            endIdx++;
        }

        public int size()
        {
            return endIdx;
        }

        /**
         * Shifts every slot after loc down by one, including unused null slots, then clears the
         * vacated last used slot. Example: capacity 4, endIdx 3, loc 0 copies slots 1..3 to 0..2,
         * then endIdx becomes 2 and slot 2 is nulled.
         */
        public T remove(int loc)
        {
            Object ret = myData[loc];
            if (loc != endIdx - 1)
            {
                System.arraycopy(myData, loc + 1, myData, loc, myData.length - loc - 1);
                endIdx--;
                myData[endIdx] = null;
            }
            else
            {
                myData[loc] = null;
                endIdx--;
            }
            return (T) ret;
        }

        public boolean isEmpty()
        {
            return endIdx == 0;
        }

        public T elementAt(int index)
        {
            return (T) myData[index];
        }

        public void removeAllElements()
        {
            for (int i = 0; i < myData.length; i++)
            {
                myData[i] = null;
            }
            endIdx = 0;
        }

        /**
         * Returns the in-page slot of the first equal element, or -1. equals is called on the
         * argument, so a null argument throws.
         */
        public int contains(Object object)
        {
            for (int i = 0; i < endIdx; i++)
            {
                if (object.equals(myData[i]))
                {
                    return i;
                }
            }
            return -1;
        }

        /**
         * The caller must ensure the page is not full, because endIdx-index elements are shifted
         * one slot right.
         */
        public void insertElementAt(T object, int index)
        {
            System.arraycopy(myData, index, myData, index + 1, endIdx - index);
            myData[index] = object;
            endIdx++;
        }
    }

    /**
     * Pages past lastUsedPage are preallocated and empty.
     */
    private fPage[] myData;

    private final int myPageSize;
    /**
     * Total element count across all pages.
     */
    private int size = 0;

    /**
     * The last page that contains data
     */
    private int lastUsedPage = 0;

    /**
     * insertActive is the page cached for inserts and [insertMin, insertMax) is its global index
     * range; -1 means nothing is cached.
     */
    private int insertMin = -1;
    private int insertMax = -1;
    private int insertActive = -1;

    /**
     * The read cache has the same layout, used by setActivePage.
     */
    private int readMin = -1;
    private int readMax = -1;
    private int readActive = -1;

    fPageArray(int pageSize)
    {
        this(pageSize, 1);
    }

    private fPageArray(int pageSize, int length)
    {
        myPageSize = pageSize;
        myData = new fPage[length];
        for (int i = 0; i < myData.length; i++)
        {
            myData[i] = new fPage(myPageSize);
        }
    }

    /**
     * Index 0 skips the lookup and targets page 0, resetting the read window to that page's range.
     * Negative indices are not checked here.
     */
    public T remove(int loc)
    {
        if (loc >= size)
        {
            throw new ArrayIndexOutOfBoundsException(loc);
        }
        int pageLoc = loc;
        if (loc == 0)
        {
            readActive = 0;
            readMin = 0;
            readMax = myData[readActive].size();
        }
        else
        {
            pageLoc = setActivePage(loc);
        }

        SortedObject ret = null;

        if (readActive != -1)
        {
            ret = (SortedObject) myData[readActive].remove(pageLoc);
            // The page is dropped only when it emptied, is not lastUsedPage and is not the only
            // page. Later pages shift down one slot, so lastUsedPage is decremented.
            if (myData[readActive].isEmpty() && lastUsedPage != readActive && myData.length > 1)
            {
                removePage(readActive);
                lastUsedPage--;
            }
        }
        // A null result means no page was located, and the count is left unchanged.
        if (ret != null)
        {
            size--;
            readMax--;
            // Global positions after loc moved down by one, so the insert window is stale.
            insertActive = -1;
        }
        return (T) ret;
    }

    public int size()
    {
        return size;
    }

    /**
     * Walks back from the end over empty pages, never past page 0, and truncates only when
     * trailing empty pages exist and some page above 0 holds data. Example: five pages with pages
     * 3 and 4 empty leaves a three-page table.
     */
    public void trimToSize()
    {
        int last = myData.length - 1;

        while (myData[last].isEmpty() && last != 0)
        {
            last--;
        }
        if (last > 0 && last < (myData.length - 1))
        {
            fPage[] temp = new fPage[last + 1];
            System.arraycopy(myData, 0, temp, 0, last + 1);
            myData = temp;
            if (lastUsedPage > last)
            {
                lastUsedPage = last;
            }
        }
    }

    /**
     * Same lookup as elementAt, typed as SortedObject.
     */
    public SortedObject get(int idx)
    {
        if (idx >= size)
        {
            throw new ArrayIndexOutOfBoundsException(idx);
        }
        return elementAt(idx);
    }

    @Override
    public T elementAt(int index)
    {
        if (index >= size)
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        int pageLoc = setActivePage(index);
        if (readActive != -1)
        {
            return (T) myData[readActive].elementAt(pageLoc);
        }
        return null;
    }

    /**
     * Throws NoSuchElementException when empty, and retries the lookup once if it throws
     * out-of-bounds.
     */
    public T lastElement()
    {
        if (size() == 0)
        {
            throw new NoSuchElementException();
        }

        int lastIndex = size - 1;
        try
        {
            return elementAt(size - 1);
        }
        catch (ArrayIndexOutOfBoundsException anEx)
        {
            if (size != 0)
            {
                return elementAt(size - 1);
            }
        }

        return null;
    }

    public void removeElementAt(int pos)
    {
        if (pos >= this.size())
        {
            throw new ArrayIndexOutOfBoundsException(pos);
        }
        remove(pos);
        insertActive = -1;
    }

    /**
     * Clears each page, then replaces the table with one fresh page and disables both caches.
     */
    public void removeAllElements()
    {
        for (int i = 0; i < myData.length; i++)
        {
            myData[i].removeAllElements();
            myData[i] = null;
        }
        myData = new fPage[1];
        myData[0] = new fPage(myPageSize);
        size = 0;
        readActive = -1;
        insertActive = -1;
        lastUsedPage = 0;
    }

    /**
     * Adds up the sizes of the pages before the match to turn an in-page slot into a global index.
     * Example: page sizes 3 and 2 with the match at slot 1 of page 1 gives 4.
     */
    public int indexOf(Object o)
    {
        fPage data;
        int count = 0;

        for (int i = 0; i <= lastUsedPage; i++)
        {
            data = myData[i];

            if (!data.isEmpty())
            {
                int loc = data.contains(o);
                if (loc != -1)
                {
                    return (count + loc);
                }
                count += data.size();
            }
        }
        return -1;
    }

    /**
     * Example: with page size 4 and a one-page table, the fifth add finds page 0 full and moves
     * lastUsedPage to 1, which equals the table length, so the table grows to 11 pages.
     */
    public void addElement(T o)
    {
        if (o == null)
        {
            throw new NullPointerException("Expected a value to be added, NULL is not supported");
        }
        if (myData[lastUsedPage].isFull())
        {
            lastUsedPage++;
            if (lastUsedPage == myData.length)
            {
                // Grow the page table
                fPage[] temp = new fPage[myData.length + 10];
                System.arraycopy(myData, 0, temp, 0, myData.length);
                for (int i = myData.length; i < temp.length; i++)
                {
                    temp[i] = new fPage(myPageSize);
                }
                myData = temp;
            }
        }
        myData[lastUsedPage].add(o);
        size++;
    }

    /**
     * An index equal to size, or an empty array, becomes an append, and index 0 targets page 0
     * directly. Any other index goes through getInsertPage. If the target page is full, it is
     * split and the call repeats, and the repeat looks the page up again because splitPage cleared
     * both caches.
     */
    public void insertElementAt(T o, int index)
    {
        if (o == null)
        {
            throw new NullPointerException("Expected a value to be added, NULL is not supported");
        }
        if ((index > size) && (size > 0))
        {
            throw new ArrayIndexOutOfBoundsException(index + " > " + size);
        }
        int pageLoc = index;
        if (index == size || size == 0)
        {
            addElement(o);
            return;
        }
        else if (index == 0)
        {
            insertActive = 0;
            insertMin = 0;
            insertMax = myData[0].size();
        }
        else
        {
            pageLoc = getInsertPage(index);
        }

        if (insertActive != -1)
        {
            if (myData[insertActive].isFull())
            {
                splitPage(insertActive);
                insertElementAt(o, index);
            }
            else
            {
                myData[insertActive].insertElementAt(o, pageLoc);
                insertMax++;
                if (insertMax > myPageSize)
                {
                    insertActive = -1;
                }
                size++;
                // Global positions after index shifted up, so the read window is dropped.
                readActive = -1;
            }
        }
    }

    /**
     * Removes at fromIndex toIndex-fromIndex+1 times, because each removal shifts the following
     * elements down into that slot. Example: 2..4 removes index 2 three times.
     */
    @Override
    public void removeBlock(int fromIndex, int toIndex) {
        if (fromIndex > size()) {
            throw new IndexOutOfBoundsException(fromIndex + " >= " + size);
        }
        if (toIndex >= size()) {
            throw new IndexOutOfBoundsException(toIndex + " >= " + size);
        }
        for (int i = fromIndex; i <= toIndex; i++) {
            remove(fromIndex);
        }
    }

    /**
     * Uses the same repeated removal at fromIndex and keeps the removed elements in their original
     * order.
     */
    @Override public Object[] extractBlock(int fromIndex, int toIndex) {
        if (fromIndex > size()) {
            throw new IndexOutOfBoundsException(fromIndex + " >= " + size);
        }
        if (toIndex >= size()) {
            throw new IndexOutOfBoundsException(toIndex + " >= " + size);
        }
        Object[] rv = new Object[toIndex - fromIndex + 1];
        int count = 0;
        for (int i = fromIndex; i <= toIndex; i++) {
            rv[count] = remove(fromIndex);
            count++;
        }
        return rv;
    }

    /**
     * Keeps the lower size/2 elements and moves the rest into a new page inserted directly after.
     * Example: 5 elements keeps 2 and moves 3. The new page's capacity is the source's count,
     * which is the full page size when called from insertElementAt. Both caches are cleared
     * because page numbers shift.
     */
    private void splitPage(int page)
    {
        fPage src = myData[page];
        fPage dest = new fPage(src.size());
        System.arraycopy(src.myData, src.size() / 2, dest.myData, 0, src.size() - src.size() / 2);
        for (int i = src.size() / 2; i < src.size(); i++)
        {
            src.myData[i] = null;
        }
        dest.endIdx = src.size() - src.size() / 2;
        src.endIdx = src.size() / 2;

        fPage[] temp = new fPage[myData.length + 1];
        if (page + 1 == myData.length)
        {
            System.arraycopy(myData, 0, temp, 0, page + 1);
            temp[page + 1] = dest;
        }
        else
        {
            if (page == 0)
            {
                temp[0] = myData[0];
                temp[1] = dest;
                System.arraycopy(myData, page + 1, temp, page + 2, myData.length - (page + 1));
            }
            else
            {
                System.arraycopy(myData, 0, temp, 0, page + 1);
                temp[page + 1] = dest;
                System.arraycopy(myData, page + 1, temp, page + 2, myData.length - (page + 1));
            }
        }
        myData = temp;
        lastUsedPage++;
        readActive = -1;
        insertActive = -1;
    }

    /**
     * Builds a table one shorter that leaves out the given page. There are separate copies for the
     * first, a middle and the last page.
     */
    private void removePage(int page)
    {
        fPage[] temp = new fPage[myData.length - 1];
        if (page == 0)
        {
            System.arraycopy(myData, 1, temp, 0, temp.length);
        }
        else
        {
            if (page < temp.length)
            {
                System.arraycopy(myData, 0, temp, 0, page);
                System.arraycopy(myData, page + 1, temp, page, temp.length - page);
            }
            else
            {
                System.arraycopy(myData, 0, temp, 0, temp.length);
            }
        }
        myData = temp;
    }

    /**
     * Returns the in-page offset, from the cached window when loc falls in [insertMin, insertMax).
     * Otherwise it walks the pages. Example: page sizes 4, 4, 2 and loc 6 sets page 1 with window
     * [4, 8) and returns 2. If loc lies beyond every used page, insertActive stays -1.
     */
    private int getInsertPage(int loc)
    {
        if ((insertActive != -1) && (loc >= insertMin && loc < insertMax))
        {
            return loc - insertMin;
        }
        else
        {
            insertActive = -1;
            int subLoc = loc;
            int i = 0;
            while ((insertActive == -1) && (i <= lastUsedPage))
            {
                if (subLoc < myData[i].size())
                {
                    insertMin = loc - subLoc;
                    insertMax = insertMin + myData[i].size();
                    insertActive = i;
                }
                else
                {
                    subLoc -= myData[i].size();
                    i++;
                }
            }
            return subLoc;
        }
    }

    /**
     * Same walk as getInsertPage, but for reads, with a shortcut for the last element. The
     * shortcut clamps lastUsedPage to the table's last index and steps back past empty pages.
     * Example: page sizes 4, 4, 2 and loc 9 give offset 1, readMin 8 and readMax 9, and readMax is
     * then capped at myPageSize.
     */
    private int setActivePage(int loc)
    {
        if ((readActive != -1) && (loc >= readMin && loc < readMax))
        {
            return loc - readMin;
        }
        else
        {
            readActive = -1;
            int subLoc = loc;
            if (loc == (size - 1))
            {
                if (lastUsedPage >= myData.length)
                {
                    lastUsedPage = myData.length - 1;
                }
                while (myData[lastUsedPage].isEmpty() && lastUsedPage > 0)
                {
                    // lastUsedPage may be stale, so walk back to the
                    // last non-empty page
                    lastUsedPage--;
                }
                subLoc = myData[lastUsedPage].size() - 1;
                readActive = lastUsedPage;
                readMin = loc - myData[lastUsedPage].size() + 1;
                readMax = loc;
                if (readMax > myPageSize)
                {
                    readMax = myPageSize;
                }
            }
            else
            {
                int i = 0;
                while ((readActive == -1) && (i <= lastUsedPage))
                {
                    if (subLoc < myData[i].size())
                    {
                        readMin = loc - subLoc;
                        readMax = readMin + myData[i].size();
                        readActive = i;
                    }
                    else
                    {
                        subLoc -= myData[i].size();
                        i++;
                    }
                }
            }
            return subLoc;
        }
    }

}
