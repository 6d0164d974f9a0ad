/*
 * Holds one marker string; equality and hashing follow that value.
 */
package online.fendetor.utils

data class MenuVehicleAdd(val marker: String)
