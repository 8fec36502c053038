/*
 * Manages relational tables stored in a UnionStage tree. Each table has a top-level directory
 * named after it for its data, and a schema blob at .schema/<table>/info.bin. The schema's
 * "engine" value picks a RelationalEngine class from a static registry. That class is instantiated
 * reflectively, opened with a MyTxContext giving it its paths and the stage, and cached by table
 * name. Queries run through select().from(table), which resolves the engine and lets it build the
 * statement; updates are routed to the engine's update. Locks are taken in the order unionStage,
 * then tables.
 */
package com.brilaro.wiz.relational;

import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Name;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.pack.UnionStage;
import com.brilaro.wiz.relational.magedb.MageDB;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.tree.MergeTree;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.Procedure;

public class WizDBTransaction {
    /**
     * Present in a schema only while createTable opens the engine, so SchemaInfo.isCreating lets
     * an engine tell a fresh table from a reopened one.
     */
    static final String CREATING = "creating";
    private static final String ENGINE = "engine";
    private static final String NAME = "name";
    private static final Name SCHEMA_NAME = Name.create(".schema");
    private static final Name SCHEMA_INFO = Name.create("info.bin");

    /**
     * Maps the schema's "engine" value to the class that initEngine instantiates.
     */
    private static final Map<String, Class<? extends RelationalEngine>> ENGINES = new HashMap<>();
    static {
        ENGINES.put("magedb", MageDB.class);
    }
    private final UnionStage unionStage;
    /**
     * Opened engines and their contexts, keyed by table name. Access is guarded by synchronizing
     * on this map.
     */
    private final Map<String, MyTxContext> tables;

    private WizDBTransaction(UnionStage unionStage) throws IOException {
        this.unionStage = unionStage;
        this.tables = new HashMap<>();
    }

    public static WizDBTransaction create(UnionStage unionStage) throws IOException {
        return new WizDBTransaction(unionStage);
    }

    /**
     * Starts from the commit the named head points to, or from no base commit when that head does
     * not exist.
     */
    public static WizDBTransaction create(Stage stage, String head) throws IOException {
        Head headObj = stage.getRepository().getHead(head);
        NodeCommit.Commit base = null;
        if(headObj != null){
            base = stage.getRepository().getReader().getCommit(headObj.getCommit());
        }
        UnionStage unionStage = new UnionStage(stage, base, NodeCommit.TreeKind.RELATIONAL);
        return new WizDBTransaction(unionStage);
    }



    /**
     * Every top-level child of the current tree except the .schema directory counts as a table.
     */
    public List<String> getTables() throws IOException {
        synchronized (unionStage) {
            List<String> tables = new ArrayList<>();
            for (MergeTree.TreeNode node : unionStage.getCurrentTree().getRoot().getChildren()) {
                if (SCHEMA_NAME.toString().equals(node.getName().toString())) {
                    continue;
                }
                tables.add(node.getName().toString());
            }

            return tables;
        }
    }

    public boolean tableExists(String tableName)throws IOException{
        return getTables().contains(tableName);
    }

    /**
     * Deletes only the data directory. The .schema entry stays, and getEngine then returns null
     * because the data child is missing. Any cached engine is closed and evicted.
     */
    public void dropTable(String tableName) throws IOException {
        synchronized (unionStage) {
            MergeTree.TreeNode node = unionStage.getCurrentTree().getRoot().getChild(Name.create(tableName));
            if (node != null) {
                unionStage.delete(NamePath.wrap(Name.create(tableName)));
            }

            //close and remove table from cache
            synchronized (tables) {
                MyTxContext txContext = tables.remove(tableName);
                if (txContext != null) {
                    txContext.getEngine().onClose(this);
                }
            }
        }
    }

    /**
     * Reverse lookup in ENGINES. A class that is not registered raises Panic.
     */
    private String getEngineName(Class<? extends RelationalEngine> clazz) throws IOException {
        for (Map.Entry<String, Class<? extends RelationalEngine>> e : ENGINES.entrySet()) {
            if (e.getValue() == clazz) {
                return e.getKey();
            }
        }

        throw new Panic();
    }


