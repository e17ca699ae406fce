// Stand-in for Google Drive's query filter (com.google.android.gms.drive.query).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
    boolean matches(Metadata metadata);
}
