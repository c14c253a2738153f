package com.belverio.tv.assets

/** A menu server found on the network: its service name and the URL whose /v1/health answered. */
data class DiscoveredServer(val name: String, val url: String)
