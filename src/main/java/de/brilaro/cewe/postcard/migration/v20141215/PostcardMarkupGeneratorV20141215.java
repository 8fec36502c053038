/*
 * Builds the HTML markup for an address area: the address is first formatted as plain text lines,
 * then laid out in a detached temporary HTML area with fixed font, size, colour and top-left
 * alignment, and that area's markup is returned. Instances are created only through
 * getPostcardMarkup and keep the resources, which supply the locale and the country name
 * translation.
 */
package de.brilaro.cewe.postcard.migration.v20141215;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v20141215.Address;
import de.brilaro.cewe.wdyppm.v20141215.AreaHtml;
import de.brilaro.cewe.wdyppm.v20141215.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v20141215.AreaType;
import de.brilaro.cewe.wdyppm.v20141215.HtmlTextEditorPPM;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;

import java.util.Locale;

import org.slf4j.LoggerFactory;

public class PostcardMarkupGeneratorV20141215 implements AreaHtmlWithAddress.AddressMarkupGenerator {
	public static final int	DEFAULT_SETTINGS_POSTCARD_COLOR = 0xff000000;
	public static final float FPC_52_ADR_FONT_SIZE = 8.25f;
	/**
	 * Resolved once when the class is loaded and shared by every generator instance.
	 */
	public static final ITypeface DEFAULT_SETTINGS_POSTCARD_FONT = SkiaGraphics.getInstance().getFontManager().getFontFamily("Arial").getTypeface(FontStyle.Weight.NORMAL_WEIGHT,
			FontStyle.Slant.UPRIGHT_SLANT);

	private PostcardMarkupGeneratorV20141215(CWResources resources) {
		this.resources = resources;
	}


	public static PostcardMarkupGeneratorV20141215 getPostcardMarkup(CWResources resources) {
		return new PostcardMarkupGeneratorV20141215(resources);
	}

	private CWResources resources;

	@Override
	public String createMarkup(AreaHtmlWithAddress ahtml) {
		// format the address text
		String addressMarkup = formatAddressByLocale(resources.getLocale(), ahtml.getAddress());

		// A detached area from the same parent document is used so the styling can be applied
		// without adding an area to the document.
		AreaHtml tmp = ahtml.getArea().getParentDocument().createDetachedArea(AreaType.Html, 0).getAbstraction(AreaHtml.class);

		HtmlTextEditorPPM ed = HtmlTextEditorPPM.editHTML(tmp);
		ed.setText(addressMarkup);
		ed.setTextSize(FPC_52_ADR_FONT_SIZE, Unit.POINT);
		ed.setColor(DEFAULT_SETTINGS_POSTCARD_COLOR);
		ed.setFont(DEFAULT_SETTINGS_POSTCARD_FONT);
		ed.setAlignment(BlockElement.InlineElementLayouter.Mode.TOP_LEFT);
		ed.invalidate();

		return tmp.getMarkup();
	}

	/**
	 * Emits, in order: salutation, first and last name, company, street, city part, the zip and
	 * city line, then the country. The salutation gets its own line only when there is no city
	 * part; otherwise the first name follows on the same line. Example: salutation Mr, first name
	 * A, last name B and no city part give "Mr \nA B\n".
	 */
	private String formatAddressByLocale(Locale locale, Address address) {
		// TODO actually this should be taken from TCI definition

		boolean hasCityPart = address.getCityPart() != null && address.getCityPart().trim().length() > 0;

		StringBuilder sb = new StringBuilder();

		if (address.getSalutation() != null) {
			sb.append(address.getSalutation());
			sb.append(" ");
			if (!hasCityPart) {
				sb.append("\n");
			}
		}

		if (address.getFirstname() != null && address.getFirstname().length() > 0) {
			sb.append(address.getFirstname());
			sb.append(" ");
		}

		sb.append(address.getLastname());
		sb.append("\n");

		if (address.getCompany() != null && address.getCompany().trim().length() > 0) {
			sb.append(address.getCompany());
			sb.append("\n");
		}

		sb.append(address.getStreet());
		sb.append("\n");

		if (hasCityPart) {
			sb.append(address.getCityPart());
			sb.append("\n");
		}

		String code = address.getIsoCountry();

		// Example: city X and zip 1 give "X 1" for GB and "1 X" for any other or missing code.
		if (code != null && code.equals("GB")) { // Great Britain needs different formatting
			sb.append(address.getCity());
			sb.append(" ");
			sb.append(address.getZip());
		} else {
			sb.append(address.getZip());
			sb.append(" ");
			sb.append(address.getCity());
		}

		sb.append("\n");
		// A known ISO code is replaced by the country's native name for the locale; an unknown
		// code logs a warning and falls back to the stored country text, as does a null code.
		if (code != null) {
			CountryCode c = CountryCode.getByCode(address.getIsoCountry());
			if (c != null) {
				sb.append(resources.getTranslationProvider().translateToNative(c, locale));
			} else {
				LoggerFactory.getLogger(getClass()).warn("unkown isocode {}", address.getIsoCountry());
				sb.append(address.getCountry());
			}
		} else {
			sb.append(address.getCountry());
		}

		return sb.toString();
	}

}
