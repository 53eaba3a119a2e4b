/*
 * Growable list of Objects backed by an array of 20 slots by default. add and insert grow it by
 * five slots when it is full. get, set and swap index the array directly, without checking against
 * size. remove and indexOf compare stored items with equals, so a null stored before the match
 * throws NullPointerException.
 */
package com.a.a.image;

public final class ObjectList {
    private Object[] items;
    private int size;
    public int windowStart;
    public int windowSize;
    public int cursor;
    public int windowEnd;

    public ObjectList() {
        this(20);
    }

    public ObjectList(int initialCapacity) {
        this.items = new Object[initialCapacity];
    }

    public final void set(int index, Object item) {
        // Does not change size, so writing at or past size does not make the item part of the
        // list.
        this.items[index] = item;
    }

    /**
     * Shifts items from atIndex onward up one place. Example: size 3 and insert at 1 move items
     * 1–2 to 2–3. When growing, the two copies leave the gap at atIndex directly.
     */
    public final void insert(int atIndex, Object item) {
        if (this.size == this.items.length) {
            Object[] newArray = new Object[this.items.length + 5];
            System.arraycopy(this.items, 0, newArray, 0, atIndex);
            System.arraycopy(this.items, atIndex, newArray, atIndex + 1, this.size - atIndex);
            this.items = newArray;
        } else {
            System.arraycopy(this.items, atIndex, this.items, atIndex + 1, this.size - atIndex);
        }
        this.items[atIndex] = item;
        ++this.size;
    }

    public final void removeAt(int atIndex) {
        System.arraycopy(this.items, atIndex + 1, this.items, atIndex, this.size - atIndex - 1);
        // Clears the freed last slot so the array no longer refers to the removed item.
        this.items[--this.size] = null;
    }

    public final void add(Object item) {
        if (this.size == this.items.length) {
            Object[] newArray = new Object[this.items.length + 5];
            System.arraycopy(this.items, 0, newArray, 0, this.size);
            this.items = newArray;
        }
        this.items[this.size++] = item;
    }

    /**
     * Removes only the first equal item. When there is none, a message is printed and the list is
     * unchanged.
     */
    public final void remove(Object item) {
        int index = -1;
        for (int i = 0; i < this.size; ++i) {
            if (!this.items[i].equals(item)) continue;
            index = i;
            break;
        }
        if (index != -1) {
            this.removeAt(index);
        } else {
            System.out.println("Wrong in removeElement! do not find the fix Object");
        }
    }

    public final int indexOf(Object item) {
        for (int i = 0; i < this.size; ++i) {
            if (!this.items[i].equals(item)) continue;
            return i;
        }
        return -1;
    }

    public final void swap(int index1, int index2) {
        Object buffer = this.items[index1];
        this.items[index1] = this.items[index2];
        this.items[index2] = buffer;
    }

    public final Object get(int index) {
        return this.items[index];
    }

    public final void removeAtUnordered(int index) {
        // Fills the hole with the last item, which changes the order: [a, b, c, d] minus index 1
        // gives [a, d, c].
        this.items[index] = this.items[this.size - 1];
        this.items[this.size - 1] = null;
        --this.size;
    }

    public final int getSize() {
        return this.size;
    }

    public final void clear() {
        // Only resets the count. Old references stay in the array until they are overwritten.
        this.size = 0;
    }
}
