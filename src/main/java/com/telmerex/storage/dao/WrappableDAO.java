/*
 * Declares one accessor through which an implementing class returns a BaseDAO.
 */
package com.telmerex.storage.dao;

public interface WrappableDAO {
    public BaseDAO getWrapped();
}
