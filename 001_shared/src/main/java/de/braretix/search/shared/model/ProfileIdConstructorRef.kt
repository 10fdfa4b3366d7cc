package de.braretix.search.shared.model
