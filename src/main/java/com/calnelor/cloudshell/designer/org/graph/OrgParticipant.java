/*
 * Wraps one organisation from one side of a comparison, source or target, as a graph participant
 * that tracks a merged result and a merge state. The private constructor is reached only through
 * Builder. It fills that side's parameter, leaves the other side null and sets the starting state:
 * CREATED with the source as merged, or NO_CHANGE with the target as merged. merge then folds in a
 * participant from the other side, adopting its source parameter and deriving merged and
 * mergeState. equals matches participants by id, parameter id, code or name, which is why hashCode
 * is constant.
 */
package com.calnelor.cloudshell.designer.org.graph;

import com.calnelor.cloudshell.designer.org.mapstruct.OrgParameterMapper;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.enums.cloudshell.CloudShellMergeState;
import com.calnelor.enums.cloudshell.DataType;
import com.calnelor.utils.graph.Participant;
import lombok.Getter;
import lombok.experimental.FieldNameConstants;

import java.util.Objects;
import java.util.Optional;

@FieldNameConstants
public class OrgParticipant implements Participant {
    /**
     * Side-prefixed key, so the same org number on source and target yields two different ids.
     */
    @Getter
    private final String id;
    /**
     * The raw org number; OrgGraphBuilder uses it to look up children by parent id.
     */
    @Getter
    private final Long identifier; // 组织流水号

    @Getter
    private OrgParameter source;
    @Getter
    private final OrgParameter target;
    @Getter
    private OrgParameter merged;

    @Getter
    private CloudShellMergeState mergeState;
    /**
     * Null means unchecked; merge treats only an explicit FALSE as invalid.
     */
    @Getter
    private Boolean valid;

    private OrgParticipant(
            DataType dataType,
            Long id,
            OrgParameter source,
            OrgParameter target
    ) {
        this.identifier = id;
        this.id = generateId(dataType, id);
        this.source = source;
        this.target = target;
        if (dataType == DataType.SOURCE) {
            this.mergeState = CloudShellMergeState.CREATED;
            this.merged = source;
        } else if (dataType == DataType.TARGET) {
            this.mergeState = CloudShellMergeState.NO_CHANGE;
            this.merged = target;
        } else {
            throw new IllegalArgumentException("dataType must be SOURCE or TARGET");
        }
    }

    /**
     * Joins the side abbreviation and the number with a hyphen, so id 42 becomes abbr() followed
     * by "-42".
     */
    private String generateId(DataType dataType, Long id) {
        return dataType.abbr() + "-" + id;
    }

    public String descr() {
        return this.id;
    }

    public Long identifier() {
        return this.identifier;
    }

    public void setMergeState(final CloudShellMergeState mergeState) {
        this.mergeState = mergeState;
    }

    public void setValid(final Boolean valid) {
        this.valid = valid;
    }

    public Optional<Object> getAttachment() {
        return Optional.empty();
    }

    /**
     * Returns false only for a null argument; every other path updates mergeState and returns
     * true. A state already set on the other participant wins; otherwise its source parameter
     * drives the result.
     */
    public boolean merge(OrgParticipant anotherParticipant) {
        if (anotherParticipant == null) {
            return false;
        }

        // An explicit FALSE excludes this participant whatever else is set; a null validity falls
        // through.
        if (anotherParticipant.valid != null && !anotherParticipant.valid) {
            this.mergeState = CloudShellMergeState.EXCLUDE;
            return true;
        }

        if (anotherParticipant.mergeState == null) {
            OrgParameter sourceParameter = anotherParticipant.source;
            if (sourceParameter == null) {
                this.mergeState = CloudShellMergeState.NO_CHANGE;
                return true;
            }
            // From here this participant carries both sides: the adopted source and its own
            // target.
            this.source = sourceParameter;

            // No target means the org exists only in source, so merged is a copy of the source.
            if (target == null) { // create
                merged = OrgParameterMapper.INSTANCE.cloneFromSource(source);
                this.mergeState = CloudShellMergeState.CREATED;
                return true;
            }
            merged = OrgParameterMapper.INSTANCE.cloneAndMerge(source, target);
            // OrgParameter equality compares names only, so a source and target with the same name
            // but a different code or type still count as NO_CHANGE, while merged comes from
            // cloneAndMerge either way.
            if (Objects.equals(source, target)) {
                this.mergeState = CloudShellMergeState.NO_CHANGE;
            } else {
                this.mergeState = CloudShellMergeState.CHANGED;
            }
        } else {
            // A state already decided on the other participant, such as CONFLICT set by
            // OrgGraphBuilder, is copied as is and leaves source and merged untouched.
            this.mergeState = anotherParticipant.mergeState;
        }
        return true;
    }

    /**
     * Participants are equal when their ids match. Two participants on the same side are also
     * equal when their parameter ids or non-null codes match. Across sides they are equal when
     * their parameters share a name.
     */
    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }

        if (!(another instanceof OrgParticipant)) {
            return false;
        }

        OrgParticipant that = (OrgParticipant) another;

        if (Objects.equals(this.id, that.id)) {
            return true;
        }

        // id not match
        if (this.target != null) {
            // Codes count only when non-null, so two null codes never make participants equal.
            if (that.target != null) {
                // compare target
                return Objects.equals(target.getId(), that.target.getId()) || (target.getCode() != null && target.getCode().equals(that.target.getCode()));
            } else if (that.source != null) {
                return this.target.equals(that.source);
            } else {
                return false;
            }
        } else if (this.source != null) {
            if (that.source != null) {
                // compare source
                return Objects.equals(this.source.getId(), that.source.getId()) || (source.getCode() != null && source.getCode().equals(that.source.getCode()));
            } else if (that.target != null) {
                return this.source.equals(that.target);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Equal participants may share no single field (id, parameter id, code or name), so all of
     * them hash alike.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "Orgarticipant{" +
                "id=" + id +
                ", source=" + source +
                ", target=" + target +
                '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private DataType dataType;
        private Long id;
        private String code; // org code
        private String name;
        private String orgType; // org type

        private OrgStruct entity;
        private Company company;

        private Builder() {
        }

        public Builder dataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder id(Long id) {
            this.id = id;
            return this;
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }


        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder orgType(String orgType) {
            this.orgType = orgType;
            return this;
        }

        public Builder entity(final OrgStruct entity) {
            this.entity = entity;
            return this;
        }

        public Builder company(final Company company) {
            this.company = company;
            return this;
        }

        /**
         * Builds the parameter for whichever side build picks; taxNum is left unset, so only the
         * Company carries a tax number.
         */
        private OrgParameter generateParameter(){
            return OrgParameter.builder()
                    .id(this.id)
                    .code(this.code)
                    .name(this.name)
                    .orgType(this.orgType)
                    .entity(entity)
                    .company(company)
                    .build();
        }

        /**
         * Any other dataType, including null, throws instead of building.
         */
        public OrgParticipant build() {
            if (dataType == DataType.SOURCE) {
                return new OrgParticipant(dataType, this.id, generateParameter(), null);
            } else if (dataType == DataType.TARGET) {
                return new OrgParticipant(dataType, this.id, null, generateParameter());
            }

            throw new IllegalArgumentException("type must be SOURCE or TARGET");
        }
    }

    /**
     * String constants of the field names, for callers that refer to properties by name.
     */
    public static final class Fields {
        public static final String id = "id";
        public static final String identifier = "identifier";
        public static final String source = "source";
        public static final String target = "target";
        public static final String merged = "merged";
        public static final String mergeState = "mergeState";
        public static final String valid = "valid";

        private Fields() {

        }
    }
}
