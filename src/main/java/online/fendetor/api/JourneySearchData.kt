/*
 * Bundles the parameters of one journey search into a value with read-only properties.
 */
package online.fendetor.api

import java.util.Date

/**
 * Either date may be null, and no field is checked on construction.
 */
data class JourneySearchData (
    val orgId: Int,
    val searchFrom: Date?,
    val searchTo: Date?,
    val fromStations: List<Int>,
    val toStations: List<Int>,
    val maxWalkMins: Int,
    val maxTransfers: Int,
    val maxSearchHours: Int
)
