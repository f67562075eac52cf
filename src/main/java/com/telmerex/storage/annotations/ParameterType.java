package com.telmerex.storage.annotations;

/**
 * The type of parameter used:
 * <dl>
 * <dt>{@link #NON_ENTITY}</dt>
 * <dd>Means this parameter is not an entity type object.</dd>
 * </dl>
 * <dl>
 * <dt>{@link #ENTITY}</dt>
 * <dd>Means this parameter is an entity type - meaning an object for which there are storage queries, storage queries can be run with such objects as
 * parameters for scoping the queries.</dd>
 * </dl>
 */
public enum ParameterType {

  /**
   * Parameter not an entity type,
   */
  NON_ENTITY("non_entity"),

  /**
   * parameter is an entity type.
   */
  ENTITY("entity");

  /**
   * A lowercase string returned by getParamType, distinct from the constant name. For example,
   * ENTITY gives "entity".
   */
  private String paramType;

  /**
   * Parameter constructor
   *
   * @param paramType
   *          type
   */
  private ParameterType(String paramType) {
    this.paramType = paramType;
  }

  /**
   * @return the paramType type string associated with the parameter
   */
  public String getParamType() {
    return paramType;
  }
}
