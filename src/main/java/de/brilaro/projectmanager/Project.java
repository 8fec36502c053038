/*
 * Holds a project's id, its main data source and a temporary data source, and runs
 * ProjectProcessors inside transactions on the main source. run labels each transaction with the
 * processor's class name. When asked, it also adds a tag that holds a JSON description of the
 * processor. A processor that does not implement ThreadSafe runs while holding its own monitor, so
 * one instance never runs in two transactions at once. getRevision reads the current commit id
 * through the same transaction mechanism.
 */
package de.brilaro.projectmanager;

import de.brilaro.core.json.JSONObject;

import java.util.UUID;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Lang;
import std.Result;
import std.ThreadSafe;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.ds.DSTransactionCreateTag;
import std.datasource.abstractions.ds.DSTransactionReverseCommit;
import std.datasource.abstractions.ds.DSTransactionUpdateMessage;

/**
 * Represents a specific project, which can be transactionally used.
 */
@SuppressWarnings("ALL")
public final class Project implements Destroyable {
    private final String mId;
    private final DataSource mProject;
    private final DataSource mTmp;

    private Project(String id, DataSource project, DataSource tmp) {
        mId = id;
        mProject = project;
        mTmp = tmp;
    }

    public static Project create(String id, DataSource project, DataSource tmp) {
        return new Project(id, project, tmp);
    }

    /**
     * Returns a revision identifier of the current state. If there is no state or an IO failure, the revision is
     * defined to be the empty string. This func never throws.
     */
    public String getRevision() {
        // The transaction is opened only to reach the reverse-commit abstraction. Any error on the
        // way is logged and turned into the empty string.
        return mProject.execute(DataSource.IsolationLevel.Best, tx -> {
            return tx.getAbstraction(DSTransactionReverseCommit.class)
                    .ifOk(el -> el.getCurrent());
        })
                .match(el -> el.getId(),
                        err -> {
                            LoggerFactory.getLogger(getClass()).warn("failed to get snapshot: {}", err);
                            return "";
                        });
    }

    public String getId() {
        return mId;
    }

    public DataSource getData() {
        return mProject;
    }

    public DataSource getTmp() {
        return mTmp;
    }

    /**
     * Executes the projectProcessor within a R/W transaction immediately.
     *
     * @param createTags if this action is considered to be interesting
     */
    public <T> Result<T, DSErr> run(ProjectProcessor<T> projectProcessor, boolean createTags) {
        return getData().execute(DataSource.IsolationLevel.Best, tx -> {
            // The Result of setting the message is ignored, so a failure here does not stop the
            // processor from running.
            tx.getAbstraction(DSTransactionUpdateMessage.class).ifOk(el -> el.setMessage(projectProcessor.getClass().getName()));
            if (createTags) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", projectProcessor.getClass().getName());
                jsonObject.put("time", System.currentTimeMillis());
                jsonObject.put("desc", projectProcessor.describe());
                // A random UUID names the tag, so each tagged run gets its own tag. Its value is
                // the JSON text holding the class name, the time in milliseconds and the
                // processor's description.
                tx.getAbstraction(DSTransactionCreateTag.class).ifOk(el -> el.setTag(UUID.randomUUID().toString(), jsonObject.toString()));
            }
            if (projectProcessor instanceof ThreadSafe) {
                return projectProcessor.apply(tx);
            } else {
                // Locking the processor instance makes concurrent runs of that one instance wait
                // for each other, while different instances can still run in parallel.
                synchronized (projectProcessor) {
                    return projectProcessor.apply(tx);
                }
            }
        });
    }

    public <T> Result<T, DSErr> run(ProjectProcessor<T> projectProcessor) {
        return run(projectProcessor, false);
    }

    /**
     * Destroys both the project and temporary data sources; destroyInternal does the same for
     * callers inside the package.
     */
    @Override
    public void destroy() {
        Lang.destroy(mProject);
        Lang.destroy(mTmp);
    }

    void destroyInternal() {
        Lang.destroy(mProject);
        Lang.destroy(mTmp);
    }
}