    /**
     * Creates a new table, which essentially removes an old one. Like a drop table + create table statement.
     * @param tableName the name of the table
     * @param jsobject the schema definition, a JSON object with an "engine" entry
     * @throws IOException
     */
    public void createTable(String tableName, String jsobject) throws IOException {
        if (tableName == null || tableName.isEmpty() || jsobject == null || jsobject.isEmpty()) {
            throw new IllegalArgumentException();
        }

        // Same lock order as dropTable, which re-enters both monitors reentrantly when called
        // below.
        synchronized (unionStage) {
        synchronized (tables) {
            if(tables.containsKey(tableName)) {
                LoggerFactory.getLogger(getClass()).warn("createTable drops the existing table '{}' - you are implicitly losing data", tableName);
            }
            //drop existing table if present
            dropTable(tableName);
            NamePath path = NamePath.wrap(Name.create(tableName));
            // The data directory must exist before the engine is opened on it.
            unionStage.mkDirs(path);

            try {
                SchemaInfo schemaInfo = SchemaInfo.create(jsobject);
                // Only a missing engine value is rejected here. An unregistered name leaves the
                // class null in initEngine, which fails there and is wrapped below.
                if(schemaInfo.get(ENGINE) == null){
                    throw new IOException("engine is undefined");
                }

                // Both puts mark the schema modified, so initEngine already writes it with
                // CREATING set. Removing CREATING and writing again overwrites that blob with the
                // final schema.
                schemaInfo.put(CREATING, "true");
                schemaInfo.put(NAME, tableName);
                initEngine(schemaInfo);
                schemaInfo.remove(CREATING);
                updateSchema(schemaInfo);
            } catch (Exception e) {
                throw new IOException("unable to create table engine " +  jsobject + "@" + tableName, e);
            }
        }
        }
    }

    /**
     * Returns the cached engine or opens it from the stored schema; null means no schema or no
     * table data exists for the name.
     */
    @Nullable
    public RelationalEngine getEngine(String tableName) throws IOException {
        // On a cache miss, a table opens only if both its schema blob and its data directory
        // exist.
        synchronized (tables) {
            MyTxContext txContext = tables.get(tableName);
            if (txContext != null) {
                return txContext.getEngine();
            }else{
                SchemaInfo schemaInfo = getSchemaInfo(tableName);
                if(schemaInfo == null || unionStage.getCurrentTree().getRoot().getChild(Name.create(tableName)) == null){
                    return null;
                }
                return initEngine(schemaInfo);
            }

        }
    }

    /**
     * Instantiates the registered class, opens it with a fresh context, and writes the schema back
     * if the caller or the engine's onOpen changed it. It then caches the engine under the
     * schema's NAME value rather than any name passed by a caller.
     */
    private RelationalEngine initEngine(SchemaInfo schemaInfo ) throws IOException {
        synchronized (tables) {

            String name = schemaInfo.get(ENGINE);
            Class<? extends RelationalEngine> clazz = ENGINES.get(name);
            try {
                RelationalEngine engine = clazz.newInstance();
                MyTxContext txContext = new MyTxContext(engine, schemaInfo);
                engine.onOpen(txContext);
                if(schemaInfo.isModified()){
                    updateSchema(schemaInfo);
                }

                tables.put(schemaInfo.get(NAME), txContext);
                return engine;
            } catch (Exception e) {
                throw new IOException("unable to create table engine " + clazz + "@" + schemaInfo.get(NAME), e);
            }
        }
    }

    private void updateSchema(SchemaInfo schemaInfo) throws IOException {
        // Stores the schema at .schema/<table>/info.bin using SchemaInfo's versioned format.
        unionStage.write(NamePath.wrap(SCHEMA_NAME, Name.create(schemaInfo.get(NAME)), SCHEMA_INFO), param -> {
            DataOutputStream dout = new DataOutputStream(param);
            schemaInfo.write(dout);
            dout.flush();
            return null;
        });
    }

    /**
     * The read result is null when the schema blob does not exist, which makes the table count as
     * unknown.
     */
    @Nullable
    private SchemaInfo getSchemaInfo(String tableName)throws IOException{
        BlobWriter.StreamInfo streamInfo = unionStage.read(NamePath.wrap(SCHEMA_NAME, Name.create(tableName), SCHEMA_INFO),
                in -> SchemaInfo.parse(new DataInputStream(in)));
        if(streamInfo != null){
            return (SchemaInfo)streamInfo.getValue();
        }else{
            return null;
        }
    }

