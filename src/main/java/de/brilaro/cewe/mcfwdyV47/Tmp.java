/*
 * Prints the XML form of four PerfectlyClearSettings presets (default, beautify, fix dark and fix
 * tint) to standard output.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.cewe.wdyppm.v1.EffectType;
import de.brilaro.cewe.wdyppm.v20141215.Properties;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;

import org.w3c.dom.Document;

public class Tmp {

    public static void main(String[] args) throws Exception {
        print(new PerfectlyClearSettings().setPresetDefault());
        print(new PerfectlyClearSettings().setPresetBeautify());
        print(new PerfectlyClearSettings().setPresetFixDark());
        print(new PerfectlyClearSettings().setPresetFixTint());
    }

    /**
     * Turns a preset into Properties and adds the PerfectlyClearDefault effect id and the preset
     * name before marshalling, so both appear in the output. The result is written into the root
     * element of a new effect document and printed.
     */
    private static void print(PerfectlyClearSettings s) throws Exception {
        Properties p = s.asProperties();
        p.setId(EffectType.PerfectlyClearDefault.name());
        p.addString("presetName", s.getName());
        XMLMarshaller m = new XMLMarshaller();
        Document d = XMLHelper.createDocument("effect");
        m.marshal(d.getDocumentElement(), p);
        String str = XMLHelper.transform(d, true);
        System.out.println(str);
    }
}
