// Stand-in for Google Drive's custom property key (com.google.android.gms.drive.metadata).
package com.google.android.gms.drive.metadata;

public class CustomPropertyKey {
    private final String key;
    private final int visibility;

    /**
     * Unchecked here; Drive's CustomPropertyKey rejects a visibility other than PUBLIC or PRIVATE.
     */
    public CustomPropertyKey(String key, int visibility) {
        this.key = key;
        this.visibility = visibility;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomPropertyKey && ((CustomPropertyKey) o).key.equals(key) && ((CustomPropertyKey) o).visibility == visibility;
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + visibility;
    }

    @Override
    public String toString() {
        return key + "/" + visibility;
    }
}
