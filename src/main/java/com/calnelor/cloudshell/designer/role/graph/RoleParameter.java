/*
 * Holds one role-graph node's parameters (id, app id, name, code and a generic entity), with
 * Lombok supplying accessors, builder and field-name constants. It offers two kinds of equality.
 * One is type-aware and compares a single key chosen by participant type. The other is the
 * standard equals/hashCode pair over name and code together.
 */
package com.calnelor.cloudshell.designer.role.graph;

import com.calnelor.enums.cloudshell.RoleParticipantType;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * 角色图参数
 */
@Getter
@Setter
@FieldNameConstants
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RoleParameter<T> {

    private Long id;
    private Long appId;
    private String name;
    private String code;

    private T entity;

    /**
     * Ignores id, appId and entity and compares one key only: name for RESOURCE_SET, and code for
     * ROLE and every other type, including a null type. For example, two RESOURCE_SET parameters
     * both named "ops" with codes "a" and "b" match here but not under equals(Object).
     */
    public boolean equals(RoleParticipantType participantType, RoleParameter<?> another){
        if (this == another) {
            return true;
        }
        if (another == null) {
            return false;
        }
        if (participantType == RoleParticipantType.ROLE) {
            return Objects.equals(this.code,another.code);
        }
        if (participantType == RoleParticipantType.RESOURCE_SET){
            return Objects.equals(this.name,another.name);
        }
        // 资源实例，用唯一的 code 来判断
        return Objects.equals(this.code,another.code);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact-class check means a subclass instance never equals a plain RoleParameter;
        // hashCode below hashes the same two fields, so the two stay consistent.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RoleParameter<?> that = (RoleParameter<?>) o;
        return Objects.equals(name, that.name) && Objects.equals(code, that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, code);
    }
}
