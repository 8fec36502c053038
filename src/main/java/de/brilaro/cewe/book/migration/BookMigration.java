package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * Implementation of basic procedures, which are required by almost every migration logic.
 */
public abstract class BookMigration<T> implements ProjectProcessor<T> {

	/**
	 * Load and parse the current model of the given project.
	 * @param transaction
	 * @return the current model of the given project
	 * @throws Exception
	 */
	protected ProjectDocumentBook parseModel(DataSourceTransaction transaction) throws Exception {
		// The model is always read from the fixed file name project.ppm inside the transaction,
		// not from a caller-given path.
		final Result<ProjectDocumentBook, DSErr> result = DS.read(transaction, Path.create("project.ppm"), inputStream -> {
			try {
				final Document document = XMLHelper.load(inputStream);
				final XMLUnmarshaller xmlUnmarshaller = new XMLUnmarshaller();
				return Result.ok(xmlUnmarshaller.unmarshal(document.getDocumentElement(), ProjectDocumentBook.class));
			} catch (Throwable e) {
				return Result.err(DSErr.auto(e));
			}
		});
		if (!result.isOk()) {
			// The stored error is rethrown as is, so the caller sees the original exception rather
			// than a wrapper.
			Exception cause = result.getErr().asException();
			throw cause;
		}
		return result.get();
	}

	/**
	 * Overwrites the previous model of the given project.
	 * @param projectData the model which shall be saved
	 * @throws IOException
	 */
	protected void saveProjectData(DataSourceTransaction transaction, Path filename, Object projectData) throws IOException {
		// The output root element is always named "document", whatever type projectData has.
		Result<None, DSErr> result = DS.write(transaction, filename, outputStream -> {
			try {
				final XMLMarshaller xmlMarshaller = new XMLMarshaller();
				final Document document = XMLHelper.createDocument("document");
				final Element documentElement = document.getDocumentElement();
				xmlMarshaller.marshal(documentElement, projectData);
				XMLHelper.transform(document, outputStream);
				return Result.none();
			} catch (Throwable e) {
				return Result.err(DSErr.auto(e));
			}
		});
		if (!result.isOk()) {
			Throwable cause = result.getErr().asException();
			throw new IOException(cause);
		}
	}
}
