package com.telmerex.storage.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method of entity which is annotated with this annotation
 * will be used for removing data.
 * 
 *
 */


    @Retention(value = RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    public @interface RemoveOperation {

	/**
	 * Name of abstraction layer operation to be used for getting the matching data
	 * @return operation name
	 */
	String readOperation() default "NONE";
	
	/**
	 * Name of abstraction layer operation to be used when this remove operation is executed
	 * @return operation name
	 */
	String writeOperation() default "NONE";
	
	/**
	 * Types of the parameters of the given operation for reading data.
	 * @return types of the parameters to read data
	 */
	Class[] readParamTypes() default {};
	
	/**
	 * Types of the parameters of the given operation for writing data.
	 * @return types of the parameters to write data
	 */
	Class[] writeParamTypes() default {};
	
	/**
	 * Names of the parameters which will be needed in the predicate for entity matching
	 * @return names of the parameters
	 */
	String[] neededParamNamesToRead() default {};

	/**
	 * Names of the parameters which will be needed for the write operation
	 * @return names of the parameters
	 */
	String[] neededParamNamesToWrite() default {};
}
