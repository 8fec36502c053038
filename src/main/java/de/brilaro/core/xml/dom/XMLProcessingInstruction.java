/*
 * Wraps a DOM processing instruction and reads its data text as pseudo attributes, the name/value
 * pairs found in instructions such as stylesheet links.
 */
package de.brilaro.core.xml.dom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.ProcessingInstruction;

/**
 * A processing instruction, e.g. {@code <?xml-stylesheet href="a.css" type="text/css"?>}.
 */
public class XMLProcessingInstruction {

    /**
     * Group 1 is the name. Group 3 holds a double-quoted value and group 4 a single-quoted one;
     * whichever is unused is null.
     */
    private static final Pattern PARAM = Pattern.compile("([\\w:.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    private final ProcessingInstruction mDelegate;

    public XMLProcessingInstruction(ProcessingInstruction delegate) {
        mDelegate = delegate;
    }

    public String getTarget() {
        return mDelegate.getTarget();
    }

    /**
     * The pseudo attributes of the instruction's data (name="value" or name='value').
     */
    public Map<String, String> getParameters() {
        Map<String, String> params = new LinkedHashMap<>();
        String data = mDelegate.getData();
        if (data != null) {
            Matcher m = PARAM.matcher(data);
            while (m.find()) {
                // A repeated name keeps its last value, and text that does not fit the pattern is
                // skipped. Example: href='a.css' type="text/css" gives {href=a.css,
                // type=text/css}.
                params.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(4));
            }
        }
        return params;
    }

    public ProcessingInstruction getDelegate() {
        return mDelegate;
    }
}
