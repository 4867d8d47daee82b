/*
 * Holds one parameter record (numeric ids, a name, a code and an entity of type T) and compares
 * records in two ways. The plain equals and hashCode use name and code together. The overload that
 * takes a FunctionParticipantType compares a single field chosen by the type: name for
 * RESOURCE_SET and code for every other type. The nested builder collects the fields and passes
 * them to the all-args constructor.
 */
package com.calnelor.cloudshell.designer.function.graph;

import com.calnelor.enums.cloudshell.FunctionParticipantType;

import java.util.Objects;

import lombok.experimental.FieldNameConstants;

/**
 * 参数信息
 */
@FieldNameConstants
public class FunctionParameter<T> {
	
	private Long id;
	
	private Long appId;
	
	private String name;
	
	private String code;
	
	private T entity;
	
	/**
	 * Type-aware equality ignores id, appId and entity, and a null type falls through to the code
	 * comparison. For example, two RESOURCE_SET parameters with the same name but different codes
	 * are equal here but unequal under equals(Object).
	 */
	public boolean equals(FunctionParticipantType participantType, FunctionParameter<?> another) {
		if (this == another) return true;
		
		if (another == null) return false;
		
		if (participantType == FunctionParticipantType.TENANT) {
			return Objects.equals(code, another.code);
		} else if (participantType == FunctionParticipantType.SERVICE_PACKAGE) {
			return Objects.equals(code, another.code);
		} else if (participantType == FunctionParticipantType.RESOURCE_SET) {
			return Objects.equals(name, another.name);
		}
		
		return Objects.equals(code, another.code);
	}

	/**
	 * name + code
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		
		// An exact class match is required, so a subclass instance never equals a plain one.
		if (o == null ||  getClass() != o.getClass()) return false;
		
		FunctionParameter<?> that = (FunctionParameter<?>) o;
		return Objects.equals(name, that.name) && Objects.equals(code, that.code);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals(Object) compares, so equal objects share a hash
		// in sets and maps.
		return Objects.hash(name, code);
	}
	
	public static <T> FunctionParameterBuilder<T> builder() {
		return new FunctionParameterBuilder<T>();
	}

	public FunctionParameter() {}
	
	public FunctionParameter(Long id, Long appId, String name, String code, T entity) {
		this.id = id;
		this.appId = appId;
		this.name = name;
		this.code = code;
		this.entity = entity;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setAppId(Long appId) {
		this.appId = appId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setEntity(T entity) {
		this.entity = entity;
	}

	public Long getId() {
		return id;
	}

	public Long getAppId() {
		return appId;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}
	
	public T getEntity() {
		return entity;
	}
	
	public static class FunctionParameterBuilder<T> {
		private Long id;
		private Long appId;
		private String name;
		private String code;
		private T entity;

		/**
		 * The constructor is package-private, so code outside this package gets builders only
		 * through builder().
		 */
		FunctionParameterBuilder() {}
		
		public FunctionParameterBuilder<T> id(Long id) {
			this.id = id;
			return this;
		}
		
		public FunctionParameterBuilder<T> appId(Long appId) {
			this.appId = appId;
			return this;
		}
		
		public FunctionParameterBuilder<T> name(String name) {
			this.name = name;
			return this;
		}
		
		public FunctionParameterBuilder<T> code(String code) {
			this.code = code;
			return this;
		}
		
		public FunctionParameterBuilder<T> entity(T entity) {
			this.entity = entity;
			return this;
		}
		
		/**
		 * Passes whatever was set, nulls included, straight to the constructor without checking
		 * any field.
		 */
		public FunctionParameter<T> build() {
			return new FunctionParameter<T>(id, appId, name, code, entity);
		}
		
		@Override
		public String toString() {
			return "FunctionParameter.FunctionParameterBuilder(id=" + this.id + 
					", appId=" + this.appId + 
					", name=" + this.name + 
					", code=" + this.code + 
					", entity=" + this.entity + ")";
		}
	}
}
