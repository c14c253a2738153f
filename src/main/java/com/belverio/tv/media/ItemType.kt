/*
 * Lists the kinds an Item's type can take; OTHER covers anything that is not a movie, show, season
 * or episode.
 */
package com.belverio.tv.media

enum class ItemType { MOVIE, SHOW, SEASON, EPISODE, OTHER }
