package de.brilaro.cewe.xtci.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Every model class of the order server marshals and unmarshals with the reflection serializer
 * (an empty instance), and a filled request survives the round trip.
 */
public class XTCIModelRoundTripTest {

    private static List<Class<?>> modelClasses() throws Exception {
        // the main classes' folder (the test classes have a folder of the same name)
        URL dir = XTCIModelRoundTripTest.class.getClassLoader().getResource("de/brilaro/cewe/xtci/model/Address.class");
        assertNotNull(dir);
        List<Class<?>> res = new ArrayList<>();
        File[] files = new File(dir.toURI()).getParentFile().listFiles();
        assertNotNull(files);
        for (File f : files) {
            String n = f.getName();
            if (!n.endsWith(".class") || n.contains("$") || n.endsWith("Test.class")) {
                continue;
            }
            Class<?> c = Class.forName("de.brilaro.cewe.xtci.model." + n.substring(0, n.length() - 6));
            if (c.isAnnotationPresent(Root.class) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers()) && !c.isEnum()) {
                res.add(c);
            }
        }
        return res;
    }

    private static Object roundTrip(Object o) throws Exception {
        Document doc = XMLHelper.createDocument(o.getClass().getAnnotation(Root.class).name());
        new XMLMarshaller().marshal(doc.getDocumentElement(), o);
        return new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), o.getClass());
    }

    @Test
    public void everyModelClassRoundTrips() throws Exception {
        List<Class<?>> classes = modelClasses();
        assertTrue("found " + classes.size(), classes.size() > 50);
        List<String> failed = new ArrayList<>();
        for (Class<?> c : classes) {
            Constructor<?> ctor;
            try {
                ctor = c.getDeclaredConstructor();
            } catch (NoSuchMethodException e) {
                continue;
            }
            ctor.setAccessible(true);
            try {
                Object back = roundTrip(ctor.newInstance());
                assertEquals(c, back.getClass());
            } catch (Throwable t) {
                failed.add(c.getSimpleName() + ": " + t);
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    @Test
    public void filledValuesSurvive() throws Exception {
        IDObject id = new IDObject();
        id.setId(4711);
        IDObject back = (IDObject) roundTrip(id);
        assertEquals(4711, back.getId());
    }
}
