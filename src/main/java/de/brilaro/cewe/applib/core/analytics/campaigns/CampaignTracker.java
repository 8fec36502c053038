/*
 * Holds at most one active campaign, restoring its id and saved state from two files in the app's
 * files directory at construction and writing them back as checkpoints pass. Each checkpoint
 * method, under the instance lock, only queues a job on a shared ForkedExecutorService and
 * returns. The job rereads mActiveCampaign, calls the campaign's own checkpoint and, on true,
 * sends an analytics event, persists and queues a finish check. The finish check drops the
 * campaign and deletes both files once campaignFinished is true. Campaigns are resolved by id
 * through CampaignProvider, so providers must be registered before construction or startCampaign.
 */
package de.brilaro.cewe.applib.core.analytics.campaigns;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

public class CampaignTracker implements CampaignCheckpoints {

    /**
     * Name of the file under getFilesDir() holding the active campaign's id; restoreCampaign reads
     * it first and stops if it is absent.
     */
    private static final String ACTIVE_CAMPAIGN_ID = "ACTIVE_CAMPAIGN_ID";
    /**
     * Name of the file holding the string from Campaign.persist(); it is deleted when persist()
     * returns null, so a later restore receives null.
     */
    private static final String ACTIVE_CAMPAIGN_STATE = "ACTIVE_CAMPAIGN_STATE";
    /**
     * Static, so one executor is created lazily by forkIgnoreInterrupt and shared by every
     * CampaignTracker instance.
     */
    private static ForkedExecutorService fe;
    /**
     * Used only as the lock for the three user property fields; startCampaign also holds it while
     * replacing the campaign.
     */
    private Object mUserProperties;
    private String mUserProperty_Keyaccount, mUserProperty_CREF, mUserProperty_Country;
    @Nonnull
    private Context mContext;
    /**
     * Null when nothing was restored or loaded, when the provider chain knew no campaign for the
     * id, or after the finish check cleared it; queued jobs reread it when they run.
     */
    @Nullable
    private Campaign mActiveCampaign;
    private CampaignProvider mCampaignProvider;

    public CampaignTracker(@Nonnull final Context context) {
        mUserProperties = new Object();
        // Only the application context is kept; it supplies file paths, provider lookup and
        // analytics in jobs that run after this call.
        mContext = context.getApplicationContext();
        // Runs on the constructing thread, so CampaignProvider must already hold its providers;
        // otherwise the stored id cannot be resolved and mActiveCampaign stays null.
        restoreCampaign();
    }

    /**
     * Sets the Keyaccount User Property.
     * This property will only be used in AnalyticsEvents if
     * CampaignTracker#hasActiveCampaign is true
     *
     * @param ka the Keyaccount
     */
    public void setUserProperty_Keyaccount(final String ka) {
        // Each setter locks mUserProperties so it does not interleave with the campaign swap in
        // startCampaign.
        synchronized (mUserProperties) {
            mUserProperty_Keyaccount = ka;
        }

    }

    /**
     * Sets the CREF User Property.
     * This property will only be used in AnalyticsEvents if
     * CampaignTracker#hasActiveCampaign is true
     *
     * @param cref  the CREF code
     *
     */
    public void setUserProperty_CREF(final String cref) {
        synchronized (mUserProperties) {
            mUserProperty_CREF = cref;
        }
    }

    /**
     * Sets the Country User Property.
     * This property will only be used in AnalyticsEvents if
     * CampaignTracker#hasActiveCampaign is true
     *
     * @param country the Country
     *
     */
    public void setUserProperty_Country(final String country) {
        synchronized (mUserProperties) {
            mUserProperty_Country = country;
        }
    }

