package com.calnelor.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Set;

/**
 * Resourceset model: the query on resourcesets.
 */
public class ResourcesetModel {

    public static class Request {

        /**
         * Query filters; a null field is no filter, an empty collection matches nothing.
         * {@code attributes} names the properties (and joined attributes) wanted in the result.
         */
        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private List<Long> roleIds;
            private List<Long> packageIds;
            private Set<String> attributes;
        }
    }
}
