/*
 * Implements a card project stored as one XML file, "project.ppm". parseModel reads that file
 * through a data-source transaction and unmarshals it into a ProjectDocumentCard, returning none
 * on any failure. createEmpty and createWithDesign build a new document with CardEditor,
 * optionally apply a design, and make it the current model. They then save it together with the
 * project name and article index, and clear the model again if the save fails. Order export uses
 * the OrderTxT converter and producer, and getAbstraction supplies a CardOrderTxtGenerator.
 */
package de.brilaro.cewe.card;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.OrderTxTConverter;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

public class CWProjectCard extends CWProjectPPM<ProjectDocumentCard> {
	public static final String ID = "cwcard";
	private static final String PROJECT_FILE = "project.ppm";

	@Override
	protected Optional<ProjectDocumentCard> parseModel(DataSourceTransaction tx) {
		try {
			// XML load errors inside the read callback become a DSErr result instead of escaping
			// the callback; any later exception from assertOk, get or unmarshalling is caught
			// below, so each failure path ends in Optional.none.
			Result<Document, DSErr> result = DS.read(tx, Path.create(PROJECT_FILE), input -> {
				try {
					Document doc = XMLHelper.load(input);
					return Result.ok(doc);
				} catch (Exception e) {
					return Result.err(DSErr.auto(e));
				}
			});
			result.assertOk();
			Element element = result.get().getDocumentElement();
			de.brilaro.cewe.card.ProjectDocumentCard card = new XMLUnmarshaller().unmarshal(element, ProjectDocumentCard.class);

			return Optional.some(card);
		} catch (Throwable t) {
			return Optional.none();
		}
	}

	@Override
	protected List<Migration> getProjectMigrations() {
		return new ArrayList<>();
	}

	@Override
	public XTCIConverter createXTCIConverter() {
		return new OrderTxTConverter();
	}

	@Override
	public XTCIProducer createXTCIProducer() {
		return new OrderTxTProducer();
	}

	@Override
	public XTCIPostprocessor createXTCIPostprocessor() {
		return null;
	}

	@Override
	public String getProjectModelKind() {
		return ID;
	}

	@Override
	public <E> Optional<E> getAbstraction(Class<E> type) {
		// Both the general generator type and the concrete card class are answered with a fresh
		// generator on every call, built from this project's resources and the project itself.
		if (type.equals(OrderTxTModelGenerator.class) || type.equals(CardOrderTxtGenerator.class)) {
			return Optional.some((E) new CardOrderTxtGenerator(getCWResources(), this));
		}

		return Optional.none();
	}

	@Override
	public List<Integer> getArticleIds() {
		// The list holds zero or one ID: empty while no model is loaded, otherwise the model's
		// single article ID.
		ArrayList<Integer> res = new ArrayList<>();
		if (getModel().isPresent()) {
			res.add(getModel().get().getArticleIdAsInt());
		}

		return res;
	}

	@Override
	public Class<ProjectDocumentCard> getProjectModelType() {
		return ProjectDocumentCard.class;
	}

	protected DTArticles getDTArticles() {
		// getArticleIds().get(0) needs a loaded model and throws IndexOutOfBoundsException on an
		// empty list; the ID becomes text by concatenation, so 1234 turns into "1234".
		return new DTArticles(DTArticles.CWArticles.create(getArticleIds().get(0) + ""));
	}

	public ProjectDocumentCard createEmpty(CWResourcesFactory factory, int articleId, String projectName) throws CardEditor.EditorException {
		ProjectDocumentCard doc = new ProjectDocumentCard();
		CardEditor editor = new CardEditor(factory,doc);
		editor.initEmpty(articleId);
		// The model is set before save so that getDTArticles, which reads the article ID from the
		// model, sees the new document.
		setModel(doc);

		Result<None, DSErr> result = save(CWProject.SafeKind.User, ds -> {
			// The project name is written first; on its error the callback returns at once and the
			// article index is not written.
			Result<None, DSErr> res = Scrapers.writeProjectName(ds, projectName);
			if (res.hasErr()) {
				return res;
			}
			return CWProjectIndex.writeProjectArticles(ds, getDTArticles());
		});
		if (result.hasErr()) {
			// Clearing the model keeps a document that failed to save from remaining the current
			// model.
			setModel(null);
			throw new CardEditor.EditorException(result.getErr().asException());
		}

		return doc;
	}


	public ProjectDocumentCard createWithDesign(CWResourcesFactory factory, int articleId, String projectName, Design design) throws CardEditor.EditorException {
		ProjectDocumentCard doc = new ProjectDocumentCard();
		CardEditor editor = new CardEditor(factory,doc);
		editor.initEmpty(articleId);


		try {
			// The design fills the exterior front and back and the interior front and back groups
			// with this project's data; a failure here happens before setModel, so the current
			// model is left unchanged.
			design.applyToPPM(factory, doc, new GroupId[]{GroupId.Exterior_Front0, GroupId.Exterior_Back0,
					GroupId.Interior_Back0, GroupId.Interior_Front0},getData());
		} catch (Design.DesignException e) {
			throw new CardEditor.EditorException(e);
		}


		// write designid to model
		doc.setDesign(0, design.getDesignElementId());

		// write back to model
		setModel(doc);

		Result<None, DSErr> result = save(CWProject.SafeKind.User, ds -> {
			Result<None, DSErr> res = Scrapers.writeProjectName(ds, projectName);
			if (res.hasErr()) {
				return res;
			}
			return CWProjectIndex.writeProjectArticles(ds, getDTArticles());
		});


		if (result.hasErr()) {
			// undo
			setModel(null);
			throw new CardEditor.EditorException(result.getErr().asException());
		}

		return doc;
	}


	public ProjectDocumentCard createWithDesign(CWResourcesFactory resources, int articleId, String projectName, DesignsProvider.DesignDefinition preDesign) throws CardEditor.EditorException {
		try {
			// Design construction errors are wrapped as EditorException; errors from the delegated
			// overload are already of that type and pass through unchanged.
			Design design = new Design(resources, preDesign);
			return createWithDesign(resources, articleId, projectName, design);
		} catch (Design.DesignException e) {
			throw new CardEditor.EditorException(e);
		}

	}

}
