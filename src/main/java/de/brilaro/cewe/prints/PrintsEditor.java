/*
 * Wraps a PrintCollection together with the PropertiesContext it lives in and an id counter, and
 * runs each edit or query through context.execute. The editor stores itself in the collection's
 * meta data under the "editor" key, so wrap hands back the same editor for the same collection.
 * The counter is rebuilt from the highest existing print id whenever an editor is constructed or a
 * collection is loaded. load and save move the collection as JSON in prints.json inside a data
 * source transaction.
 */
package de.brilaro.cewe.prints;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.json.JSONObject;
import de.brilaro.property.MetaObject;
import de.brilaro.property.PropertiesAccessor;
import de.brilaro.property.PropertiesContext;
import de.brilaro.property.serializer.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * A wrapper and transaction incapsulator for a {@link PrintCollection}.
 */
public class PrintsEditor {
    private static final String KEY_EDITOR = "editor";
    private static final Path PROJECT_NAME = Path.create("prints.json");
    /**
     * Ids are taken with incrementAndGet, so the first id handed out after a reset is the stored
     * value plus one.
     */
    private final AtomicLong idGen = new AtomicLong();
    private final PrintCollection model;
    private final PropertiesContext context;

    private PrintsEditor(PropertiesContext ctx, PrintCollection model) {
        this.model = model;
        this.context = ctx;
        ((MetaObject) this.model).put(KEY_EDITOR, this);
        // Must run after model is assigned, because it scans model.prints().
        resetIdGen();
    }

    private void resetIdGen() {
        // Starting at -1 makes an empty collection set idGen to 0, so the first new print gets id
        // 1. With ids 0 to 4, idGen becomes 5 and the next print gets 6.
        long max = -1;
        for (Print p : model.prints()) {
            max = Math.max(p.id().get(), max);
        }
        idGen.set(max + 1);
    }

    public static PrintsEditor wrap(CWResources resources, PrintCollection printCollection) {
        PropertiesContext ctx = PropertiesContext.wrap(printCollection);
        ctx.put(resources);

        // Reuses an editor already attached to this collection, and the context built above is
        // then discarded. If the stored editor wraps a different model, a new one is built, and
        // its constructor overwrites the key.
        PrintsEditor printsEditor = (PrintsEditor) ((MetaObject) printCollection).get(KEY_EDITOR);
        if (printsEditor != null) {
            if (printsEditor.getModel() != printCollection) {
                return new PrintsEditor(ctx, printCollection);
            }
            return printsEditor;
        }

        return new PrintsEditor(ctx, printCollection);
    }

    public static PrintsEditor createNew(CWResources resources) {
        // A fresh context with the LOCK barrier creates and holds the new, empty collection.
        PropertiesContext ctx = PropertiesContext.create(PropertiesContext.DefaultBarrier.LOCK);

        // A null resources argument is only logged, and the context then carries no resources.
        if (resources == null) {
            LoggerFactory.getLogger(PrintsEditor.class).warn("cwresources is null, as of today this may work, but you should not do that!");
        } else {
            ctx.put(resources);
        }

        PrintCollection model = ctx.create(PrintCollection.class);
        return new PrintsEditor(ctx, model);
    }

    public static PrintsEditor createNew(CWResources resources, List<Id> ids, String articleId, PrintAspectRatio printAspectRatio) {
        PrintsEditor editor = createNew(resources);
        // Article and ratio are stored as defaults in lastUsedSettings before the prints are
        // added. Each print is added with quantity 1.
        editor.getModel().lastUsedSettings().get().defaultArticleId().set(articleId);
        editor.getModel().lastUsedSettings().get().defaultAspectRatio().set(printAspectRatio);
        editor.addPrints(ids, articleId, printAspectRatio);
        return editor;
    }

    public static Result<PrintsEditor, DSErr> load(CWResources resources, DataSourceTransaction dst) {
        PrintsEditor editor = createNew(resources);
        // Reads prints.json as UTF-8 and parses it only on success, so a read error is returned
        // unchanged through castErr.
        Result<JSONObject, DSErr> res = DS.readUTF8(dst, PROJECT_NAME).ifOk(str -> Result.ok(new JSONObject(str)));
        if (res.isOk()) {
            // JSON fills the empty model created above. Ids are rescanned afterwards so new prints
            // get ids above every loaded one.
            Json.getInstance().fromJson(res.get(), (PropertiesAccessor) editor.getModel());
            editor.resetIdGen();
            return Result.ok(editor);
        }

        return Result.castErr(res);
    }

    public Result<None, DSErr> save(DataSourceTransaction dst) {
        return save(model, dst);
    }

    public static Result<None, DSErr> save(PrintCollection pc, DataSourceTransaction dst) {
        // Static so a collection can be written without an editor, to the same prints.json path
        // that load reads.
        return Json.getInstance().write(dst, PROJECT_NAME, pc);
    }


    public PrintCollection getModel() {
        return model;
    }

    public Print addPrint(Id resource, String articleId, int quantity, PrintAspectRatio aspectRatio) {
        // Creation, field setup and adding to the collection all happen inside one execute call on
        // the context.
        return context.execute(() -> {
            Print p = context.create(Print.class);
            p.id().set(idGen.incrementAndGet());
            p.resource().set(resource);
            p.quantity().set(quantity);
            p.articleId().set(articleId);
            p.aspectRatio().set(aspectRatio);
            model.prints().add(p);

            return p;
        });
    }

    public Print duplicate(Print p) {
        // Passing size - 1 inserts the copy before the current last print. With three prints the
        // copy lands at index 2 and the former last print moves to index 3.
        return duplicateToPosition(p, model.prints().size() - 1);
    }

