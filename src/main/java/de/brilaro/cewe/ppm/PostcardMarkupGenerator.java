/*
 * Builds the HTML markup for the address field of a postcard. createMarkup turns the area's
 * Address into plain text, one line per address row, then writes that text into a fresh detached
 * HTML area with a fixed font, size, color and top-left alignment and returns that area's markup.
 * The line layout comes from an AddressLayoutProvider looked up by postcard type, the country of
 * the chosen locale and the key account; without a layout, a built-in order with country-specific
 * rules for GB and BR is used. Country names are translated to their native form via CountryCode
 * when the ISO code is known.
 */
package de.brilaro.cewe.ppm;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;

import java.util.Locale;

import org.slf4j.LoggerFactory;

/**
 * Erzeugt das Adress-Markup für Postkarten.
 */
public class PostcardMarkupGenerator implements AreaHtmlWithAddress.AddressMarkupGenerator, RHTML.AddressMarkupGenerator
{

    // 8.25pt - entspricht 52pt im FPC
    public static final float FPC_52_ADR_FONT_SIZE = 8.25f;
    /**
     * Fixed text color applied to every generated address.
     */
    public static final int DEFAULT_SETTINGS_POSTCARD_COLOR = 0xff000000;

    /**
     * Resolved once when the class is initialized, so loading this class already calls into the
     * SkiaGraphics font manager for the Arial family.
     */
    public static final ITypeface DEFAULT_SETTINGS_POSTCARD_FONT = SkiaGraphics.getInstance().getFontManager().getFontFamily("Arial").getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);

    private CWResources resources;
    /**
     * May be null; formatAddressByLocale then falls back to the resources' locale.
     */
    private Locale locale;


    /**
     * Private; instances come only from the getPostcardMarkup factories.
     */
    private PostcardMarkupGenerator(CWResources resources, Locale locale)
    {
        this.resources = resources;
        this.locale = locale;
    }

    /**
     * Erzeugt einen PostcardMarkupGenerator zur Erzeugung von Markups für Postcards. Mit Locale
     * wird entschieden, für welches Land die Adresse erzeugt wird.
     *
     * @param locale    Location für die Anschrift. Bei {@code null} wird {@link CWResources#getLocale()}
     *                  verwendet.
     */
    public static PostcardMarkupGenerator getPostcardMarkup(CWResources resources, Locale locale)
    {
        return new PostcardMarkupGenerator(resources, locale);
    }

    /**
     * Siehe {@link #getPostcardMarkup(CWResources, Locale)}
     */
    public static PostcardMarkupGenerator getPostcardMarkup(CWResources resources)
    {
        return new PostcardMarkupGenerator(resources, null);
    }

    @Override
    public String createMarkup(RHTML html)
    {
        // The argument must be a PPMRHTML, otherwise the cast throws ClassCastException; the
        // address is taken from the AreaHtmlWithAddress abstraction of its underlying area.
        return createMarkup(((PPMRHTML) html).getDelegate().getArea().getAbstraction(AreaHtmlWithAddress.class));
    }


    @Override
    public String createMarkup(AreaHtmlWithAddress wdyAreaHtmlWithAddress)
    {
        String formattedAddress = formatAddressByLocale(wdyAreaHtmlWithAddress.getAddress());

        // The detached area serves as a scratch document for the editor; only its markup is
        // returned.
        AreaHtml defaultAddressDocument = wdyAreaHtmlWithAddress.getArea().getParentDocument().createDetachedArea(AreaType.Html, 0).getAbstraction
                (AreaHtml.class);

        // The address area passed in is only read; the formatted text is styled here with the
        // class constants, whatever styling that area has.
        HtmlTextEditorPPM htmlTextEditor = HtmlTextEditorPPM.editHTML(defaultAddressDocument);
        htmlTextEditor.setText(formattedAddress);
        htmlTextEditor.setTextSize(FPC_52_ADR_FONT_SIZE, Unit.POINT);
        htmlTextEditor.setColor(DEFAULT_SETTINGS_POSTCARD_COLOR);
        htmlTextEditor.setFont(DEFAULT_SETTINGS_POSTCARD_FONT);
        htmlTextEditor.setAlignment(BlockElement.InlineElementLayouter.Mode.TOP_LEFT);
        // Called after the text and all style settings and before the markup is read.
        htmlTextEditor.invalidate();

        return defaultAddressDocument.getMarkup();
    }

    /**
     * Erzeugt die Adresse in der Postcard-Reihenfolge. Gibt es kein passendes Adress-Layout, ist die
     * Reihenfolge Anrede, Vorname, Nachname, Firma, Straße, Hausnummer, Ortsteil, Postleitzahl,
     * Stadt, Region, Land.
     */
    private String formatAddressByLocale(Address address)
    {
        // An explicit locale wins; otherwise the resources' locale decides which country's layout
        // is requested.
        Locale ALocale = locale != null ? locale : resources.getLocale();

        // Only the exact layout value "company" selects the company layout; null or any other
        // value selects the private one.
        AddressType addressType = (address.getLayout() != null && address.getLayout().equals("company")) ? AddressType.POSTCARD_COMPANY : AddressType.POSTCARD_PRIVATE;

        AddressLayoutProvider provider = resources.getAddressLayoutProvider();
        Layout layout;
        try
        {
            // Looked up by address type id, the locale's country and the service provider's key
            // account; a null result selects the built-in fallback order below.
            layout = provider.getAddressLayout(addressType.getId(), ALocale.getCountry(), resources.getServiceProvider().getKeyaccount());
        }
        catch (InterruptedException e)
        {
            // Interruption restores the thread's interrupt flag and yields an empty address
            // instead of throwing; any other lookup failure is rethrown unchecked.
            Thread.currentThread().interrupt();
            return "";
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        StringBuilder buffer = new StringBuilder();

        if (layout != null)
        {
            layout.getRows().size();
            // Rows are joined with newlines and the fields of a row with single spaces, e.g.
            // fields with the values "X" and "Y" give the line "X Y".
            for (Layout.Row row : layout.getRows())
            {
                if (buffer.length() != 0)
                {
                    buffer.append("\n");
                }
                String flatText = "";

                for (Field f : row.getFields())
                {
                    if (!flatText.isEmpty())
                    {
                        flatText += " ";
                    }
                    String columnvalue = getValueForField(f, address, resources.getLocale());
                    // Null or blank field values add no text of their own.
                    if (columnvalue == null || columnvalue.trim().isEmpty())
                    {
                        // leere Spalten werden übersprungen
                    }
                    else
                    {
                        flatText += columnvalue;
                    }

                }

                // A row whose fields are all blank adds no text to the buffer.
                if (!flatText.trim().isEmpty())
                {
                    buffer.append(flatText);
                }

            }
        }
        else
        {
            // Whether a city-part line will follow also decides where the salutation goes: with a
            // city part it stays on the name line, without one it gets a line of its own.
            boolean cityPartSet = address.getCityPart() != null && address.getCityPart().trim().length() > 0;

            String isoCountry = address.getIsoCountry();

            if (address.getSalutation() != null)
            {
                buffer.append(address.getSalutation());
                buffer.append(" ");
                if (!cityPartSet)
                {
                    buffer.append("\n");
                }
            }

            if (address.getFirstname() != null && address.getFirstname().length() > 0)
            {
                buffer.append(address.getFirstname());
                buffer.append(" ");
            }

            // The last name always closes the name line, even when the first name is empty.
            buffer.append(address.getLastname());
            buffer.append("\n");


            if (address.getCompany() != null && address.getCompany().trim().length() > 0)
            {
                buffer.append(address.getCompany());
                buffer.append("\n");
            }


            buffer.append(address.getStreet());
            // Only for BR is the house number appended to the street line.
            if (isoCountry != null && isoCountry.equals("BR"))
            {
                buffer.append(" ");
                buffer.append(address.getHouse_no());
            }
            buffer.append("\n");

            if (cityPartSet)
            {
                buffer.append(address.getCityPart());
                buffer.append("\n");
            }


            // GB puts the city before the zip; every other country, including a missing ISO code,
            // writes zip then city, and BR adds the state or province after the city.
            if (isoCountry != null && isoCountry.equals("GB"))
            {
                buffer.append(address.getCity());
                buffer.append(" ");
                buffer.append(address.getZip());
                buffer.append("\n");
            }
            else
            {
                buffer.append(address.getZip());
                buffer.append(" ");
                buffer.append(address.getCity());

                if (isoCountry != null && isoCountry.equals("BR"))
                {
                    buffer.append(" ");
                    buffer.append(address.getStateProvince());
                }

                buffer.append("\n");
            }

            // The country line has no trailing newline, so it ends the text. A known ISO code is
            // translated into the country's native name for the locale; an unknown code is logged
            // and, like a missing code, falls back to the stored country text.
            if (isoCountry != null)
            {
                CountryCode countryCode = CountryCode.getByCode(address.getIsoCountry());
                if (countryCode != null)
                {
                    String countryName = resources.getTranslationProvider().translateToNative(countryCode, ALocale);
                    buffer.append(countryName);
                }
                else
                {
                    LoggerFactory.getLogger(getClass()).warn("unkown isocode {}", address.getIsoCountry());
                    buffer.append(address.getCountry());
                }
            }
            else
            {
                buffer.append(address.getCountry());
            }

        }

        return buffer.toString();
    }

    private String getValueForField(Field f, Address ppmAddr, Locale locale)
    {

        // The country field follows the same rule as the fallback country line but translates with
        // the locale argument.
        if (f.getName().equals("country"))
        {
            if (ppmAddr.getIsoCountry() != null)
            {
                CountryCode countryCode = CountryCode.getByCode(ppmAddr.getIsoCountry());
                if (countryCode != null)
                {
                    return resources.getTranslationProvider().translateToNative(countryCode, locale);
                }
                else
                {
                    LoggerFactory.getLogger(getClass()).warn("unkown isocode {}", ppmAddr.getIsoCountry());
                    return ppmAddr.getCountry();
                }
            }
            else
            {
                return ppmAddr.getCountry();
            }
        }
        else
        {
            // Other fields are read reflectively: the layout field name maps to an accessor on
            // Address whose value is cast to String.
            AddressFieldMappings.Mapping m = AddressFieldMappings.get().getMappingByLayoutField(f.getName());

            if (m == null || m.ppmAccessor == null)
            {
                // A field without a mapping or accessor is logged as an error and yields an empty
                // string, which the row loop treats like a blank value.
                Log.e(getClass(), "No accessor for field " + f.getName(), new NotYetImplementedException());
                // NIY
                return "";
            }

            try
            {
                return (String) m.ppmAccessor.get(ppmAddr);
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException(e);
            }

        }
    }
}
