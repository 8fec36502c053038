/*
 * Supports moving print projects off the "picasa" data source. needsMigration reports whether any
 * print resource still lives there, and migrateProject replaces each such resource id with the one
 * the mapper returns. Both methods cast to CWProjectAbstractPrints and do nothing for a project
 * without a model.
 */
package de.brilaro.cewe.applib.print.util;

import de.brilaro.cewe.applib.core.utils.googlePhotosMigration.GooglePhotosMigration;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.googlephotosmigration.PicasaToGooglePhotosMapper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.datasource.abstractions.dao.Id;

/**
 * Maps the Picasa resources of a print project to Google Photos and removes prints whose resource cannot be mapped.
 */
public class GooglePhotosPrintsMigration implements GooglePhotosMigration.ProjectMigrator {
	@Override
	public boolean needsMigration(CWProject cwProject, @Nullable List<Id> notMigratableResourceIds) {
		CWProjectAbstractPrints project = (CWProjectAbstractPrints) cwProject;

		if (!project.getModel().isPresent()) {
			return false;
		}

		PrintCollection printCollection = project.getModel().get();

		boolean needsMigration = false;

		for (Print print : printCollection.prints()) {
			Id printId = print.resource().get();

			// With a null list the scan stops at the first match. Otherwise every picasa resource
			// id is collected once per print, so a resource shared by several prints is added
			// several times.
			if (printId.getDataSourceId().equals("picasa")) {
				needsMigration = true;

				if (notMigratableResourceIds == null) {
					break;
				}

				notMigratableResourceIds.add(print.resource().get());
			}
		}

		return needsMigration;
	}

	@Override
	public void migrateProject(PicasaToGooglePhotosMapper migrator, CWProject cwProject) throws Exception {
		CWProjectAbstractPrints project = (CWProjectAbstractPrints) cwProject;

		if (!project.getModel().isPresent()) {
			return;
		}

		List<Print> printsToRemove = new ArrayList<>(64);

		PrintCollection printCollection = project.getModel().get();

		for (Print print : printCollection.prints()) {
			Id printId = print.resource().get();

			if (printId.getDataSourceId().equals("picasa")) {
				Id newId = migrator.mapPicasaId(printId);

				// A null mapping means the resource has no counterpart, so the print is collected
				// here and removed after the loop. This keeps the collection from changing while
				// it is being iterated.
				if (newId != null) {
					print.resource().set(newId);
				} else {
					printsToRemove.add(print);
				}
			}
		}

		for (Print removeMe : printsToRemove) {
			printCollection.prints().remove(removeMe);
		}
	}
}
