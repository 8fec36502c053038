/*
 * Wraps an AreaHtml as a render-model HTML object, passing id, markup, background color and inner
 * matrix straight through to it and parsing the markup into a DOM Document on demand. getHtml
 * keeps the last parsed Document together with the MD5 hash of the markup it came from, so
 * repeated calls reparse only after the markup changes.
 */
package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.core.io.UtilHash;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PPMRHTML extends PPMRObject implements RHTML
{
    private AreaHtml mAreaHTML;

    /**
     * cache and lastDocHash are written only by getHtml; the hash identifies the markup that cache
     * was parsed from.
     */
    private Document cache;
    private String lastDocHash;

    public PPMRHTML(AreaHtml areaHtml)
    {
        super(areaHtml.getArea());

        mAreaHTML = areaHtml;
    }

    @Override
    public RType getType()
    {
        return RType.HTML;
    }

    @Override
    public String getId()
    {
        return mAreaHTML.getArea().getId();
    }

    @Override
    public boolean isEmpty()
    {
        // An area counts as empty only when its HTML is empty and it lacks the
        // FIXED_CONTENT_VARIABLE_BACKGROUND restriction; with that flag set it is never empty.
        return mAreaHTML.isEmpty() && !mAreaHTML.getArea().getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND);
    }

    @Override
    public Document getHtml()
    {
        String markup = mAreaHTML.getMarkup();
        // The markup is hashed on every call, so a call with unchanged markup costs one MD5 over
        // the string instead of an XML parse.
        String docHash = UtilHash.getMD5(markup);



        if(docHash.equals(lastDocHash))
        {
            return cache;
        }
        else
        {
            lastDocHash = docHash;
            try
            {
                cache = XMLHelper.load(markup);
                return cache;
            }
            catch(Exception e)
            {
                // On a parse failure the markup itself and the exception are logged as warnings
                // and null is returned.
                LoggerFactory.getLogger(getClass()).warn(markup);
                LoggerFactory.getLogger(getClass()).warn("failed to parse html", e);
            }
        }
        return null;
    }


    @Override
    public String getMarkup()
    {
        return mAreaHTML.getMarkup();
    }

    /**
     * Package-private; PostcardMarkupGenerator uses it to reach the underlying area from an RHTML.
     */
    AreaHtml getDelegate()
    {
        return mAreaHTML;
    }

    @Override
    public int getBackgroundColor()
    {
        return mAreaHTML.getBackgroundColor();
    }

    @Override
    public void getInnerMatrix(float[] m)
    {
       mAreaHTML.getInnerMatrix(m);
    }
}
