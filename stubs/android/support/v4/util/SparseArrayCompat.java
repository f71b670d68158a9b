// Stand-in for the support library's android.support.v4.util.SparseArrayCompat (an AAR): an int to
// object map kept in key order, the members the code calls.
package android.support.v4.util;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class SparseArrayCompat<E> {
    private final TreeMap<Integer, E> mValues = new TreeMap<>();

    public E get(int key) {
        return mValues.get(key);
    }

    public void put(int key, E value) {
        mValues.put(key, value);
    }

    public int size() {
        return mValues.size();
    }

    public int keyAt(int index) {
        return new ArrayList<>(mValues.keySet()).get(index);
    }

    public E valueAt(int index) {
        List<E> values = new ArrayList<>(mValues.values());
        return values.get(index);
    }
}
