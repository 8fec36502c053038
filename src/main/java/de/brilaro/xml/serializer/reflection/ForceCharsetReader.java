package de.brilaro.xml.serializer.reflection;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.ccil.cowan.tagsoup.AutoDetector;

/**
 * Replaces the TagSoup Encoding Detection.
 * It forces an Reader to use an given Character Encoding.
 * Give the charSet as an String
 */
public class ForceCharsetReader implements AutoDetector {
    /**
     * Must be set before autoDetectingReader runs; it stays null until then.
     */
    private String charSet = null;

    @Override
    public Reader autoDetectingReader(InputStream in) {
        try {
            // An unknown charset name is reported only as a generic RuntimeException.
            return new InputStreamReader(in, charSet);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        throw new RuntimeException("Readererror");
    }


    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

}
