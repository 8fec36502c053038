/*
 * Checks the relational layer over a repository stage. Tables are created from a JSON schema that
 * names the engine and the columns, and rows are written by primary key through update callbacks.
 * select().from(...) builds queries with where, and, or and comparisons. Every test works on an
 * uncommitted stage that is discarded in finally, so nothing reaches a commit.
 */
package com.brilaro.wiz.relational;

import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.pack.Stage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MageDBTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static List<String> keys(WizDBTransaction.Statement statement) throws IOException {
        // Row order from query is not asserted. The keys are sorted as strings, so p1600 comes
        // before p800.
        List<String> res = statement.query(Entry::getPrimaryKey);
        Collections.sort(res);
        return res;
    }

    @Test
    public void tableWithRowsAnswersQueries() throws IOException {
        Wiz wiz = Wiz.createOrOpen(tmp.newFolder());
        Stage stage = wiz.getStages().create();
        try {
            WizDBTransaction db = WizDBTransaction.create(stage, "master");
            db.createTable("people", "{\"engine\":\"magedb\",\"fanout\":1,\"columns\":[\"name\",\"age\"]}");
            assertTrue(db.tableExists("people"));
            String[][] rows = {{"p1", "Ann", "31"}, {"p2", "Bob", "25"}, {"p3", "Cid", "40"}};
            for (String[] row : rows) {
                // Ages are stored as doubles, so the comparisons below pass double bounds.
                db.update("people", row[0], e -> {
                    e.addString("name", row[1]);
                    e.addDouble("age", Double.parseDouble(row[2]));
                });
            }

            WizDBTransaction.Table people = db.select().from("people");
            assertEquals(Arrays.asList("p1", "p2", "p3"), keys(people.all()));
            assertEquals(Collections.singletonList("p2"), keys(people.where("name").is("Bob")));
            // isInRange(30.0, 45.0) matches Ann at 31 and Cid at 40 but not Bob at 25.
            assertEquals(Arrays.asList("p1", "p3"), keys(people.where("age").isInRange(30.0, 45.0)));
            assertEquals(Collections.singletonList("p3"), keys(people.where("age").isLargerThan(35.0)));
            assertEquals(Collections.singletonList("p2"), keys(people.where("age").isSmallerThan(30.0)));
            assertEquals(Collections.singletonList("p2"), keys(people.where("age").is(25.0)));
            // and narrows a where clause: age above 20 holds for all three rows, and name Ann
            // leaves only p1.
            assertEquals(Collections.singletonList("p1"), keys(people.where("age").isLargerThan(20.0).and("name").is("Ann")));
            // or widens it: either name matches, giving p1 and p3.
            assertEquals(Arrays.asList("p1", "p3"), keys(people.where("name").is("Ann").or("name").is("Cid")));
            // query maps each matching entry, here to its name column.
            assertEquals("Cid", people.where("name").is("Cid").query(e -> e.getString("name")).get(0));
        } finally {
            stage.discard();
            wiz.close();
        }
    }

    @Test
    public void longColumnsCompareByValue() throws IOException {
        Wiz wiz = Wiz.createOrOpen(tmp.newFolder());
        Stage stage = wiz.getStages().create();
        try {
            WizDBTransaction db = WizDBTransaction.create(stage, "master");
            db.createTable("photos", "{\"engine\":\"magedb\",\"fanout\":1,\"columns\":[\"iso\"]}");
            long[] isos = {100, 200, 400, 800, 1600};
            for (long iso : isos) {
                // If these values compared as text, 1600 would sort below 500, and
                // isLargerThan(500L) would miss p1600.
                db.update("photos", "p" + iso, e -> e.addLong("iso", iso));
            }
            WizDBTransaction.Table photos = db.select().from("photos");
            assertEquals(Collections.singletonList("p200"), keys(photos.where("iso").is(200L)));
            assertEquals(Collections.singletonList("p100"), keys(photos.where("iso").isSmallerThan(150L)));
            assertEquals(Arrays.asList("p1600", "p800"), keys(photos.where("iso").isLargerThan(500L)));
            // Both ends count: 200 and 800 are in the range, while 100 and 1600 are not.
            assertEquals(Arrays.asList("p200", "p400", "p800"), keys(photos.where("iso").isInRange(200L, 800L)));
        } finally {
            stage.discard();
            wiz.close();
        }
    }

    @Test
    public void aDroppedTableIsGoneAndComesBackEmpty() throws IOException {
        Wiz wiz = Wiz.createOrOpen(tmp.newFolder());
        Stage stage = wiz.getStages().create();
        try {
            WizDBTransaction db = WizDBTransaction.create(stage, "master");
            String schema = "{\"engine\":\"magedb\",\"fanout\":1,\"columns\":[\"name\"]}";
            db.createTable("people", schema);
            db.update("people", "p1", e -> e.addString("name", "Ann"));
            // A table created again with the same schema has none of the old rows, so the drop
            // removed p1 and not just the table name.
            db.dropTable("people");
            assertFalse(db.tableExists("people"));
            db.createTable("people", schema);
            assertEquals(Collections.emptyList(), keys(db.select().from("people").all()));
        } finally {
            stage.discard();
            wiz.close();
        }
    }
}
