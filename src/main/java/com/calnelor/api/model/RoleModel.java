package com.calnelor.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;

/**
 * Role model: the query on roles.
 */
public class RoleModel {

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
            private Long tenantId;
            private Integer status;
            private Set<String> roleCodes;
            private Set<String> attributes;
        }
    }
}
