package com.telmerex.storage.hibernatetype;

import java.sql.Types;

/**
 * The HSQLDB dialect with large objects of HSQLDB's default size (1G) instead of the column length (255).
 */
public class HSQLDialect extends org.hibernate.dialect.HSQLDialect {

    public HSQLDialect() {
        registerColumnType(Types.CLOB, "clob");
        registerColumnType(Types.BLOB, "blob");
    }
}
