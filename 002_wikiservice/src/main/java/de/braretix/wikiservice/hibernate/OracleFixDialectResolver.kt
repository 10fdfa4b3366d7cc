/*
 * Chooses a Hibernate dialect from the reported database name and major version. Oracle gets one
 * of the clob-mapping dialect variants, and every other database is resolved by Hibernate's
 * standard resolver.
 */
package de.braretix.wikiservice.hibernate

import org.hibernate.dialect.Dialect
import org.hibernate.engine.jdbc.dialect.internal.StandardDialectResolver
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo
import org.hibernate.engine.jdbc.dialect.spi.DialectResolver

@Suppress("UnusedDeclaration")
class OracleFixDialectResolver : DialectResolver {
    override fun resolveDialect(info: DialectResolutionInfo): Dialect {
        val databaseName = info.databaseName
        // The name must equal "Oracle" exactly; any other name, or null, goes to the standard
        // resolver.
        return if ("Oracle" == databaseName) {
            when (info.databaseMajorVersion) {
                8 -> Oracle8iDialectFix()
                9 -> Oracle9iDialectFix()
                // Versions 10 and 11 share the 10g variant, and any other version, such as 19,
                // uses the 12c variant.
                10, 11 -> Oracle10gDialectFix()
                else -> Oracle12cDialectFix()
            }
        } else {
            StandardDialectResolver().resolveDialect(info)
        }
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
