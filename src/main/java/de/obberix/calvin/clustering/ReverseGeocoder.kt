/*
 * Declares a contract that turns any number of coordinates into a list of Geolocation results,
 * plus integer type codes zero through four.
 */
package de.obberix.calvin.clustering

import de.obberix.calvin.clustering.data.Coordinate
import de.obberix.calvin.clustering.data.Geolocation

interface ReverseGeocoder {
    fun search(vararg coordinates: Coordinate): List<Geolocation>

    companion object {
        const val TYPE_CITY = 0
        const val TYPE_STATE = 1
        const val TYPE_COUNTRY = 2
        const val TYPE_REGION = 3
        const val TYPE_ISLAND = 4
    }
}
