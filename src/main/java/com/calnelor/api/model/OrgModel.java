package com.calnelor.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Set;

/**
 * Org model: the query on org structures.
 */
public class OrgModel {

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
            private String tenantCode;
            private Long tenantId;
            private Integer status;
            private List<String> taxNums;
            private Set<String> attributes;
        }
    }
}