    public Print duplicateToPosition(Print origin, int position) {
        return context.execute(() -> {
            Print p = context.create(Print.class);
            // The copy gets a new id from idGen rather than origin's id.
            p.id().set(idGen.incrementAndGet());
            p.resource().set(origin.resource().get());
            p.quantity().set(origin.quantity().get());
            p.articleId().set(origin.articleId().get());
            p.matrix().set(origin.matrix().get());
            p.orientation().set(origin.orientation().get());
            p.aspectRatio().set(origin.aspectRatio().get());

            // Positions at or past the current size append at the end, e.g. position 10 with 4
            // prints appends as the fifth. Smaller positions insert into the underlying list and
            // shift later prints back.
            if (position < model.prints().size()) {
                model.prints().get().add(position, p);
            } else {
                model.prints().add(p);
            }

            return p;
        });
    }

    public Print addPrintToPosition(Id resource, String articleId, int quantity, PrintAspectRatio aspectRatio, int position) {
        return context.execute(() -> {
            Print p = context.create(Print.class);
            p.id().set(idGen.incrementAndGet());
            p.resource().set(resource);
            p.quantity().set(quantity);
            p.articleId().set(articleId);
            p.aspectRatio().set(aspectRatio);

            // Same placement rule as duplicateToPosition. Matrix and orientation are not set here.
            if (position < model.prints().size()) {
                model.prints().get().add(position, p);
            } else {
                model.prints().add(p);
            }

            return p;
        });
    }

    public List<Print> addPrints(List<Id> resources, String articleId, PrintAspectRatio aspectRatio) {
        return context.execute(() -> {
            List<Print> addedPrints = new ArrayList<>();
            // The nested addPrint calls run inside this outer execute. The prints keep the order
            // of resources and each gets quantity 1.
            for (Id resource : resources) {
                addedPrints.add(addPrint(resource, articleId, 1, aspectRatio));
            }
            return addedPrints;
        });
    }

    /**
     * Removes a print from the collection
     *
     * @return the removed print or null if not found
     */
    @Nullable
    public Print removePrint(long id) {
        return context.execute(() -> {
            // id is boxed to Long for equals. The loop returns or breaks right after remove, so
            // iteration does not continue over the changed list.
            for (Print p : model.prints()) {
                if (p.id().get().equals(id)) {
                    if (model.prints().remove(p)) {
                        return p;
                    }
                    break;
                }
            }
            return null;
        });
    }

    /**
     * Remove all prints based on the given resource.
     * The removed prints are returned.
     */
    public List<Print> removePrints(Id resource) {
        return context.execute(() -> {
            List<Print> removedPrints = new ArrayList<>();
            for (Print p : model.prints()) {
                // Matches by resource equality. A print whose remove call returns false is left
                // out of the result.
                if (p.resource().get().equals(resource)) {
                    boolean removed = model.prints().remove(p);
                    if (removed) {
                        removedPrints.add(p);
                    }
                }
            }


            return removedPrints;
        });
    }


    /**
     * Remove all prints based on the given resource and article.
     * The removed prints are returned.
     */
    public List<Print> removePrints(Id resource, String articleId) {
        return context.execute(() -> {
            List<Print> removedPrints = new ArrayList<>();
            for (Print p : model.prints()) {
                // Both resource and article id must match, so prints of the same resource with
                // another article stay.
                if (p.resource().get().equals(resource) && p.articleId().get().equals(articleId)) {
                    boolean removed = model.prints().remove(p);
                    if (removed) {
                        removedPrints.add(p);
                    }

                }
            }
            return removedPrints;
        });
    }


    /**
     * Returns all file/resource references of all prints as a sorted set
     */
    public Set<Id> getResources() {
        return context.execute(() -> {
            // A TreeSet orders by Id's natural order and drops duplicates, so a resource used by
            // several prints appears once.
            Set<Id> res = new TreeSet<>();
            for (Print p : model.prints()) {
                res.add(p.resource().get());
            }

            return res;
        });
    }

    /**
     * Replaces all references to oldResource with newResource, resetting the
     * associated crop matrices. The modified prints are returned.
     */
    public List<Print> replaceResource(Id oldResource, Id newResource) {
        return context.execute(() -> {
            List<Print> modified = new ArrayList<>();


            for (Print p : model.prints()) {
                if (p.resource().get().equals(oldResource)) {
                    // Each matching print is changed in its own nested execute. Clearing the
                    // matrix drops the crop that was set for the old resource.
                    modified.add(context.execute(() -> {
                        p.resource().set(newResource);
                        p.matrix().set(null);
                        return p;
                    }));
                }
            }

            return modified;
        });
    }

    /**
     * Groups the prints by their resource id.
     */
    public Map<Id, List<Print>> groupById() {
        return context.execute(() -> {
            // Keys sort by Id's natural order, and within each group the prints keep collection
            // order.
            Map<Id, List<Print>> map = new TreeMap<>();

            for (Print p : model.prints()) {
                List<Print> ps = map.get(p.resource().get());
                if (ps == null) {
                    ps = new ArrayList<>();
                    map.put(p.resource().get(), ps);
                }
                ps.add(p);
            }

            return map;
        });
    }


    /**
     * Groups the prints by their article id.
     */
    public Map<String, List<Print>> groupByArticleId() {
        return context.execute(() -> {
            // Keys sort in String order, e.g. article "10" comes before "9", and each group keeps
            // collection order.
            Map<String, List<Print>> map = new TreeMap<>();

            for (Print p : model.prints()) {
                List<Print> ps = map.get(p.articleId().get());
                if (ps == null) {
                    ps = new ArrayList<>();
                    map.put(p.articleId().get(), ps);
                }
                ps.add(p);
            }

            return map;
        });
    }


}
