package com.calnelor.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;

/**
 * Resource model: the query on resources.
 */
public class ResourceModel {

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
            private Set<Long> resourcesetIds;
            private Set<String> resourceCodes;
            private Set<String> attributes;
        }
    }
}
