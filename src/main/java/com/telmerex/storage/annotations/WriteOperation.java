package com.telmerex.storage.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method of entity which is annotated with this annotation
 * will be used for writing data.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface WriteOperation {
    /**
     * Name of abstraction layer operation to be used for reading data
     *
     * @return operation name
     */
    String readOperation() default "NONE";

    /**
     * Read operation param types.
     *
     * @return types of the parameters to read data
     */
    Class[] readParamTypes() default {};

    /**
     * Names of the parameters which are needed for the operation
     *
     * @return names of the parameters
     */
	String[] neededParamNames() default {};
}
