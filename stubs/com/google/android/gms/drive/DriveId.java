// Stand-in for Google Drive's resource id (com.google.android.gms.drive).
package com.google.android.gms.drive;

/**
 * No equals here, so two ids for one resource compare unequal, unlike Drive's DriveId.
 */
public class DriveId {
    final String id;

    DriveId(String id) {
        this.id = id;
    }

    /** asDriveFile */
    public DriveFile a() {
        return new Resource(this);
    }

    /** asDriveFolder */
    public DriveFolder b() {
        return new Resource(this);
    }

    @Override
    public String toString() {
        return "DriveId:" + id;
    }

    static final class Resource implements DriveFile, DriveFolder {
        private final DriveId driveId;

        Resource(DriveId driveId) {
            this.driveId = driveId;
        }

        @Override
        public DriveId a() {
            return driveId;
        }
    }
}
