/*
 * Maps each address form to one AddressLayoutProvider.LayoutType, fixed for each constant through
 * the constructor.
 */
package de.brilaro.cewe.resources.provider.addresslayoutprovider;

/**
 * The address forms of the app and the layout each one uses.
 */
public enum AddressType {
    REGISTRATION_SHORT(AddressLayoutProvider.LayoutType.REGISTRATION),
    BILLING_PRIVATE_MAIL(AddressLayoutProvider.LayoutType.BILLING_PRIVATE),
    SHIPPING_PRIVATE_MAIL(AddressLayoutProvider.LayoutType.SHIPPING_PRIVATE),
    /**
     * Both postcard forms share the POSTCARD layout, so the mapping cannot be reversed: a layout
     * type does not identify a single form.
     */
    POSTCARD_PRIVATE(AddressLayoutProvider.LayoutType.POSTCARD),
    POSTCARD_COMPANY(AddressLayoutProvider.LayoutType.POSTCARD);

    private final AddressLayoutProvider.LayoutType layoutType;

    AddressType(AddressLayoutProvider.LayoutType layoutType) {
        this.layoutType = layoutType;
    }

    /**
     * The layout of the form.
     */
    public AddressLayoutProvider.LayoutType getId() {
        return layoutType;
    }
}
