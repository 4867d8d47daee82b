package com.calnelor.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tenant model: the query on tenants.
 */
public class TenantModel {

    public static class Request {

        /**
         * Query filters; a null field is no filter.
         */
        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        public static class Query {
            private String tenantCode;
            private Integer status;
        }
    }
}
