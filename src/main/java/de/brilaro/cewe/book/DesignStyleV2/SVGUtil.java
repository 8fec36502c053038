/*
 * Produces recolored copies of clipart or mask SVG files inside a book's data store.
 * instantiateSVG derives a book-local file id from the name, the type and the hash of the color
 * mappings, and returns it at once if that file already exists. Otherwise findClipartSVG locates
 * the source SVG by scanning XML descriptors below the element folder, and the SVG text is read.
 * Each hex color literal equal to a mapping's source is then replaced by the formatted target
 * color, and the result is written under the derived id. RuntimeData supplies the pool and a lock
 * set keyed by that id, which is held for the whole sequence.
 */
package de.brilaro.cewe.book.DesignStyleV2;

import com.brilaro.wiz.profiler.ProfilerFactory;

import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.resources.designstyle.V2.model.Color;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignElement;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec4f;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import std.BinaryFunction;
import std.Result;
import std.concurrent.LockSet;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class SVGUtil {

	public enum SvgType {
		Clipart, Mask
	}

	public static class RuntimeData {
		/**
		 * Lock set keyed by the derived book file id; instantiateSVG locks an id before checking
		 * for the file and unlocks it only after writing.
		 */
		private LockSet<Id> sLockedId = LockSet.createLockHashSet();
		private DataSourcePool pool;

		public RuntimeData(DataSourcePool pool) {
			this.pool = pool;
		}

		public void lockSvg(Id id) throws InterruptedException {
			sLockedId.lock(id);
		}

		public void unlockSvg(Id id) {
			sLockedId.unlock(id);
		}

		public DataSourcePool getPool() {
			return pool;
		}
	}

	protected static Pattern sHtmlColor = Pattern.compile("(#[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]([0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]([0-9a-fA-F][0-9a-fA-F])?)?)", Pattern.DOTALL);

	/**
	 * translates a html color string in one of the formats to an integer vector
	 * supported formats: <br>
	 * #rgb <br>
	 * #argb <br>
	 * #rrggbb <br>
	 * #aarrggbb <br>
	 * 
	 * 
	 * @param hex
	 */
	static Vec4f translateHtmlColor(String hex) {
		// Alpha starts at 255, so formats without an alpha digit yield an opaque color.
		Vec4f temp = new Vec4f(0, 0, 0, 255);
		switch (hex.length()) {
		// The #argb form scales each digit by 16; #rgb scales by 17, so '#fff' gives 255 per channel.
		case (5): // #argb
			temp.a = 16 * Integer.parseInt(hex.substring(1, 2), 16);
			temp.r = 16 * Integer.parseInt(hex.substring(2, 3), 16);
			temp.g = 16 * Integer.parseInt(hex.substring(3, 4), 16);
			temp.b = 16 * Integer.parseInt(hex.substring(4, 5), 16);
			break;
		case (4):// #rgb
			// For a four-character string each substring is one digit, e.g. "#abc" gives r = 17*10
			// = 170, g = 187, b = 204.
			temp.r = 17 * Integer.parseInt(hex.substring(1, hex.length() - 2), 16);
			temp.g = 17 * Integer.parseInt(hex.substring(2, hex.length() - 1), 16);
			temp.b = 17 * Integer.parseInt(hex.substring(3, hex.length() - 0), 16);
			break;

		case (9): // #aarrggbb
			temp.a = Integer.parseInt(hex.substring(1, 3), 16);
			temp.r = Integer.parseInt(hex.substring(3, 5), 16);
			temp.g = Integer.parseInt(hex.substring(5, 7), 16);
			temp.b = Integer.parseInt(hex.substring(7, 9), 16);
			break;
		case (7): // #rrggbb
			// Two digits per channel: "#ff8000" gives r = 255, g = 128, b = 0.
			temp.r = Integer.parseInt(hex.substring(1, hex.length() - 4), 16);
			temp.g = Integer.parseInt(hex.substring(3, hex.length() - 2), 16);
			temp.b = Integer.parseInt(hex.substring(5, hex.length() - 0), 16);
			break;
		// The sHtmlColor pattern only produces strings of 4, 7 or 9 characters; other lengths come
		// only from direct callers, and a non-hex digit makes parseInt throw
		// NumberFormatException.
		default:
			throw new IllegalArgumentException("unknown format");
		}
		return temp;
	}

	/**
	 * Unpacks the packed color int into channels in the order r, g, b, a, matching the Vec4f
	 * constructor used at the top of translateHtmlColor.
	 */
	public static Vec4f styleV2ColorToVec4f(Color color) {
		return new Vec4f(com.brilaro.wdg.Color.red(color.getColor()), com.brilaro.wdg.Color.green(color.getColor()), com.brilaro.wdg.Color.blue(color.getColor()), com.brilaro.wdg.Color.alpha(color.getColor()));
	}

	/**
	 * Colors match only when all four channels are exactly equal, so a mapping whose source has
	 * any alpha other than the parsed value never matches.
	 */
	static BinaryFunction<Boolean, Vec4f, Vec4f> sVectorComparator = new BinaryFunction<Boolean, Vec4f, Vec4f>() {

		@NotNull
		@Override
		public Boolean apply(@NotNull Vec4f a, Vec4f b) {
			return a.r == b.r && a.g == b.g && a.b == b.b && a.a == b.a;
		}
	};

	/**
	 * Opaque colors become lowercase "#rrggbb". Translucent ones use rgba with alpha scaled to
	 * 0..1 and Locale.ROOT so the decimal separator is a dot, e.g. a = 128 prints "0.501961".
	 */
	static String printColor(Vec4f color) {
		if (color.a >= 255)
			return String.format("#%02x%02x%02x", (int) color.r, (int) color.g, (int) color.b);
		else
			return String.format(Locale.ROOT, "rgba(%d,%d,%d,%f)", (int) color.r, (int) color.g, (int) color.b, color.a / 255f);
	}

	/**
	 * the ColorMapping.source is replaced with ColorMapping.target and save the svg in the book
	 * 
	 * @param data
	 * @param type
	 * @param name
	 * @param mappings
	 * @param book
	 * @return the id of the colored svg in the book, or null if no svg was found
	 * @throws IOException
	 * @throws InterruptedException
	 */

	@SuppressWarnings("unchecked")
	public static Id instantiateSVG(RuntimeData data, SvgType type, final String name, DesignElement.ColorMapping[] mappings, CWProjectBook book) throws IOException, InterruptedException {
		// The same name, type and mappings always produce the same path
		// "clipart/<name>_<type>_<hash>.svg", so an earlier result is reused instead of being
		// recolored again.
		Id idBefore = Id.create(book.getData().getId(), Path.create("clipart", name + "_" + type.name() + "_" + DesignElement.ColorMapping.hashCodeOf(mappings) + ".svg"));

		// Locking before the existence check makes check, read and write one step per id; the
		// matching unlock is in the outer finally.
		data.lockSvg(idBefore);
		try {
			// Each profiler start is paired with a stop in a finally block, so sections stay
			// balanced even when a step throws.
			ProfilerFactory.getThreadLocalProfiler().start(de.brilaro.cewe.book.DesignStyleV2.SVGUtil.class, "getDTO");
			boolean dtoExists;
			try {
				dtoExists = DS.get(book.getData(), idBefore).isOk();
			} finally {
				ProfilerFactory.getThreadLocalProfiler().stop();
			}
			if (dtoExists) {
				return idBefore;
			}
			Id idAfter;
			ProfilerFactory.getThreadLocalProfiler().start(de.brilaro.cewe.book.DesignStyleV2.SVGUtil.class, "findSVG");
			try {
				idAfter = findClipartSVG(data.getPool(), name, type);
			} finally {
				ProfilerFactory.getThreadLocalProfiler().stop();
			}
			// No descriptor names a matching file, so nothing is written and the caller gets null.
			if (idAfter == null)
				return null;

			if (book != null) {
				try {
					final String svg;
					ProfilerFactory.getThreadLocalProfiler().start(de.brilaro.cewe.book.DesignStyleV2.SVGUtil.class, "read");
					try {
						// assertOk turns a failed read into an exception, which the catch below
						// wraps in an IOException.
						svg = data.getPool().execute(idAfter, (ds) -> {
							return DS.readText(ds, idAfter, "UTF-8");
						}).assertOk().get();
					} finally {
						ProfilerFactory.getThreadLocalProfiler().stop();
					}

					String colored;
					ProfilerFactory.getThreadLocalProfiler().start(de.brilaro.cewe.book.DesignStyleV2.SVGUtil.class, "substitute " + name);
					try { // color
						StringBuilder modifiedSvg = new StringBuilder();
						// Room for growth, because a replacement such as an rgba(...) string is
						// longer than the hex literal it replaces.
						modifiedSvg.ensureCapacity(svg.length() * 3 / 2);

						Matcher matcher = sHtmlColor.matcher(svg);
						// lastAppend marks the start of source text not yet copied. Colors without
						// a matching mapping are not copied here but later, together with the text
						// around them.
						int lastAppend = 0;
						while (matcher.find()) {
							int start = matcher.start(1);
							int end = matcher.end(1);
							Vec4f color = translateHtmlColor(svg.substring(start, end));
							// The first mapping whose source equals the parsed color wins; later
							// mappings for the same color are ignored.
							for (DesignElement.ColorMapping map : mappings) {
								if (sVectorComparator.apply(color, styleV2ColorToVec4f(map.getSource())) == true) {
									modifiedSvg.append(svg, lastAppend, start);
									modifiedSvg.append(printColor(styleV2ColorToVec4f(map.getTarget())));
									lastAppend = end;
									break;
								}
							}

							// always extend the end! even if the matcher gave us a result
							matcher.region(end, svg.length());
						}

						// Copies the text after the last replaced color, or the whole SVG if
						// nothing was replaced.
						if (lastAppend < svg.length()) {
							modifiedSvg.append(svg, lastAppend, svg.length());
						}

						colored = modifiedSvg.toString();
					} finally {
						ProfilerFactory.getThreadLocalProfiler().stop();
					}

					ProfilerFactory.getThreadLocalProfiler().start(de.brilaro.cewe.book.DesignStyleV2.SVGUtil.class, "write");
					try {
						DS.writeBytes(book.getData(), idBefore, colored.getBytes()).assertOk();
					} finally {
						ProfilerFactory.getThreadLocalProfiler().stop();
					}
					return idBefore;
				} catch (Throwable t) {
					// Any failure in reading, substituting or writing reaches the caller as an
					// IOException carrying the original cause.
					throw new IOException(t);
				}
			}
			return idAfter;
		} finally {
			data.unlockSvg(idBefore);
			// Logs the profiler state on every exit, including early returns.
			Log.d(de.brilaro.cewe.book.DesignStyleV2.SVGUtil.class, ProfilerFactory.getThreadLocalProfiler().toString());
		}

	}

	/**
	 * Callback for recurseXMLElements; returning true ends the whole walk, not only the descent
	 * below that element.
	 */
	interface xmlProcessor {
		boolean process(Element ele);
	}

	/**
	 * Depth-first pre-order walk over element children only, skipping text and other nodes. It
	 * returns true as soon as the processor returns true at any depth, and false once every
	 * element has been visited.
	 */
	public static boolean recurseXMLElements(Element element, xmlProcessor processor) {

		boolean dontDescendTree = processor.process(element);

		if (dontDescendTree)
			return true;

		Node node = element.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (recurseXMLElements((Element) node, processor))
					return true;
			}
			node = node.getNextSibling();
		}
		return false;
	}

	/**
	 * Searches two folder levels below cw/cliparts/elements/<name> for .xml files and parses each.
	 * It returns the file named by the first element whose designElementType is "clipart"
	 * (Clipart) or "passepartout" (Mask), resolved against the XML's parent. A failed top-level
	 * listing throws; failed inner listings or parses are skipped; null means no match.
	 */
	public static Id findClipartSVG(DataSourcePool pool, String name, final SvgType type) throws IOException {

		Id id = Id.create("cw", "cliparts", "elements", name);

		// The lambda below cannot assign a local variable, so the match is passed out through this
		// holder.
		final AtomicReference<Id> svgId = new AtomicReference<Id>();

		Result<List<DTO>, DSErr> rs = DS.list(pool, id);
		if (rs.hasErr()) {
			throw new IOException(rs.getErr().asException());
		}
		for (DTO DTOFirst : rs.get()) {
			Result<List<DTO>, DSErr> rs2 = DS.list(pool, DTOFirst.get(DTId.class).get());
			if (rs2.hasErr()) {
				continue;
			}
			for (DTO DTOSecond : rs2.get()) {

				Id idXML = DTOSecond.get(DTId.class).get();
				String idXMLPartsNameLastPart = idXML.getSegment(idXML.getSegmentCount() - 1);
				if (idXMLPartsNameLastPart.toLowerCase().endsWith(".xml")) {

					// parse XML
					Result rXML = DS.read(pool, idXML, (is) -> {
						try {
							return Result.ok(XMLHelper.load(is));
						} catch (Exception e) {
							return Result.err(DSErr.auto(e));
						}
					});
					if (rXML.hasErr())
						continue;
					else {
						Document domOfXML = (Document) rXML.get();
						recurseXMLElements(domOfXML.getDocumentElement(), (ele) -> {
							// getAttribute returns an empty string for a missing attribute, so
							// elements without a type never match.
							String designElementType = ele.getAttribute("designElementType");
							switch (type) {

							case Clipart:
								if (designElementType.equalsIgnoreCase("clipart")) {
									// The file attribute is a name relative to the folder that
									// holds the XML descriptor.
									svgId.set(Id.createChild(DTOSecond.get(DTParentId.class).get(), ele.getAttribute("file")));
									return true;
								}
								break;
							case Mask:
								if (designElementType.equalsIgnoreCase("passepartout")) {
									svgId.set(Id.createChild(DTOSecond.get(DTParentId.class).get(), ele.getAttribute("file")));
									return true;
								}
								break;
							}
							return false;
						});

						if (svgId.get() != null)
							return svgId.get();
					}
				}
			}

		}

		return null;
	}
}
