/*
 * Stand-in for the injection framework's JSON representation (not served by any registry here):
 * hands out the process-wide Jackson mapper, the one the start binds under
 * ObjectBinderKeys.DefaultObjectMapper, without starting the program.
 */
package com.guicedee.modules.services.jsonrepresentation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.guicedinjection.GuiceContext;

public interface IJsonRepresentation<J>
{
	static ObjectMapper getObjectMapper()
	{
		return GuiceContext.defaultObjectMapper();
	}
}
