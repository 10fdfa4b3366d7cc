// Stand-in for the company library de.braretix.permission.client (not served by any registry): see the README.
package de.braretix.permission.client.model

enum class CoreApp {
    WIKI,
}
