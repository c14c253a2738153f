/*
 * Launches MainActivity on a first start and checks that the opening screen shows all three source
 * choices.
 */
package com.belverio.tv

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * This rule launches MainActivity itself, with no AppDriver.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartOffersTheThreeSources() {
        for (choice in listOf("Plex", "Jellyfin", "Try the demo")) compose.onNodeWithText(choice).assertIsDisplayed()
    }
}
