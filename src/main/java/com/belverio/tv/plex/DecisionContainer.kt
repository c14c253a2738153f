/*
 * Holds optional decision codes and texts, all defaulting to null, and derives a direct-play
 * verdict and one combined explanation from them.
 */
package com.belverio.tv.plex

import kotlinx.serialization.Serializable

@Serializable
data class DecisionContainer(
    val mdeDecisionCode: Int? = null,
    val mdeDecisionText: String? = null,
    val generalDecisionCode: Int? = null,
    val generalDecisionText: String? = null,
    val directPlayDecisionCode: Int? = null,
    val directPlayDecisionText: String? = null,
) {
    /**
     * Direct play is accepted when either the mdeDecisionCode or the
     * directPlayDecisionCode is 1000.
     */
    val directPlayOk: Boolean
        get() = mdeDecisionCode == 1000 || directPlayDecisionCode == 1000

    /**
     * Null texts are skipped, so mde "A" and general "B" give "A; B", and all null gives an empty
     * string.
     */
    val explanation: String
        get() = listOfNotNull(mdeDecisionText, directPlayDecisionText, generalDecisionText)
            .joinToString("; ")
}
