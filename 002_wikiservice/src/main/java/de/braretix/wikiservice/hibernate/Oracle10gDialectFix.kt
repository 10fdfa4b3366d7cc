/*
 * Oracle 10g dialect that registers clob as the column type name for JDBC LONGVARCHAR and
 * LONGNVARCHAR.
 */
package de.braretix.wikiservice.hibernate

import java.sql.Types
import org.hibernate.dialect.Oracle10gDialect

@Suppress("UnusedDeclaration")
class Oracle10gDialectFix : Oracle10gDialect() {
    init {
        // store long (n)varchar columns as clob
        registerColumnType(Types.LONGVARCHAR, "clob")
        registerColumnType(Types.LONGNVARCHAR, "clob")
    }
}
