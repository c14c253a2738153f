package com.belverio.tv

/**
 * Readiness filter for debug navigation: only a `Browse` screen counts as ready.
 */
internal class DebugBrowseFilter {
    /**
     * Never suspends; any screen other than Browse reports not ready.
     */
    suspend operator fun invoke(screen: Screen): Boolean = screen is Screen.Browse
}
