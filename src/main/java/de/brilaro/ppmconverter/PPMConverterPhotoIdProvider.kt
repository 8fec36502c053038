/*
 * Looks up a photo id for an MD5 hash, or null.
 */
package de.brilaro.ppmconverter

interface PPMConverterPhotoIdProvider {
    fun getPhotoId(md5Hash: String): String?
}
