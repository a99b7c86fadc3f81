/*
 * Request parameter with Guava predicates and a function for selecting parameters by name or kind
 * and for mapping them to their ParamType.
 */
package com.belnolix.api.jabbanizer.core.schema;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;

/**
 * Represents a parameter necessary to build the http request
 *
 */
public class Parameter {

	private String description;

	private String name;

	private ParamType paramType;

	@JsonProperty
	private String dataType;

	private boolean required;

	/**
	 * The name argument is the receiver of equals, so it must be non-null; a parameter with a null
	 * name simply does not match.
	 */
	public static Predicate<Parameter> filterByName(final String name) {
		return new Predicate<Parameter>() {

			@Override
			public boolean apply(Parameter input) {
				return name.equals(input.getName());
			}
		};
	}

	/**
	 * Works like filterByName: a null paramType argument fails at apply, while a parameter without
	 * a type returns false.
	 */
	public static Predicate<Parameter> filterByParamType(final ParamType paramType) {
		return new Predicate<Parameter>() {
			@Override
			public boolean apply(Parameter parameter) {
				return paramType.equals(parameter.getParamType());
			}
		};
	}

	public static Function<Parameter, ParamType> transformByType() {
		return new Function<Parameter, ParamType>() {
			@Override
			public ParamType apply(Parameter parameter) {
				return parameter.getParamType();
			}
		};
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public ParamType getParamType() {
		return paramType;
	}

	/**
	 * Returns the JSON dataType value, the only field with an explicit JsonProperty annotation.
	 */
	public String getType() {
		return dataType;
	}

	public boolean isRequired() {
		return required;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("name", name).add("paramType", paramType).add("dataType", dataType).add("required", required).toString();
	}
}
