/*
 * Registers the AuthContext argument resolver with Spring MVC.
 */
package de.braretix.wikiservice.authorization

import org.springframework.context.annotation.Configuration
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

/**
 * Lets controller handlers take the caller's AuthContext as a plain parameter.
 */
@Configuration
class AuthContextWebConfiguration(
    private val authContextResolver: AuthContextResolver
) : WebMvcConfigurer {

    /**
     * Spring MVC calls this while building its handler adapter, and resolvers added here are
     * consulted after its built-in ones.
     */
    override fun addArgumentResolvers(resolvers: MutableList<HandlerMethodArgumentResolver>) {
        resolvers.add(authContextResolver)
    }
}
