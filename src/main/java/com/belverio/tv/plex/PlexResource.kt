package com.belverio.tv.plex

import kotlinx.serialization.Serializable

/**
 * One device of a plex.tv account, as `/api/v2/resources` lists it; [provides] is a comma list
 * such as "server". Without an access token the account can't use it.
 */
@Serializable
data class PlexResource(
    val name: String,
    val clientIdentifier: String,
    val provides: String = "",
    val accessToken: String? = null,
    val connections: List<PlexConnection> = emptyList(),
)
