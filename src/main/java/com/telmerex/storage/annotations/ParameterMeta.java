package com.telmerex.storage.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class defining meta-information for method parameters.
 *
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface ParameterMeta {

    /**
     * Parameter type
     *
     * @return parameter type, non-entity by default
     */
    ParameterType type() default ParameterType.NON_ENTITY;

    /**
     * Parameter name
     *
     * @return parameter name, empty by default
     */
    String name() default "";

}