    /**
     * Entry point of the fluent query chain, e.g.
     * select().from("t").where("c").is(5).and("d").isLargerThan(1.0).query(mapper). The engine
     * supplies each stage.
     */
    public interface Select {
        Table from(String table);
    }


    public interface Table {
        Statement all();

        Comparator where(String col);
    }

    public interface Comparator {
        Statement is(String value);

        Statement is(long value);

        Statement isSmallerThan(long value);

        Statement isLargerThan(long value);

        Statement isInRange(long from, long to);

        Statement is(double value);

        Statement isSmallerThan(double value);

        Statement isLargerThan(double value);

        Statement isInRange(double from, double to);
    }


    public interface Statement {
        Comparator and(String col);

        Comparator or(String col);

        Statement union(Statement... tables);

        /**
         * Queries this statement and maps each matching entry with the given mapper.
         */
        <R> List<R> query(Function<R, Entry> mapper) throws IOException;
    }


    /**
     * Folds the rest into the first statement: union(a, b, c) returns a.union(b, c), and union(a)
     * returns a itself. An empty call throws.
     */
    public static Statement union(Statement ... tables){
        if (tables.length < 1){
            throw new RuntimeException("must have at least 1 statement");
        }

        if(tables.length == 1){
            return tables[0];
        }

        Statement[] tmp = new Statement[tables.length-1];
        System.arraycopy(tables, 1, tmp, 0, tmp.length);

        return tables[0].union(tmp);
    }

    /**
     * Deleting by statement is not supported; this always panics.
     */
    public <R> List<R> delete(Statement statement, Function<R, Entry> mapper)throws IOException{
        throw new Panic();
    }

    /**
     * Delegates to the statement, which queries through the engine that built it.
     */
    public <R> List<R> query(Statement statement, Function<R, Entry> mapper)throws IOException{
        return statement.query(mapper);
    }

    public Select select() {
        return new DBSelect(this, unionStage);
    }

    /**
     * Resolves the table's engine on each from call. Because Select.from declares no checked
     * exception, an unknown table or open failure surfaces as Panic.
     */
    static class DBSelect implements Select {
        private final WizDBTransaction db;
        private final UnionStage unionStage;

        DBSelect(WizDBTransaction db, UnionStage unionStage) {
            this.db = db;
            this.unionStage = unionStage;
        }


        @Override
        public Table from(String tableName) {
            try {
                RelationalEngine engine = db.getEngine(tableName);
                if (engine == null) {
                    throw new IOException("table " + tableName + " does not exist");
                }
                return engine.createTableStatement(unionStage);
            } catch (IOException e) {
                throw new Panic(e);
            }
        }


    }

    /**
     * Updates the entry with the given primary key through the engine of the named table,
     * which passes either the existing or a newly created raw entry to the procedure.
     *
     * @param tableName the name of the table
     * @param pkFirstCol the primary key of the entry
     * @param proc receives the entry to update
     */
    public void update(String tableName, String pkFirstCol, Procedure<Entry> proc) throws IOException {
        // Opens the engine on demand, as getEngine does for queries.
        RelationalEngine engine = getEngine(tableName);
        if (engine == null) {
            throw new IOException("table " + tableName + " not found");
        }

        engine.update(pkFirstCol, proc);
    }


    /**
     * The engine's view of its table. The data root is /<table>, and the meta root is
     * .schema/<table>, which also holds info.bin. The stage is shared with the owning transaction.
     */
    private class MyTxContext implements WizDBTxContext {
        private final NamePath pathData;
        private final NamePath pathMeta;
        private final RelationalEngine engine;
        private final SchemaInfo info;

        MyTxContext(RelationalEngine engine, SchemaInfo info) {
            this.engine = engine;
            this.info = info;
            pathData = NamePath.wrap(Name.create(info.get(NAME)));
            pathMeta = NamePath.wrap(SCHEMA_NAME, Name.create(info.get(NAME)));
        }

        @Override
        public SchemaInfo getSchemaInfo() {
            return info;
        }

        @Override
        public WizDBTransaction getTransaction() {
            return WizDBTransaction.this;
        }

        @Override
        public NamePath getDataRoot() {
            return pathData;
        }

        @Override
        public NamePath getMetaRoot() {
            return pathMeta;
        }

        @Override
        public UnionStage getStage() {
            return unionStage;
        }

        public RelationalEngine getEngine() {
            return engine;
        }
    }
}
