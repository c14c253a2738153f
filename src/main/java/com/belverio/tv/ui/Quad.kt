package com.belverio.tv.ui

/**
 * File-private row model; thumb is nullable, so callers must handle its absence.
 */
private data class Quad(val title: String, val subtitle: String, val thumb: String?, val hasMenu: Boolean)
