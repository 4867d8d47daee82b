/*
 * Shapes the JSON of the remote user API: Response groups the user DTO and the account, org, role
 * and tag DTOs nested in it. Every class ignores unknown JSON fields. Through Lombok each also has
 * a no-args constructor and setters, so Jackson can read it, plus a builder for code that creates
 * instances.
 */
package com.calnelor.api.model.cloudshell;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

/**
 * User model of the remote user API.
 */
public class UserModel {

    /**
     * Holds no fields of its own; it only groups the read-side DTO classes.
     */
    public static class Response {

        /**
         * A remote user with its account, orgs, roles and tags.
         */
        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class SelfUserDTO {
            /**
             * userId drives the users paging of UserApi: a batch is ascending by it, so the last
             * userId of one batch is the lastUserId of the next, e.g. a batch ending at 250 leads
             * to users(code, 250, limit).
             */
            private Long userId;
            private String userCode;
            private String userName;
            private String userEmailAddr;
            private String userIdCard;
            private String userNumber;
            private String userPhone;
            private Integer userSex;
            private String contactAddr;
            private String userWorkTel;
            private Integer sourceType;
            private Date expiredDate;
            private Date userPeriodTime;
            /**
             * account, orgs, roles and tags are a nested object and lists read straight from the
             * JSON; when they are absent they stay null rather than empty.
             */
            private SelfAccountDTO account;
            private List<SelfOrgDTO> orgs;
            private List<SelfRoleDTO> roles;
            private List<SelfUserTagDTO> tags;
        }

        /**
         * The account of a remote user.
         */
        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class SelfAccountDTO {
            private String email;
            private String username;
            private String telPhone;
            private String password;
            private String salt;
            private Integer passwdLength;
            private Boolean bindAuthFlag;
            private Boolean changePasswordFlag;
            private Boolean doubleAuthFlag;
        }

        /**
         * A tag of a remote user, e.g. invoiceType or businessExtensionAttribute.
         */
        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class SelfUserTagDTO {
            private String tagName;
            private String tagValue;
        }

        /**
         * A role of a remote user, by code.
         */
        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class SelfRoleDTO {
            private String roleCode;
        }

        /**
         * An org of a remote user, by code, with the relation type.
         */
        @Data
        @Builder
        @NoArgsConstructor
        @AllArgsConstructor
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class SelfOrgDTO {
            private String orgCode;
            /**
             * relType keeps the raw integer the remote side sends; nothing here maps it to named
             * kinds.
             */
            private Integer relType;
        }
    }
}
