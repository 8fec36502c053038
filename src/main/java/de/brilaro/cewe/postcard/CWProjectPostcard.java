/*
 * Postcard project type built on the PPM project base. Its document is read from the project.ppm
 * entry and unmarshalled from XML, older projects are brought forward by a fixed list of
 * migrations, and initEmpty and initNew build a document through PostcardEditor and save it
 * together with the project name and article ids. For ordering it supplies the order TxT converter
 * and producer, plus a postprocessor that, for positions with one of the two postcard article ids,
 * validates the card's address and attaches a user shipping address, reusing an equal one or
 * adding a new one.
 */
package de.brilaro.cewe.postcard;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.OrderTxTConverter;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.postcard.migration.Migrate_1_2;
import de.brilaro.cewe.postcard.migration.Migrate_2_3;
import de.brilaro.cewe.postcard.migration.Migrate_3_4;
import de.brilaro.cewe.postcard.migration.Migrate_AddSpawnPlane;
import de.brilaro.cewe.postcard.migration.Migrate_FixStampDecorSwapping;
import de.brilaro.cewe.postcard.migration.Migrate_SetKeepOutZonesSolid;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.text.UtilText;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.shoppingcart.Order;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class CWProjectPostcard extends CWProjectPPM<ProjectDocumentPostcard> {
	private static final boolean DEBUG = false;
	public static final String ID = "cwpostcard";
	/**
	 * Article ids that mark an order position as a postcard; both hasPostcard and
	 * ensureShippingAddress match on these two values.
	 */
	public static final int FPC_52 = 8838;
	public static final int FPC_53 = 7026;

	@Override
	protected Optional<ProjectDocumentPostcard> parseModel(DataSourceTransaction txn) {
		try {
			return Optional.some(load(txn));
		} catch (Throwable e) {
			return Optional.none();
		}
	}

	@Override
	protected List<Migration> getProjectMigrations() {
		List<Migration> migrations = new ArrayList<>();
		//convert old mcf to ppm
		migrations.add(Migration.createFromExplicitVersion(new PostcardImportLegacy(this), 1L, "mcf -> ppm"));
		migrations.add(Migration.createFromExplicitVersion(new Migrate_1_2(getCWResources()), 2L, "???"));
		migrations.add(Migration.createFromExplicitVersion(new Migrate_2_3(getCWResources()), 3L, "the reserved area for postcards where defined with a height of 10mm but should be 15mm"));
		migrations.add(Migration.createFromExplicitVersion(new Migrate_3_4(getCWResources()), 4L, "the separator svg has been added n-times (for each opening)"));
		migrations.add(Migration.create(new Migrate_FixStampDecorSwapping(getCWResources()), 2015, 2, 27, 20, 49, "it was possible to swap the stamp content with the stamp decor gfx"));
		migrations.add(Migration.create(new Migrate_SetKeepOutZonesSolid(), 2015, 7, 15, 20, 1, "keep out zones are solid now"));
		migrations.add(Migration.create(new Migrate_AddSpawnPlane(), 2015, 8, 10, 16, 24, "adding spawn plane on address side"));
		return migrations;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <E> Optional<E> getAbstraction(Class<E> key) {
		if (key.equals(PostcardOrderModel.class) || key.equals(PostcardOrderTxTModelGenerator.class) || key.equals(OrderTxTModelGenerator.class)) {
			return (Optional<E>) Optional.some(new PostcardOrderTxTModelGenerator(getCWResources(), this));
		}

		return Optional.none();
	}

	@Override
	public List<Integer> getArticleIds() {
		// The list always holds a single id, the loaded model's article id.
		return Collections.asList(new Integer[]{getModel().get().getArticleIdAsInt()});
	}

	@Override
	public Class<ProjectDocumentPostcard> getProjectModelType() {
		return ProjectDocumentPostcard.class;
	}

	@Override
	public XTCIPostprocessor createXTCIPostprocessor() {
		return new XTCIPostprocessor() {
			@Override
			public boolean modifyDeclaration(XTCIService service, CWWorkspace workspace, OrderDeclarationRequest orderDeclarationRequest) throws Exception {
				if (!hasPostcard(orderDeclarationRequest)) {
					return false;
				}

				ensureShippingAddress(workspace, service, orderDeclarationRequest);

				return true;
			}
		};
	}

	/**
	 * True if any position carries one of the two postcard article ids; the loop does not stop at
	 * the first match.
	 */
	private boolean hasPostcard(OrderDeclarationRequest orderDeclarationRequest) {
		boolean found = false;

		for (OrderPosition pos : orderDeclarationRequest.getOrderPositions()) {
			if (pos.getArtId() == FPC_52 || pos.getArtId() == FPC_53) {
				found = true;
			}
		}

		return found;
	}

	public IBitmap getPreview(GroupId groupId) throws IOException {
		// The file name is the group id's string form plus a fixed suffix; a decoding error is
		// rethrown as IOException.
		Result<IBitmap, DecErr> res = loadPreviewImage(groupId + "_fixme.jpg");
		if (!res.isOk()) {
			throw new IOException(res.getErr().asException());
		}
		return res.get();
	}


	/**
	 * For every postcard position, loads its project, validates the card's address and points the
	 * position at a matching or newly added shipping address of the user; the first failure throws
	 * and ends the loop.
	 */
	private void ensureShippingAddress(CWWorkspace workspace, XTCIService service, OrderDeclarationRequest orderDeclarationRequest) throws Exception, XTCIServiceException, XTCIException {

		for (OrderPosition pos : orderDeclarationRequest.getOrderPositions()) {
			if (pos.getArtId() == FPC_52 || pos.getArtId() == FPC_53) {

				Order order = (Order) pos.getWdyOrderPayload();
				// The position's payload is cast to Order, and its content id names the project to
				// load; a load error aborts the whole declaration.
				var res = workspace.load(order.getContentId());
				if(res.hasErr()){
					throw new Exception(res.getErr().asException());
				}

				// Each postcard order must have a count of exactly 1; this check runs only after
				// the project has loaded.
				if (order.getCount() != 1) {
					throw new IllegalArgumentException("order count for postcard must be exact 1 and not " + order.getCount());
				}

				// The loaded project's PostcardOrderModel abstraction supplies the address written
				// on the card.
				PostcardOrderModel model = res.get().getAbstraction(PostcardOrderModel.class).get();

				Address ppmAddress = model.getShippingAddress();
				checkAddress(ppmAddress);

				Address xtciAddress = null;
				// Searches the user's existing addresses for a shipping address with the same
				// plain address data; the first match is reused.
				for(Address xa : service.getUser().getContent().getAddresses().getAddresses()){
					if(xa.getAddressType() == AddressEnums.Type.Shipping && ppmAddress.equalsJustByPlainAddressData(xa)){
						xtciAddress = xa;
						break;
					}
				}


				// Status defaults to Trusted and is replaced only by a non-empty status string
				// from the document's address properties.
				AddressEnums.Status status = AddressEnums.Status.Trusted;
				if(res.get() instanceof CWProjectPostcard){
					Optional<ProjectDocumentPostcard> oodoc = ((CWProjectPostcard) res.get()).getModel();
					if(oodoc.isPresent()) {
						PropertiesAddress propertiesAddress = oodoc.get().getProperties(PropertiesAddress.class, UID.ARTWORK_ADDRESS);
						if (propertiesAddress.getStatus() != null && !propertiesAddress.getStatus().isEmpty()) {
							status = AddressEnums.Status.fromId(propertiesAddress.getStatus());
						}
					}
				}
				if(xtciAddress == null){
					//no matching address yet, create one
					xtciAddress = service.addAddress(ppmAddress, AddressEnums.Type.Shipping,status);
				}

				// The position receives a new Address carrying only the id of the reused or newly
				// added address.
				pos.setShippingAddress(new Address(xtciAddress.getId()));
			}
		}
	}

	/**
	 * A null address gives IllegalStateException; each blank required field gives
	 * IllegalArgumentException, checked in the order city, zip, country, street, then name, where
	 * either first or last name is enough.
	 */
	private void checkAddress(Address address) {
		if (address == null) {
			throw new IllegalStateException("cannot continue if shipping address is null");
		}
		if (UtilText.isBlank(address.getCity())) {
			throw new IllegalArgumentException("city is blank");
		}
		if (UtilText.isBlank(address.getZip())) {
			throw new IllegalArgumentException("zip is blank");
		}
		if (UtilText.isBlank(address.getIsoCountry())) {
			throw new IllegalArgumentException("iso is blank");
		}
		if (UtilText.isBlank(address.getStreet())) {
			throw new IllegalArgumentException("street is blank");
		}
		if (UtilText.isBlank(address.getFirstname()) && UtilText.isBlank(address.getLastname())) {
			throw new IllegalArgumentException("firstname AND lastname are blank");
		}
	}

	private DTArticles getDTArticles() {
		// Article ids become decimal strings for the project index, so 7026 becomes "7026".
		List<Integer> tmp = getArticleIds();
		String[] articleIds = new String[tmp.size()];
		for (int i = 0; i < tmp.size(); i++) {
			articleIds[i] = "" + tmp.get(i);
		}

		DTArticles.CWArticles cwArticles = DTArticles.CWArticles.create(articleIds);
		return new DTArticles(cwArticles);
	}

	public void initEmpty(int documentFormat, String projectName, Integer docwidth, Integer docHeight) throws Exception, IOException, ProjectDocument.ValidationException, EntityNotFoundException {
		// The model must be set before saving, since getDTArticles reads the article id from it.
		setModel(PostcardEditor.create(getCWResources(), documentFormat, docwidth, docHeight).getDocument());
		// The articles are written only if writing the project name succeeded; any error is
		// rethrown as IOException.
		Result<None, DSErr> r = save(CWProject.SafeKind.Auto, txn -> Scrapers.writeProjectName(txn, projectName)
				.ifOk(none -> CWProjectIndex.writeProjectArticles(txn, getDTArticles())));

		if (!r.isOk()) {
			throw new IOException(r.getErr().asException());
		}
	}



	public void initNew(int documentFormat, String projectName, String projectOrgName, String cityname, String
			removalDate, String postalcode, String[] recipientStrings, String[] recipientStringsAdd1, String[]
			recipientStringsAdd2, String[] recipientStringsAdd3) throws IOException, ProjectDocument
			.ValidationException, EntityNotFoundException {
		// Same save path as initEmpty, but the document is built from the organisation name, city,
		// date, postal code and recipient lines.
		setModel(PostcardEditor.create(getCWResources(), documentFormat, projectOrgName, cityname, removalDate,
				postalcode, recipientStrings, recipientStringsAdd1, recipientStringsAdd2, recipientStringsAdd3).getDocument());
		Result<None, DSErr> r = save(CWProject.SafeKind.Auto, txn -> Scrapers.writeProjectName(txn, projectName)
				.ifOk(none -> CWProjectIndex.writeProjectArticles(txn, getDTArticles())));

		if (!r.isOk()) {
			throw new IOException(r.getErr().asException());
		}
	}

	@Override
	public XTCIConverter createXTCIConverter() {
		return new OrderTxTConverter();
	}

	@Override
	public XTCIProducer createXTCIProducer() {
		return new OrderTxTProducer();
	}

	public ProjectDocumentPostcard load(DataSourceTransaction txn) throws IOException {
		// The project.ppm entry holds only an id, which points to the XML data parsed below.
		Result<DTO, DSErr> read = DS.get(txn, Path.create("project.ppm"));
		if (read.hasErr()) {
			throw new IOException(read.getErr().asException());
		}

		Id cweData = read.get().get(DTId.class).get();
		return parseCEWEData(txn, cweData);
	}

	private ProjectDocumentPostcard parseCEWEData(DataSourceTransaction txn, Id id) throws IOException {
		// Parsing and unmarshalling run inside the read callback, and any Throwable there becomes
		// a DSErr, which is later rethrown as IOException.
		Result<ProjectDocumentPostcard, DSErr> map = DS.read(txn, id, in -> {
			try {
				Document doc = XMLHelper.load(in);
				return Result.ok(new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), ProjectDocumentPostcard.class));
			} catch (Throwable e) {
				return Result.err(DSErr.auto(e));
			}
		});

		if (!map.isOk()) {
			throw new IOException(map.getErr().asException());
		}

		return map.get();

	}

	@Override
	public String getProjectModelKind() {
		return ID;
	}
}