    @Nullable
    private String fromFile(@Nonnull final String key) {
        // The key is used directly as the file name in the app's private files directory.
        File file = new File(mContext.getFilesDir(), key);
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line terminators, so a multi-line value comes back joined: a
                // stored "a\nb" is returned as "ab".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                return sb.toString();
            } catch (IOException e) {
                // After an I/O error the method logs and falls through to return null, which
                // restoreCampaign treats like a missing file.
                LoggerFactory.getLogger(getClass()).error("Error writing file", e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        LoggerFactory.getLogger(getClass()).error("Error writing file", e);
                    }
                }
            }
        }
        return null;
    }

    private void toFile(@Nonnull final String key, @Nullable final String value) {
        File file = new File(mContext.getFilesDir(), key);
        FileWriter fw = null;
        try {
            // A null value deletes the file instead of writing; persistCampaign uses this to clear
            // state, and the delete result is ignored.
            if (value == null) {
                file.delete();
            } else {
                // Append is false, so the file is truncated and replaced with the whole value on
                // every write.
                fw = new FileWriter(file, false);
                fw.write(value);
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).error("Error writing file", e);
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).error("Error writing file", e);
                }
            }
        }
    }

    /**
     * Restores a campaign on startup
     */
    private void restoreCampaign() {
        String campaignId = fromFile(ACTIVE_CAMPAIGN_ID);
        if (campaignId == null) {
            LoggerFactory.getLogger(CampaignTracker.class).info("Unable to restore a campaign.");
            return;
        }
        // If no provider knows the stored id, mActiveCampaign becomes null and the state read next
        // is not applied.
        loadCampaign(campaignId);
        String state = fromFile(ACTIVE_CAMPAIGN_STATE);
        if (mActiveCampaign != null) {
            // state is null when the state file is missing or unreadable; the Campaign contract
            // accepts null here.
            mActiveCampaign.restore(state);
        }
    }

    private void persistCampaign() {
        if (mActiveCampaign != null) {
            // The id is written before the state, and each write handles its own errors, so a
            // failure in one still attempts the other.
            toFile(ACTIVE_CAMPAIGN_ID, mActiveCampaign.campaignId());
            toFile(ACTIVE_CAMPAIGN_STATE, mActiveCampaign.persist());
        } else {
            toFile(ACTIVE_CAMPAIGN_ID, null);
            toFile(ACTIVE_CAMPAIGN_STATE, null);
        }
    }

    private void loadCampaign(@Nonnull final String campaignId) {
        // Overwrites the active campaign with whatever the provider chain returns, including null
        // for an unknown id.
        mActiveCampaign = CampaignProvider.getInstance().getCampaign(campaignId, mContext);
    }

    /**
     * A wrapper to perform Rwork Forks without losing asynchrony.
     *
     * It automatically and silently swallows InterruptedException and preserves the interrupt flag.
     * This way, we don't need to pollute each and every code with that.
     *
     * @param job the job to run on the campaign tracker executor
     */
    private static void forkIgnoreInterrupt(@NotNull final Forked.Job job) {
        // Created on first use, with a thread group named for the tracker.
        if (fe == null) {
            fe = new ForkedExecutorService(1, new ThreadGroup("campaign tracker"));
        }
        // An InterruptedException from the job restores the thread's interrupt flag instead of
        // propagating; other exceptions are not caught here.
        fe.execute(() -> {
            try {
                job.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            };
        });
    }

    /**
     * Restarts the campaign
     *
     * @param campaignId the id of the campaign to start
     */
    public synchronized void startCampaign(@Nonnull final String campaignId) {
        // The analytics job reads the three properties when it runs, not now, so a setter called
        // between this call and the job changes the values reported.
        synchronized (mUserProperties) {
            // Clearing and persisting first deletes both files, so if the new id is unknown
            // nothing is restored on the next start.
            mActiveCampaign = null;
            persistCampaign();

            // The new campaign is held only in memory here; its files are written when a later
            // checkpoint job calls persistCampaign.
            loadCampaign(campaignId);

            if (mActiveCampaign != null) {
                forkIgnoreInterrupt(() -> {
                    // The field is reread inside the job, so if a later start or finish changed
                    // it, the event names the current campaign or is skipped when null.
                    Campaign campaign = mActiveCampaign;
                    if (campaign != null) {
                        AbsApplicationCewe.getAnalytics(mContext).eventCampaignStarted(campaign.campaignId(), mUserProperty_Keyaccount, mUserProperty_Country, mUserProperty_CREF);
                    }
                });
            }
        }
    }

    /**
     * @return true if a campaign is available
     */
    public boolean hasActiveCampaign() {
        // A finished campaign still held in the field counts as inactive, e.g. in the gap before
        // its queued finish check clears it.
        return !(mActiveCampaign == null || mActiveCampaign.campaignFinished());
    }

    @Override
    public synchronized boolean welcome() {
        // The outer null check only avoids queuing; the job checks again because the field can be
        // cleared before it runs, and the method returns false without waiting.
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                Campaign campaign = mActiveCampaign;
                if (campaign == null) {
                    return;
                }
                boolean performed = campaign.welcome();
                if (performed) {
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignWelcome();
                    // welcome calls no persistCampaign of its own, so its effect reaches the files
                    // only through the finish check.
                    checkCampaignFinished();
                }
            });
        }

        return false;
    }

    /**
     * Queued as its own job after the step's job; when the campaign reports finished it sends the
     * finished event, drops the campaign and deletes both files via persistCampaign.
     */
    private void checkCampaignFinished() {
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                Campaign campaign = mActiveCampaign;
                if (campaign == null) {
                    return;
                }
                boolean finished = campaign.campaignFinished();
                if (finished) {
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignFinished();
                    mActiveCampaign = null;
                    persistCampaign();
                }
            });
        }
    }

    @Override
    public synchronized boolean showProducts(@Nonnull final PageType pageType) {
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                Campaign campaign = mActiveCampaign;
                if (campaign == null) {
                    return;
                }
                boolean performed = campaign.showProducts(pageType);
                if (performed) {
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignShowProduct();
                    // Persisting before the finish check lets an unfinished campaign resume from
                    // this step after a restart; if it has finished, the later job deletes the
                    // files.
                    persistCampaign();
                    checkCampaignFinished();
                }
            });
        }
        return false;
    }

    @Override
    public synchronized boolean openEditor(@Nonnull final List<ArticleCategory> items) {
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                Campaign campaign = mActiveCampaign;
                if (campaign == null) {
                    return;
                }
                boolean performed = campaign.openEditor(items);
                if (performed) {
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignEditor();
                    persistCampaign();
                    checkCampaignFinished();
                }
            });
        }
        return false;
    }

    @Override
    public synchronized boolean intoCart(@Nonnull final List<ArticleCategory> items) {
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                Campaign campaign = mActiveCampaign;
                if (campaign == null) {
                    return;
                }
                boolean performed = campaign.intoCart(items);
                if (performed) {
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignIntoCart();
                    persistCampaign();
                    checkCampaignFinished();
                }
            });
        }
        return false;
    }

    @Override
    public synchronized boolean login(final boolean isRegistered) {
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                Campaign campaign = mActiveCampaign;
                if (campaign == null) {
                    return;
                }
                // The same flag goes to the campaign's login step and to the login analytics
                // event.
                boolean performed = campaign.login(isRegistered);
                if (performed) {
                    persistCampaign();
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignLogin(isRegistered);
                    checkCampaignFinished();
                }
            });
        }
        return false;
    }

    @Override
    public synchronized boolean orderprocess_begin(@Nonnull List<ArticleCategory> items) {
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                Campaign campaign = mActiveCampaign;
                if (campaign == null) {
                    return;
                }
                boolean performed = campaign.orderprocess_begin(items);
                if (performed) {
                    persistCampaign();
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignOrderBegin();
                    checkCampaignFinished();
                }
            });
        }
        return false;
    }

    @Override
    public synchronized boolean orderprocess_done(@Nonnull List<ArticleCategory> items) {
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                Campaign campaign = mActiveCampaign;
                if (campaign == null) {
                    return;
                }
                boolean performed = campaign.orderprocess_done(items);
                if (performed) {
                    persistCampaign();
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignOrderDone();
                    checkCampaignFinished();
                }
            });
        }
        return false;
    }

    @Override
    public synchronized boolean completed(@Nonnull final XTCIFulfillmentProcessor.PurchaseResult payPalResultData) {
        // Lets the executor job record whether the campaign performed the completed step.
        final AtomicBoolean success = new AtomicBoolean();

        forkIgnoreInterrupt(() -> {
            // The order-success event is sent on every completed call, with or without an active
            // campaign; only the campaign step depends on mActiveCampaign.
            AbsApplicationCewe.getAnalytics(mContext).eventXTCIOrderSuccess(payPalResultData);

            Campaign activeCampaign = mActiveCampaign;
            if (activeCampaign != null) {
                boolean performed = activeCampaign.completed(payPalResultData);
                if (performed) {
                    success.set(true);
                    persistCampaign();
                    checkCampaignFinished();
                }
            }
        });

        return success.get();
    }


}
