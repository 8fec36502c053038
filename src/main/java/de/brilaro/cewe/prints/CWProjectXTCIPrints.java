/*
 * Defines the prints project kind with model kind PHOTO_DESK_XTCI. New projects start with the
 * ORIGINAL aspect ratio. It adds three dated format migrations after the inherited ones. Cart
 * export is handed to a PrintsProducer, and the postprocessor does nothing except return false.
 */
package de.brilaro.cewe.prints;

import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.prints.migration.MigrateToAPM2019;
import de.brilaro.cewe.prints.migration.MigrateV2ToV3;
import de.brilaro.cewe.prints.migration.MigrateWidescreenFormats;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.projectmanager.Migration;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

public class CWProjectXTCIPrints extends CWProjectAbstractPrints {

    public static final String ID = "PHOTO_DESK_XTCI";

    @Override
    protected List<Migration> getProjectMigrations() {
        List<Migration> ls = new ArrayList<>();
        // Inherited migrations come first, so the three added below follow them in the returned
        // list.
        ls.addAll(super.getProjectMigrations());
        ls.add(Migration.create(new MigrateV2ToV3(getCWResources(), PrintAspectRatio.ORIGINAL), 2018, 8, 31, 15, 25, "v2 (json) -> v3 (json with classic/original format)"));
        ls.add(Migration.create(new MigrateWidescreenFormats(getCWResources()), 2018, 11, 13, 13, 13, "substitute wide formats with default"));
        ls.add(Migration.create(new MigrateToAPM2019(getCWResources()), 2019, 5, 3, 9, 33, "substitute old formats with apm2019 formats"));
        return ls;
    }

    @Override
    public XTCIProducer createXTCIProducer() {
        return new PrintsProducer();
    }

    @Override
    public XTCIPostprocessor createXTCIPostprocessor() {
        // The postprocessor ignores all three arguments and always reports false.
        return (xtciService, workspace, orderDeclarationRequest) -> false;
    }

    @Override
    public void initEmpty(String title, List<Id> resources, String defaultPrintArticle) throws Exception {
        // Fixes the aspect ratio to ORIGINAL, the same ratio the v2-to-v3 migration above fills
        // in.
        super.initEmpty(title, resources, defaultPrintArticle, PrintAspectRatio.ORIGINAL);
    }

    @Override
    public String getProjectModelKind() {
        return ID;
    }
}
