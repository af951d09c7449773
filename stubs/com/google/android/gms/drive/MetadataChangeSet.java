/*
 * Stand-in for the Play services Drive MetadataChangeSet: the title a new file or folder gets. The
 * Drive on disk keeps no MIME type apart from the name: a file's type is its extension's, which is
 * also how its callers choose the MIME type they set.
 */
package com.google.android.gms.drive;

public final class MetadataChangeSet {
    final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public static class Builder {
        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
