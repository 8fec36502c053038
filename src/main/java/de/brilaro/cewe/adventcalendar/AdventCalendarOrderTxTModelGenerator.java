/*
 * Produces order text documents for an advent calendar project. convertDocument builds a
 * TxTDocument straight from the project model, with article id, quantity, display name and area
 * supplements, and needs no producer context. produceDocument instead delegates page conversion to
 * AdventCalendarWDYPPM2TxT and then appends the supplements from getSupplements. Both read the
 * model through the project that was passed to the constructor.
 */
package de.brilaro.cewe.adventcalendar;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTSupplement;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AdventCalendarOrderTxTModelGenerator is returned as the {@link OrderTxTModelGenerator} abstraction of a
 * {@link CWProjectAdventCalendar} instance.
 */
public class AdventCalendarOrderTxTModelGenerator implements OrderTxTModelGenerator, AdventCalendarOrderModel {

	private Logger logger = LoggerFactory.getLogger(getClass());
	private CWProjectPPM<ProjectDocumentAdventCalendar> project;
	private CWResources resources;

	public AdventCalendarOrderTxTModelGenerator(final CWResources resources,
			final CWProjectPPM<ProjectDocumentAdventCalendar> project) {
		this.project = project;
		this.resources = resources;
	}


	@Override
	/**
	 * Converts the document to OrderTxTModel without having a ProducerContext object available.
	 */
	public TxTDocument convertDocument(int quantity) throws EntityNotFoundException, ProjectDocument.ValidationException {
		// The stored article id string is parsed with Integer.parseInt, so a non-numeric id throws
		// NumberFormatException.
		ProjectDocument prj = project.getModel().get();

		TxTDocument document = new TxTDocument();
		document.setArticleId(Integer.parseInt(prj.getArticleId()));
		document.setQuantity(quantity);
		document.setTitle(project.getDisplayName());
		document.setSupplements(WDYPPM2OrderTxT.produceAreaSupplements(prj));

		return document;
	}

	@Override
	public TxTDocument produceDocument(final ProducerContext producerContext, int quantity) throws Exception {
		ProjectDocument prj = project.getModel().get();
		TxTDocument document = new AdventCalendarWDYPPM2TxT().convert(producerContext, quantity);
		if(document.getSupplements() == null) {
			document.setSupplements(getSupplements(prj));
		} else {
			document.getSupplements().addAll(getSupplements(prj));
		}
		return document;
	}

	private List<TxTSupplement> getSupplements(ProjectDocument document)
			throws EntityNotFoundException, ProjectDocument.ValidationException {
		List<TxTSupplement> supplements = new ArrayList<>(0);

		return supplements;
	}
}
