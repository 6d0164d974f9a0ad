package online.fendetor.node.searchView

/**
 * Payload codes sent with node updates. Keep the values in this file distinct from each other.
 */
internal const val UPDATE_STATION_DATA = 101
internal const val UPDATE_RIGHT_ICON = 102
internal const val REQUEST_FOCUS = 100
internal const val UPDATE_STATION_DATA_FLIPPED = 103
internal const val UPDATE_FOCUS = 104
