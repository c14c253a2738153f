package com.belverio.tv

/** Where the catalog came from and its status. */
data class MenuSource(val url: String?, val status: String)
