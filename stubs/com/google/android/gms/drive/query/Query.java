// Stand-in for Google Drive's query (com.google.android.gms.drive.query): all its filters must match.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final List<Filter> filters;

    Query(List<Filter> filters) {
        this.filters = filters;
    }

    public boolean matches(Metadata metadata) {
        for (Filter filter : filters) {
            if (!filter.matches(metadata)) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();

        /** addFilter */
        public Builder a(Filter filter) {
            filters.add(filter);
            return this;
        }

        /** build */
        public Query a() {
            return new Query(filters);
        }
    }
}
