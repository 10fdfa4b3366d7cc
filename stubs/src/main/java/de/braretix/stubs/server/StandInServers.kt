// Stand-in for the outside servers of the wiki service (can't be had here), all on one port: see the README.
package de.braretix.stubs.server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * What the stand-ins are set up with. As arguments `name=value` after the port, or from the environment:
 * `nextSearchEnabled` (`STANDIN_NEXT_SEARCH_ENABLED`, default true), `deeplKeys` (`STANDIN_DEEPL_KEYS`,
 * comma-separated, default `deepl-test-key`), `toroClientId`/`toroClientSecret` (`STANDIN_TORO_CLIENT_ID`/
 * `STANDIN_TORO_CLIENT_SECRET`, default `wiki-service`/`wiki-service-secret`) and `kafkaBootstrapServers`
 * (`KAFKA_BOOTSTRAP_SERVERS`, default none: then the people stand-in reads no topic).
 */
data class StandInSettings(
    val nextSearchEnabled: Boolean = true,
    val deeplKeys: Set<String> = setOf("deepl-test-key"),
    val toroClientId: String = "wiki-service",
    val toroClientSecret: String = "wiki-service-secret",
    val kafkaBootstrapServers: String? = null,
) {
    companion object {
        fun from(args: List<String>, env: Map<String, String> = System.getenv()): StandInSettings {
            val given = args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
            fun setting(name: String, variable: String) = given[name] ?: env[variable]
            val defaults = StandInSettings()
            return StandInSettings(
                nextSearchEnabled = setting("nextSearchEnabled", "STANDIN_NEXT_SEARCH_ENABLED")?.toBooleanStrict() ?: defaults.nextSearchEnabled,
                deeplKeys = setting("deeplKeys", "STANDIN_DEEPL_KEYS")?.split(',')?.filter { it.isNotBlank() }?.toSet() ?: defaults.deeplKeys,
                toroClientId = setting("toroClientId", "STANDIN_TORO_CLIENT_ID") ?: defaults.toroClientId,
                toroClientSecret = setting("toroClientSecret", "STANDIN_TORO_CLIENT_SECRET") ?: defaults.toroClientSecret,
                kafkaBootstrapServers = setting("kafkaBootstrapServers", "KAFKA_BOOTSTRAP_SERVERS"),
            )
        }
    }
}

/**
 * The stand-ins of the outside servers on one HTTP server on localhost, each under the prefix the wiki's
 * application.yml points at: `/toro`, `/search`, `/solr`, `/drive`, `/ai`, `/openai`, `/deepl`, `/people`.
 */
class StandInServers private constructor(
    private val server: HttpServer,
    private val executor: ExecutorService,
    private val people: PeopleStandIn,
) {
    /** The port the server is bound to. */
    val port: Int get() = server.address.port

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
        people.close()
    }

    companion object {
        /** Starts the stand-ins on [port] of localhost (0: a free port). */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int, settings: StandInSettings = StandInSettings()): StandInServers {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val executor = Executors.newCachedThreadPool { Thread(it, "stand-in-server").apply { isDaemon = true } }
            val search = SearchStandIn(settings.nextSearchEnabled)
            val people = PeopleStandIn(settings.kafkaBootstrapServers)
            server.serve("/toro", ToroStandIn(settings.toroClientId, settings.toroClientSecret).routes)
            server.serve("/search", search.searchRoutes)
            server.serve("/solr", search.solrRoutes)
            server.serve("/drive", DriveStandIn().routes)
            server.serve("/ai", AiStandIn().routes)
            server.serve("/openai", OpenAiStandIn().routes)
            server.serve("/deepl", DeepLStandIn(settings.deeplKeys).routes)
            server.serve("/people", people.routes)
            server.executor = executor
            server.start()
            return StandInServers(server, executor, people)
        }

        /** `StandInServers [port] [name=value ...]`: starts on port 8091 (or the one given) and runs until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull()
            val servers = start(port ?: 8091, StandInSettings.from(args.drop(if (port == null) 0 else 1)))
            Runtime.getRuntime().addShutdownHook(Thread { servers.stop() })
            println("Stand-in servers running at http://localhost:${servers.port}")
            Thread.currentThread().join()
        }
    }
}
