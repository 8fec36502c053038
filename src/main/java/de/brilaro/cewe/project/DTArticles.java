/*
 * Carries an immutable article collection, CWArticles, through the ImmutableDataTransfer base.
 * CWArticles holds id/count pairs (CWArticle). Some factories keep the entries as given, and
 * others merge duplicate ids by summing their counts. write stores the collection under a key the
 * caller chooses, as an object whose "list" array holds one id/count object per article, and read
 * parses that same shape back.
 */
package de.brilaro.cewe.project;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.Optional;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

public final class DTArticles extends ImmutableDataTransfer<DTArticles.CWArticles> {

    public DTArticles(final CWArticles value) {
        super(value);
    }

    @Override
    public DTArticles setValue(CWArticles newValue) {
        return null;
    }

    public static final class CWArticles {
        private List<CWArticle> mArticles;

        public static CWArticles empty() {
            return new CWArticles(new ArrayList<CWArticle>(0));
        }

        /**
         * Each id starts with a count of 1 and merge then collapses repeats, so create("a", "b",
         * "a") yields a with count 2 and b with count 1.
         */
        public static CWArticles create(final String... ids) {
            ArrayList<CWArticle> articles = new ArrayList<>();

            for (final String id : ids) {
                articles.add(new CWArticle(id, 1));
            }

            return merge(articles);

        }


        /**
         * Unlike the id variant, this does not merge, so two entries with the same id stay
         * separate.
         */
        public static CWArticles create(final CWArticle... articlesArgs) {
            ArrayList<CWArticle> articles = new ArrayList<>();

            for (final CWArticle article : articlesArgs) {
                articles.add(article);
            }

            return new CWArticles(articles);
        }

        /**
         * Sums the counts per id in a HashMap, so the result has one entry per distinct id and
         * follows the map's iteration order, not the input order. For example, (x,2),(y,1),(x,3)
         * gives x=5 and y=1. An empty input gives an empty collection.
         */
        public static CWArticles merge(final List<CWArticle> articles) {

            final Map<String, Integer> mergedArticles = new HashMap<>();

            for (final CWArticle article : articles) {
                if (mergedArticles.containsKey(article.getId())) {
                    int count = article.getCount() + mergedArticles.get(article.getId());
                    mergedArticles.put(article.getId(), count);
                } else {
                    mergedArticles.put(article.getId(), article.getCount());
                }
            }

            final ArrayList<CWArticle> merged = new ArrayList<>(mergedArticles.size());
            for (final Map.Entry<String, Integer> entry : mergedArticles.entrySet()) {
                merged.add(new CWArticle(entry.getKey(), entry.getValue()));
            }

            return new CWArticles(merged);
        }

        CWArticles(final List<CWArticle> articles) {
            mArticles = articles;
        }

        /**
         * Returns the stored list itself: a modifiable ArrayList when the collection came from the
         * factories, an unmodifiable list when it came from read.
         */
        public List<CWArticle> getArticles() {
            return mArticles;
        }

        /**
         * A missing key yields none. Otherwise each element of the nested "list" array becomes one
         * CWArticle, in array order and without merging.
         */
        public static Optional<CWArticles> read(final String cwArticlesName, final JSONObject jsonParent) {

            final JSONObject project = jsonParent.optJSONObject(cwArticlesName);

            if (project == null) {
                return Optional.none();
            }

            final JSONArray articlesList = project.getJSONArray("list");

            final List<CWArticle> results = new ArrayList<>(articlesList.length());

            for (int i = 0; i < articlesList.length(); ++i) {
                final JSONObject job = articlesList.getJSONObject(i);

                results.add(CWArticle.read(job));
            }

            return Optional.some(new CWArticles(Collections.unmodifiableList(results)));
        }


        /**
         * Builds {cwArticlesName: {"list": [{"count": n, "id": s}, ...]}} in list order, which is
         * the shape read expects.
         */
        public void write(final String cwArticlesName, final JSONObject jsonParent) {
            final JSONArray arrayProjects = new JSONArray();

            for (final CWArticle project : mArticles) {
                final JSONObject entry = new JSONObject();
                project.write(entry);

                arrayProjects.put(entry);
            }

            final JSONObject main = new JSONObject();
            main.put("list", arrayProjects);

            jsonParent.put(cwArticlesName, main);
        }
    }


    public static final class CWArticle {

        private final String mId;
        private final int mCount;

        public CWArticle(final String id, final int count) {
            mCount = count;
            mId = id;
        }

        public int getCount() {
            return mCount;
        }

        public String getId() {
            return mId;
        }

        /**
         * Reads the "id" and "count" keys that write stores.
         */
        static CWArticle read(final JSONObject obj) {

            return new CWArticle(obj.getString("id"), obj.getInt("count"));

        }

        void write(final JSONObject obj) {
            obj.put("count", mCount);
            obj.put("id", mId);
        }
    }

}
