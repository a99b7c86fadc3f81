package com.belnolix.api.jabbanizer.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a generated API method whose operation the schema declares as beta.
 */
@Documented
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface Beta {
}
