/*
 * Wraps a read-only list of username strings in a data class, giving value-based equality and
 * copy.
 */
package de.quavotix.flang.network_api.model

data class UserSearchResult(val usernames: List<String>)
