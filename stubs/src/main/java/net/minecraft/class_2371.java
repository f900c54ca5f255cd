// Stand-in for Minecraft 1.21.1 (util.collection.DefaultedList): a fixed-size list whose empty entries hold a default.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_2371<E> extends AbstractList<E> { // util.collection.DefaultedList
    private final List<E> delegate;

    private class_2371(List<E> delegate) { this.delegate = delegate; }

    public static <E> class_2371<E> method_10213(int size, E defaultValue) {
        // This list is backed by an ArrayList, so add and remove still work here; Minecraft's
        // sized list rejects both.
        return new class_2371<>(new ArrayList<>(Collections.nCopies(size, defaultValue)));
    }

    public static <E> class_2371<E> method_10211() { return new class_2371<>(new ArrayList<>()); }

    @Override public E get(int index) { return delegate.get(index); }
    @Override public E set(int index, E element) { return delegate.set(index, element); }
    @Override public void add(int index, E element) { delegate.add(index, element); }
    @Override public E remove(int index) { return delegate.remove(index); }
    @Override public int size() { return delegate.size(); }
}
