/*
 * Turns a design-file image element into an image area of a project document. parseXML reads the
 * preview reference, content reference and price class from the "cewe" namespace, checks and
 * normalizes both paths, and stores the three values only after every check has passed. addAsArea
 * reads these fields under the same object lock. It adds an area, points it at the preview file
 * with a matrix that fits the aspect-ratio rule, and records a production-content reference. When
 * neither reference is set, it takes the next image from the caller's list instead. If anything
 * fails after the area is added, the area is removed again.
 */
package de.brilaro.cewe.card.designs.elements.impl;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.card.designs.elements.DesignElement;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesReferencedContent;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.math.Matrix3f;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Element;

import std.Result;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class Image extends ElementBase
{

	/**
	 * These three fields are null when the attribute was absent or empty, and they are set only by
	 * parseXML.
	 */
	protected String mPriceClass;
	protected String mPreviewImage;
	protected String mProductionImage;

	public Image(Layer layer)
	{
		super(layer);
	}

	@Override
	public DesignElement.ElementType getElementType()
	{
		return DesignElement.ElementType.IMAGE;
	}

	@Override
	public void parseXML(Element element) throws Design.ParseException
	{
		String namespace = element.getOwnerDocument().lookupNamespaceURI("cewe");
		String previewRef = element.getAttributeNS(namespace, "previewref");
		String contentRef = element.getAttributeNS(namespace, "content_ref");
		String priceclass = element.getAttributeNS(namespace, "priceclass");
		// Exactly one of the two references being present is rejected. When both are absent the
		// element is accepted, and addAsArea then falls back to the caller's image list.
		if (previewRef.isEmpty() ^ contentRef.isEmpty())
		{
			throw new Design.ParseException("Need preview and content-reference!");
		}
		// normalize path to exclude the usage of . or ..
		if (!previewRef.isEmpty())
		{
			// The path is rebuilt from its segments: "./img/a.png" becomes "img/a.png", a leading
			// "/" is dropped, and any ".." segment fails the parse.
			String[] s = previewRef.split("/");
			previewRef = "";
			for (String p : s)
			{
				if (p.equals(".."))
				{
					throw new Design.ParseException("previewref: '..' not allowed in paths");
				} else if (p.equals("."))
				{
					// skip . tag
				} else
				{
					if (!previewRef.isEmpty())
					{
						previewRef += "/";
					}
					previewRef += p;
				}
			}
		}
		if (!contentRef.isEmpty())
		{
			String[] s = contentRef.split("/");
			contentRef = "";
			for (String p : s)
			{
				if (p.equals(".."))
				{
					throw new Design.ParseException("content_ref: '..' not allowed in paths");
				} else if (p.equals("."))
				{
					// skip . tag
				} else
				{
					if (!contentRef.isEmpty())
					{
						contentRef += "/";
					}
					contentRef += p;
				}
			}
		}

		// delay setting values until the parsing that may throw is done
		synchronized (this)
		{
			// The base parse runs inside the lock and may still throw, in which case none of the
			// three fields below is changed.
			super.parseXML(element);
			this.mPreviewImage = previewRef.isEmpty() ? null : previewRef;
			this.mProductionImage = contentRef.isEmpty() ? null : contentRef;
			this.mPriceClass = priceclass.isEmpty() ? null : priceclass;
		}
	}

	/**
	 * Builds "$CONTENT/<price>/<c1>/<c2>/<c0>_<price>_<c1>_<c2>_<image>" from the parent
	 * document's content classes, so at least three classes are required. For example, classes
	 * {A,B,C}, price P and image x.jpg give "$CONTENT/P/B/C/A_P_B_C_x.jpg".
	 */
	public synchronized String makeContentReference()
	{
		String[] parseContentClasses = getParentDocument().getContentClasses();
		return "$CONTENT/" + mPriceClass + "/" + parseContentClasses[1] + "/" + parseContentClasses[2] + "/" + parseContentClasses[0] + "_" + mPriceClass + "_" + parseContentClasses[1] + "_" + parseContentClasses[2] + "_" + mProductionImage;
	}

	@Override
	public synchronized Area addAsArea(Matrix3f pageMatrix, ProjectDocument ppm, Group pageDocument, List<Id> imageReferences, DataSource ds) throws Design.ApplicationException
	{
		// Locking the page group serializes changes to one page; Layer.addAreas already holds this
		// same lock when it calls in, and the lock is reentrant.
		synchronized (pageDocument)
		{
			// The area is added first, so every later failure reaches the catch below, which
			// removes it.
			final Area area = ppm.addArea(pageDocument.getId(), SubGroupId.USER_3, AreaType.Image);
			try
			{
				setAreaProperties(pageMatrix, area);

				//now the converted image data into the project document
				AreaImage image = area.getAbstraction(AreaImage.class);
				if (mPreviewImage != null)
				{
					Id mediaRef = null;
					try
					{
						// Any failure in path parsing or in creating the reference is wrapped as
						// an ApplicationException.
						mediaRef = getParentDocument().makeFileReference(Path.parse(mPreviewImage).get());
						image.setImage(mediaRef);
					} catch (Exception e)
					{
						throw new Design.ApplicationException(e);
					}
					// we need to calculate the image matrix fitting to our preserve aspect ratio attribute value
					Pair<Scale.ScaleOperation, EnumSet<Gravity>> scaleGravity = SVGUtils.translatePreserveAspectRatio(mPreserveAspectRatio);

					// Reads the preview image's rotated pixel size through the VFS cache, because
					// the fitting matrix depends on the real image size.
					Result<Dimension, DecErr> res = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), getParentDocument().getDesignSource(), mediaRef, VFS.getCache(), false);
					if (res.hasErr())
					{
						throw new Design.ApplicationException(res.getErr().asException());
					}
					Dimension dim = res.get();
					// The scale operation comes from preserveAspectRatio, with the area size as
					// the target. The matrix is then filled using the attribute's gravity, and the
					// result is centered in both directions.
					Scale scaleA = new Scale(scaleGravity.getFirst(), area.getWidth(), area.getHeight(), true);
					IMatrix mat = SkiaGraphics.getInstance().createMatrix();
					scaleA.applicationMatrix(mat, new RectF(), dim, scaleGravity.getSecond(), new Dimension((int) area.getWidth(), (int) area.getHeight()), EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL));

					// The 3x3 matrix is flattened into nine floats before it is stored on the
					// image.
					float[] m = new float[9];
					mat.getValues(m);
					image.setImageMatrix(m);
				}
				if (mProductionImage != null)
				{
					try
					{
						// A fresh random id keys a new referenced-content properties entry. That
						// id is then placed in the area's alternative-production-content markers,
						// which is how the area points to the entry.
						String propertiesId = UUID.randomUUID().toString();
						PropertiesReferencedContent propertiesReferencedContent = ppm.getProperties(PropertiesReferencedContent.class, propertiesId);
						propertiesReferencedContent.setContentPath(makeContentReference());
						propertiesReferencedContent.setPriceClass(mPriceClass);
						propertiesReferencedContent.setContentId(getParentDocument().getContentClasses()[0]);
						area.getMarkers().get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT).put(propertiesId);
					} catch (Exception e)
					{
						throw new Design.ApplicationException(e);
					}
				}

				// The fallback removes the head of the shared list, so successive placeholder
				// images, across elements and layers, take successive references.
				if (mPreviewImage == null && mProductionImage == null && !imageReferences.isEmpty())
				{
					// fall back to the next given image reference
					image.setImage(imageReferences.remove(0));
				}

				return area;

			} catch (Throwable t)
			{
				// Catching Throwable means errors also undo the area before they are rethrown
				// unchanged.
				ppm.removeArea(area.getId());
				throw t;
			}

		}
	}

}
