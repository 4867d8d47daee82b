/*
 * Holds one organisation's values (id, type, name, code, tax number, backing OrgStruct and
 * Company) as a Lombok value with getters, setters and a builder. Equality and hashing use the
 * name alone, so two parameters with different ids or codes but the same name are equal.
 */
package com.calnelor.cloudshell.designer.org.graph;

import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldNameConstants;

import java.util.Objects;

@FieldNameConstants
@ToString
@Getter
@Setter
@Builder
public class OrgParameter {
    private Long id;
    private String orgType;
    private String name;
    private String code;
    private String taxNum;
    private OrgStruct entity;// 对应实体

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if (o == null || getClass() != o.getClass())
            return false;
        OrgParameter that = (OrgParameter) o;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    private Company company;
    /**
     * Takes every field in declaration order; OrgParticipant.Builder fills all of them except
     * taxNum.
     */
    OrgParameter(
        Long id,
        String orgType,
        String name,
        String code,
        String taxNum,
        OrgStruct entity,
        Company company
    ) {
        this.id = id;
        this.orgType = orgType;
        this.name = name;
        this.code = code;
        this.taxNum = taxNum;
        this.entity = entity;
        this.company = company;
    }
}
