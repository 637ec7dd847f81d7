/*
 * Stand-in for the web component framework's data-type interface (not served by any registry
 * here). A data type travels to the web client as JSON. The framework also renders it as a
 * TypeScript class from the parts below; this stand-in renders nothing, so each part starts empty
 * and none of them is written to JSON.
 */
package com.jwebmp.core.base.angular.client.services.interfaces;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;

import java.util.ArrayList;
import java.util.List;

public interface INgDataType<J extends INgDataType<J>> extends IJsonRepresentation<J>
{
	@JsonIgnore
	default List<String> getAllImportAnnotations()
	{
		return new ArrayList<>();
	}

	@JsonIgnore
	default List<String> getAllFields()
	{
		return new ArrayList<>();
	}

	@JsonIgnore
	default List<String> getAllConstructorParameters()
	{
		return new ArrayList<>();
	}

	@JsonIgnore
	default List<String> getAllConstructorBodies()
	{
		return new ArrayList<>();
	}

	@JsonIgnore
	default List<String> getAllSignals()
	{
		return new ArrayList<>();
	}

	@JsonIgnore
	default List<String> getComponentReferences()
	{
		return new ArrayList<>();
	}
}
