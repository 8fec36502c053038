/*
 * Declares an empty public class with no fields or methods.
 */
package de.brilaro.cewe.resources.provider.assetprovider;

public class AssetProvider {
}
