// Stand-in for Google Drive's metadata buffer (com.google.android.gms.drive): the results of a query.
package com.google.android.gms.drive;

import java.util.List;

public class MetadataBuffer {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    /** getCount */
    public int a() {
        return items.size();
    }

    /** get */
    public Metadata b(int index) {
        return items.get(index);
    }

    /** release */
    public void w_() {
    }
}
