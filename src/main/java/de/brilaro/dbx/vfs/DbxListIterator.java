/*
 * Holds a query's results as an in-memory list while keeping the query itself. Iteration is
 * delegated to the list-based base class. On revalidation the query is run again through the
 * parent's DSQuery abstraction, so fresh results replace the old list. toJson and fromJson persist
 * the query together with every listed DTO in order.
 */
package de.brilaro.dbx.vfs;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOFactory;
import std.datasource.DataSource;
import std.datasource.Iterator;
import std.datasource.abstractions.ds.DSIteratorSerializer;
import std.datasource.abstractions.ds.DSQuery;

/**
 * An iterator used by {@link DataSourceDropbox} for {@link DSQuery}.
 * This is an extension of the {@link DSStatic00PublicDeclarations.ListIterator} and just delegates the iteration but stores the query.
 */
class DbxListIterator extends DSStatic00PublicDeclarations.ListIterator<DTO> {
    DataSourceDropbox mSource;
    DSQuery.Query mQuery;

    DbxListIterator(DataSourceDropbox source, DSQuery.Query query, List<DTO> list) {
        super(list);
        mQuery = query;
        mSource = source;
    }


    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {

        // The base class checks run first, and any error they report is returned unchanged.
        Result<Iterator<DTO>, DSErr> super_R = super.revalidate();
        if (super_R.hasErr()) {
            return super_R;
        }

        //re-execute the query
        return mSource.execute(DataSource.IsolationLevel.None, TX -> {

            return TX.getAbstraction(DSQuery.class).ifOk(dsQuery -> {

                // The iterator handed to the callback is returned as it is, becoming the
                // revalidated iterator.
                return dsQuery.withEntries(mQuery, iter -> Result.ok(iter));
            });

        });

    }


    public JSONObject toJson(DSIteratorSerializer.DTOLoopInterceptor interceptor) {
        JSONObject root = new JSONObject();
        root.put("query", mQuery.toJson().get());
        JSONArray array = new JSONArray();
        root.put("entries", array);
        for (DTO dto : mList) {
            JSONObject obj = DTOFactory.getFactory().toJson(dto);
            // The interceptor is optional; it receives each DTO together with its JSON before the
            // object is appended, so it can adjust the output.
            if (interceptor != null) {
                interceptor.onIntercept(dto, obj);
            }
            array.put(obj);
        }

        return root;
    }

    public static DbxListIterator fromJson(DataSourceDropbox source, JSONObject root) {
        DSQuery.Query query = DSQuery.Query.parse(root.getJSONObject("query")).get();
        JSONArray array = root.getJSONArray("entries");
        ArrayList<DTO> dtos = new ArrayList<>(array.length());
        // Entries are rebuilt in array order, so the restored list keeps the order that toJson
        // wrote.
        for (int i = 0; i < array.length(); i++) {
            dtos.add(DTOFactory.getFactory().fromJson(array.getJSONObject(i)));
        }

        return new DbxListIterator(source, query, dtos);
    }
}
