/*
 * Reads every .xml file in the licenses asset folder into an InfoBundle, through XMLHelper and
 * XMLUnmarshaller, and returns them as a list. toString names a bundle by its meta name and
 * version.
 */
package de.brilaro.cewe.applib.core.ui.task.info.licenses.license;

import android.content.Context;
import android.content.res.AssetManager;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

/**
 * A license bundle shipped with the app: the XML files in the assets folder "licenses".
 */
@Root(name = "bundle") // the unmarshaller reads classes with a class annotation only
public class InfoBundle extends Bundle {
	private static final String FOLDER = "licenses";

	/**
	 * @return the bundles found in the assets (none if the folder is missing)
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Bundle> List<T> getXMLBundles() {
		List<T> list = new ArrayList<>();
		UIController controller = UIController.getInstance(null);
		// Without a controller instance there is no Context for reaching the assets, so the list
		// is empty.
		if (controller == null) {
			return list;
		}
		Context context = controller.getContext();
		AssetManager assets = context.getAssets();
		// One catch wraps the whole loop: a file that fails to load ends the scan, and the list
		// keeps only the bundles read before it.
		try {
			String[] files = assets.list(FOLDER);
			if (files == null) {
				return list;
			}
			for (String f : files) {
				if (!f.endsWith(".xml")) {
					continue;
				}
				try (InputStream in = assets.open(FOLDER + "/" + f)) {
					Document doc = XMLHelper.load(in);
					list.add((T) new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), InfoBundle.class));
				}
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(InfoBundle.class).warn("license bundles not readable", e);
		}
		return list;
	}

	@Override
	public String toString() {
		// A meta with name "Core" and no version, for example, gives "Core null".
		return getMeta().getName() + " " + getMeta().getVersion();
	}
}
