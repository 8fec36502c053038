/*
 * Sends the app's usage, order and error events to Adobe Mobile analytics. Each event method turns
 * its enum constant, project or purchase data into an action name plus a small variable map. Every
 * hit then goes through trackAction, which drops it unless a boolean resource enables tracking and
 * the current filter rules accept it. The rules come from a versioned JSON file: FilterRuleFile
 * downloads it, parses it into FilterRules' static array, and only then copies it into the app's
 * files directory, while initRules loads that stored copy. onCreate must run before any event
 * method, since they all use the stored Application; a cache-corruption listener resets Adobe's
 * internal singletons through reflection.
 */
package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;

import de.brilaro.android.core.marketing.CampaignTracker;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.BorderAction;
import de.brilaro.cewe.applib.core.analytics.actions.EditorAction;
import de.brilaro.cewe.applib.core.analytics.actions.EffectAction;
import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.analytics.actions.MiscAction;
import de.brilaro.cewe.applib.core.analytics.actions.MiscellaneousAction;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.analytics.actions.PaintAction;
import de.brilaro.cewe.applib.core.analytics.actions.PhotoSource;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.analytics.actions.PushStateAction;
import de.brilaro.cewe.applib.core.analytics.actions.RetailerAction;
import de.brilaro.cewe.applib.core.analytics.actions.ShoppingCartAction;
import de.brilaro.cewe.applib.core.analytics.actions.StartAction;
import de.brilaro.cewe.applib.core.analytics.actions.StartscreenAction;
import de.brilaro.cewe.applib.core.analytics.actions.StartscreenActionCategory;
import de.brilaro.cewe.applib.core.analytics.actions.StoryboardAction;
import de.brilaro.cewe.applib.core.analytics.actions.UpdateAction;
import de.brilaro.cewe.applib.core.modules.CWCCustomization;
import de.brilaro.cewe.applib.core.modules.ServiceCacheObserver;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.json.JSONTokener;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.HttpResponseStreamConsumer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import std.HashCalculator;
import std.Lang;
import std.None;
import std.Result;
import std.datasource.abstractions.dao.Id;

public class AnalyticsOmniture extends AbsAnalyticsCewe {
    /**
     * Computed once, when the class loads, from the build type string; onCreate passes it to
     * Config.setDebugLogging.
     */
    private static final boolean DEBUG = AppLibSpecificsFactory.getAppSpecifics().getBuildType().equals("DEBUG");
    /**
     * Assigned only in onCreate. Every event method dereferences it, so an event that arrives
     * before onCreate throws a NullPointerException.
     */
    private Application mApp;

    /**
     * Both hold classes loaded by name in the static block, or null when that class is not on the
     * classpath. getGroup tests projects against them with isAssignableFrom.
     */
    static Class sPrintsClass;
    static Class sOMSPrintsClass;

    /**
     * May be null, in which case no cache listener is registered. When present, it is registered
     * in the constructor and unregistered in finalize.
     */
    private ServiceCacheObserver mObserver;

    private ServiceCacheObserver.CacheListener mCacheListener = new ServiceCacheObserver.CacheListener() {
        // resets the database of the cached Adobe singleton and drops it, so it gets recreated
        void killAdobeInstance(String className) {
            // Looks up the private static fields _instance and _instanceMutex on the named class,
            // plus resetDatabase(Exception) declared on AbstractDatabaseBacking. All three are
            // made accessible before use.
            try {
                Class clazz = Class.forName(className);
                Field instanceField = clazz.getDeclaredField("_instance");
                Field mutexField = clazz.getDeclaredField("_instanceMutex");
                Method resetDatabase = Class.forName("com.adobe.mobile.AbstractDatabaseBacking")
                        .getDeclaredMethod("resetDatabase", Exception.class);
                resetDatabase.setAccessible(true);
                mutexField.setAccessible(true);
                instanceField.setAccessible(true);
                // These are static fields, so Field.get ignores its object argument. Holding the
                // mutex object's monitor keeps the read, the reset and the nulling together as one
                // step.
                synchronized (mutexField.get(clazz)) {
                    Object instance = instanceField.get(clazz);
                    if (instance != null) {
                        resetDatabase.invoke(instance, new Exception());
                        instanceField.set(clazz, null);
                        Runtime.getRuntime().gc();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCacheCorrupted(File file) {
            // The timed-action singleton is reset first and the worker second. Each is only
            // touched if its instance currently exists.
            killAdobeInstance("com.adobe.mobile.AnalyticsTrackTimedAction");
            killAdobeInstance("com.adobe.mobile.AnalyticsWorker");
            Runtime.getRuntime().gc();
        }
    };

    static
    {
        // Each lookup is done separately, so a missing prints class does not stop the OMS prints
        // lookup.
        Class printsClass = null;
        Class omsPrintsClass = null;
        try {
            printsClass = Class.forName("de.brilaro.cewe.prints.CWProjectAbstractPrints");
        } catch ( ClassNotFoundException e ) {
            // ignore
        }
        sPrintsClass = printsClass;

        try {
            omsPrintsClass = Class.forName("de.brilaro.cewe.prints.CWProjectOMSPrints");
        } catch ( ClassNotFoundException e ) {
            // ignore
        }
        sOMSPrintsClass = omsPrintsClass;
    }

    /**
     * Registers the shared listener object so that cache corruption reports reach
     * killAdobeInstance.
     */
    public AnalyticsOmniture(ServiceCacheObserver observer) {
        mObserver = observer;
        if (mObserver != null) {
            mObserver.addListener(mCacheListener);
        }
    }

    @Override
    protected void finalize() {
        if (mObserver != null) {
            mObserver.removeListener(mCacheListener);
        }
    }

    @Override
    public void eventNetworkProblem(Throwable exception) {
    }

    @Override
    public void eventActivityResume(Activity activity) {
        // Resume starts and pause stops Adobe lifecycle collection. Each activity's resume and
        // pause need to be forwarded as a pair.
        Config.collectLifecycleData(activity);
    }


    @Override
    public void eventActivityPause(Activity activity) {
        Config.pauseCollectingLifecycleData();
    }


    @Override
    public void reset() {
    }

    @Override
    public void eventCampaign(final String campaign) {
        // A null campaign sends nothing.
        if (campaign == null)
            return;

        // The value is marked as handled before the hit is sent. The campaign string becomes a map
        // key with a null value, sent under eVar38.
        if (!CampaignTracker.isValueHandled(mApp)) {
            CampaignTracker.setValueIsHandeled(mApp);

            Map<String, Object> map = new HashMap<>();
            map.put(campaign, null);
            trackAction(mApp.getBaseContext(), "eVar38", map, false);
        }
    }

    @Override
    public void eventShowError(Serializable data) {
        Map<String, Object> map = new TreeMap<>();
        map.put("show_exception", null);
        trackAction(mApp.getBaseContext(), "eVar45", map, false);
    }

    public int getGroup(CWResources res, CWProject<?> project)
    {
        // A project of the OMS prints type returns 23 only when it is also assignable to the
        // prints class. Any other prints project takes the group of its first article, or of
        // article 9008 when it has no articles.
        if ( sPrintsClass != null && sPrintsClass.isAssignableFrom(project.getClass()) ) {
            if(sOMSPrintsClass != null && sOMSPrintsClass.isAssignableFrom(project.getClass()))
            {
                return 23;
            }
            try {
                if( project.getArticleIds().size()> 0) {
                    return res.getArticleProvider().getArticleById(project.getArticleIds().get(0)).getGroup();
                }
                else {
                    return res.getArticleProvider().getArticleById(9008).getGroup();
                }
            } catch ( EntityNotFoundException e ) {
                e.printStackTrace();
            }
            return -1;
        }
        // For projects that are not prints, an empty article list makes get(0) throw
        // IndexOutOfBoundsException, which is not caught here. A failed article lookup gives -1.
        try {
            return res.getArticleProvider().getArticleById(project.getArticleIds().get(0)).getGroup();
        } catch ( EntityNotFoundException e ) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void eventCreateProject(CWResources resources, CWProject project) {
        int group = getGroup(resources, project);
        // A negative group means the lookup failed, and no hit is sent.
        if ( group >= 0 ) {
            TreeMap<String, Object> map = new TreeMap<>();
            map.put("project", "create." + group);
            trackAction(mApp.getBaseContext(), "usage", map, false);
        }
    }

    @Override
    public void eventOrderProject(CWResources resources, List<CWProject> projectList) {
        // Counts projects per article group. Projects in groups 5, 5 and 7 produce two hits,
        // "order.5.2" and "order.7.1".
        Map<Integer, Integer> groups = new HashMap<>();
        for ( CWProject project : projectList ) {
            int group = getGroup(resources, project);
            if ( group >= 0 ) {
                if ( groups.get(group) == null ) {
                    groups.put(group, 0);
                }
                groups.put(group, groups.get(group) + 1);
            }
        }

        // One usage hit is sent per group. HashMap iteration order is unspecified, so hits for
        // different groups can go out in any order.
        for ( Map.Entry<Integer, Integer> group : groups.entrySet() ) {
            TreeMap<String, Object> map = new TreeMap<>();
            map.put("project", "order." + group.getKey() + "." + group.getValue());
            trackAction(mApp.getBaseContext(), "usage", map, false);
        }

    }

    @Override
    public void eventShoppingCart(ShoppingCartAction action) {
        Map<String, Object> map = new HashMap<>();
        // The lowercased constant name is the action and also forms the variable. A constant
        // ABC_DEF gives action "abc_def" with variable "m.abc_def" set to 1.
        map.put("m." + action.name().toLowerCase(Locale.US), 1);
        trackAction(mApp.getBaseContext(), action.name().toLowerCase(Locale.US), map, false);
    }

    @Override
    public void eventSendError(Serializable data) {
        Map<String, Object> map = new TreeMap<>();
        map.put("send_report", null);
        trackAction(mApp.getBaseContext(), "eVar45", map, false);
    }

    @Override
    public void onCreate(Application app) {
        // Points the Adobe SDK at the application context and turns on its debug logging for DEBUG
        // builds.
        mApp = app;
        Config.setDebugLogging(DEBUG);
        Config.setContext(mApp.getApplicationContext());
    }

    @Override
    public void eventPartnerSelection(int keyAccount, AbsAnalyticsCewe.PartnerSelectionType type) {
        Map<String, Object> map = new HashMap<>();
        map.put("partnerSelectionMethod", type.asEVar());
        // The key account is converted to a String by concatenation with an empty string.
        map.put("keyAccount", "" + keyAccount);
        trackAction(mApp.getBaseContext(), "event6", map, false);
    }

    @Override
    public void eventMiscellaneous(String fromCountryCode, String toCountryCode, MiscellaneousAction action) {
        // Only the two country-proposal actions append country codes. COUNTRY_PROPOSAL_CHANGED
        // from "de" to "at" gives "country_proposal_changed/de-at", and every other action stays
        // as its bare lowercase name.
        String value = action.name().toLowerCase(Locale.US);
        if ( action == MiscellaneousAction.COUNTRY_PROPOSAL_ACCEPTED ) {
            value += "/" + fromCountryCode;
        } else if ( action == MiscellaneousAction.COUNTRY_PROPOSAL_CHANGED ) {
            value += "/" + fromCountryCode + "-" + toCountryCode;
        }
        Map<String, Object> variables = new HashMap<>();
        variables.put("miscellaneous", value);
        trackAction(mApp.getBaseContext(), "eVar64", variables, false);
    }

    @Override
    public void eventDFMSuccess(final int prints) {
        // Sends two hits: event58 carries no variables, and event59 carries the print count under
        // "anzahl".
        trackAction(mApp.getBaseContext(), "event58", null, false);

        Hashtable<String, Object> extra = new Hashtable<>();
        extra.put("anzahl", prints);
        trackAction(mApp.getBaseContext(), "event59", extra, false);
    }

    @Override
    public void eventEditorAction(EditorAction action) {
        Map<String, Object> map = new HashMap<>();
        // replaceFirst turns only the first underscore into a dot, so A_B_C becomes "a.b_c".
        map.put("editor", action.name().toLowerCase(Locale.US).replaceFirst("_", "."));
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    @Override
    public void eventUpdateAction(UpdateAction action) {
        Map<String, Object> map = new HashMap<>();
        map.put("start", action.name().toLowerCase(Locale.US).replaceFirst("_", "."));
        trackAction(mApp.getBaseContext(), "eVar51", map, false);
    }

    @Override
    public void eventEffectAction(EffectAction action) {
        Map<String, Object> map = new HashMap<>();
        map.put("effect", action.name().toLowerCase(Locale.US));
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    @Override
    public void eventEffectBorderAction(BorderAction action) {
        Map<String, Object> map = new HashMap<>();
        // Any constant without a case, other than the three border positions, reports
        // "border.unkown". A null action throws in the switch.
        String aktion = "border.unkown";
        switch (action) {
            case SET_INNER_BORDER:
                aktion = "border.inner";
                break;
            case SET_MIDDLE_BORDER:
                aktion = "border.center";
                break;
            case SET_OUTER_BORDER:
                aktion = "border.outer";
                break;
        }
        map.put("effect", aktion);
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    @Override
    public void eventExternal(ExternalAction action) {
        Map<String, Object> map = new HashMap<>();
        // Every underscore is replaced: with dots for CUSTOMERSERVICE actions
        // (CUSTOMERSERVICE_MAIL gives "customerservice.mail") and with hyphens otherwise (FOO_BAR
        // gives "foo-bar").
        map.put("external", action.name().startsWith("CUSTOMERSERVICE") ? action.name().replace("_", ".").toLowerCase(Locale.US)
                : action.name().replace("_", "-").toLowerCase(Locale.US));
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    @Override
    public void eventMisc(MiscAction action) {
        Map<String, Object> map = new HashMap<>();
        map.put("start", action.name().replace("_", ".").toLowerCase(Locale.US));
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    @Override
    public void eventRetailer(RetailerAction action) {
        Map<String, Object> map = new HashMap<>();
        map.put("retailer", action.name().toLowerCase(Locale.US));
        // This is the only event sent with flush set, so Adobe's queued hits are sent right after
        // it.
        trackAction(mApp.getBaseContext(), "usage", map, true);
    }

    @Override
    public void eventIssue(IssueAction action) {
        Map<String, Object> map = new HashMap<>();
        String issue = action.name().toLowerCase(Locale.US);
        // Only issue names starting with "network" are rewritten. NETWORK_X_5PLUS becomes
        // "network.x.5+", while other issues keep their underscores.
        map.put("issue", issue.startsWith("network") ? issue.replace("_", ".").replace("5plus", "5+") : issue);
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    @Override
    public void eventOrder(OrderAction action) {
        Map<String, Object> map = new HashMap<>();
        // The action forms the variable name, with a null value, under the "checkout" action. A
        // constant A_B gives "order.a.b".
        map.put("order." + action.name().replace("_", ".").toLowerCase(Locale.US), null);
        trackAction(mApp.getBaseContext(), "checkout", map, false);
    }

    @Override
    public void eventPaint(PaintAction action) {
        Map<String, Object> map = new HashMap<>();
        map.put("paint", action.name().toLowerCase(Locale.US));
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    @Override
    public void eventPhotoSource(PhotoSource source) {
        Map<String, Object> map = new HashMap<>();
        map.put("source", source.name().toLowerCase(Locale.US));
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    @Override
    public void eventStartscreen(StartscreenAction action, StartscreenActionCategory cat) {
        Map<String, Object> map = new HashMap<>();
        // With a category the value is "category.action"; with a null category it is just the
        // action name.
        map.put("startscreen", cat != null ? cat.name().toLowerCase(Locale.US) + "." + action.name().toLowerCase(Locale.US) : action.name().toLowerCase(Locale.US));
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    @Override
    public void eventProject(ProjectAction action) {
        Map<String, Object> map = new HashMap<>();
        map.put("project", action.name().toLowerCase(Locale.US));
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    @Override
    public void eventStoryBoard(StoryboardAction action) {
        Map<String, Object> map = new HashMap<>();
        map.put("storyboard", action.name().replace("_", ".").toLowerCase(Locale.US));
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    @Override
    public void eventStartAction(StartAction action) {
        Map<String, Object> map = new HashMap<>();
        map.put("start", action.name().toLowerCase(Locale.US));
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    @Override
    public void eventUsedAssistent(boolean status) {
        Map<String, Object> map = new HashMap<>();
        if (status) {
            map.put("assistant", "yes");
        } else {
            map.put("assistant", "no");
        }
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    @Override
    public void eventAssistentPhotos(int count) {
        Map<String, Object> map = new HashMap<>();
        // The count is stored as an Integer. Filter predicates compare it through toString, so
        // equals(3) matches a count of 3.
        map.put("assistant_photos", count);
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    @Override
    public void eventXTCIOrderSuccess(XTCIFulfillmentProcessor.PurchaseResult result)
    {
        // An empty purchase list sends nothing. The currency is taken from the first purchase
        // only.
        if(result.getPurchases().size() == 0)
            return;

        Map<String, Object> map = new HashMap<>();

        map.put("m.purchase", "1");
        map.put("m.currency", result.getPurchases().get(0).getBillSum().getCurrency().name());

        // The SHA-1 is fed every order id in list order, and the purchase id is the first 20
        // characters of the resulting hash string. The same set of orders in the same order always
        // yields the same id.
        HashCalculator hashCalculator = Lang.getHashCalculator(HashCalculator.HashAlgorithm.SHA1);
        for(XTCIFulfillmentProcessor.XTCIPurchase purchase : result.getPurchases())
        {
            hashCalculator.update(purchase.getOrderId());
        }
        map.put("m.purchaseid", hashCalculator.getHash().substring(0, 20));

        map.put("m.shipping_handling", formatMoney(result.getShippingCost()));

        map.put("m.sales_tax", formatMoney(result.getVat()));
        map.put("m.payment_method", Integer.toString(result.getPaymentMethod().getId()));
        map.put("m.shipping_method", Integer.toString(result.getDeliveryType().getId()));

        // Each article adds ";id;quantity;price", and entries are separated by commas. Two
        // articles give ";12;1;3.99,;34;2;0.50", where the leading semicolon leaves the first
        // field of each entry empty.
        StringBuilder stringBuilder = new StringBuilder();

        Iterator<XTCIFulfillmentProcessor.XTCIArticleOrder> itArticleOrder = result.getArticleOrders().iterator();

        while(itArticleOrder.hasNext())
        {
            XTCIFulfillmentProcessor.XTCIArticleOrder articleOrder = itArticleOrder.next();

            stringBuilder.append(";");
            stringBuilder.append(articleOrder.getId());
            stringBuilder.append(";");
            stringBuilder.append(articleOrder.getQuantity());
            stringBuilder.append(";");
            stringBuilder.append(formatMoney(articleOrder.getPrice()));
            if(itArticleOrder.hasNext())
                stringBuilder.append(",");
        }

        map.put("&&products", stringBuilder.toString());

        trackAction(mApp.getBaseContext(), "purchase", map, false);
    }

    @Override
    public void dtoNotFound(Id id) {
        // The issue name is built from the id's data source id in lowercase, prefixed with
        // "notfound.".
        String issue = "notfound." + id.getDataSourceId().toLowerCase();
        Map<String, Object> map = new HashMap<>();
        map.put("issue", issue);
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    /**
     * Treats the Money value as hundredths and formats it with two decimals. For non-negative
     * values, 1234 gives "12.34" and 5 gives "0.05", while null gives an empty string.
     */
    private String formatMoney(Money absprice)
    {
        if(absprice == null)
            return "";

        long valueNumber = absprice.getValue();
        int eurosAndCents = (int)(valueNumber / 100l);
        int centsInEuro = (int)Math.abs((valueNumber % 100l));
        return eurosAndCents + "." + (centsInEuro < 10 ? "0" + centsInEuro : "" + centsInEuro);
    }

    /**
     * TreeSet orders ids by their natural ordering, so Id must be Comparable for add to work.
     * Every access is synchronized on the set itself.
     */
    final Set<Id> mColorProfileTrackingQueue = new TreeSet<>();

    /**
     * Adds the color profile id to the tracking queue. Duplicates are ignored, so ids are kept unique.
     */
    @Override
    public void trackNextColorProfile(Id id) {
        // A null id is ignored. A duplicate id returns early under the lock, so the set keeps one
        // entry per id.
        if(id==null)
            return;
        synchronized (mColorProfileTrackingQueue) {
            if(mColorProfileTrackingQueue.contains(id))
                return;

            mColorProfileTrackingQueue.add(id);
        }
    }

    @Override
    public void clearColorProfileTrackingQueue() {
        synchronized (mColorProfileTrackingQueue) {
           mColorProfileTrackingQueue.clear();
        }
    }

    @Override
    public void eventTransferDfmPrintsWithoutXtci(int printCount) {

        TreeMap<String, Object> map = new TreeMap<>();
        // The print count is appended to a fixed prefix, so 12 prints gives "cable-12".
        map.put("instant_prints_without_XTCI", "cable-" + printCount);
        trackAction(mApp.getBaseContext(), "eVar67", map, false);
    }

    @Override
    public void eventCalendarStartMonthChange(String yearMonth) {
        Map<String, Object> map = new TreeMap<String, Object>( );
        map.put("assistant_cal", yearMonth);
        trackAction(mApp.getBaseContext(), "usage", map, false);
    }

    @Override
    public void eventPushState(PushStateAction action) {
        Map<String, Object> variables = new HashMap<>();
        // Push-state actions share eVar64 with eventMiscellaneous and are told apart by the
        // "push." prefix. Underscores become dots.
        variables.put("miscellaneous", "push." + action.name().replace("_", ".").toLowerCase(Locale.US));
        trackAction(mApp.getBaseContext(), "eVar64", variables, false);
    }


    private static void trackAction(Context context, String dataKey, Map<String, Object> data, boolean flush) {
        // The enable flag is read from resources on every call. Because of the short-circuit &&,
        // the filter rules are not consulted at all when tracking is disabled.
        if (context.getResources().getBoolean(R.bool.omniture_tracking_enabled) && FilterRules.match(dataKey, data)) {
            Analytics.trackAction(dataKey, data);
            if (flush) {
                Analytics.sendQueuedHits();
            }
        }
    }

    /**
     * Manages the rule file, which is downloaded and kept in local storage. A rule file is parsed via JSON
     */
    public static class FilterRuleFile {

        private static final String RULE_FILE_NAME = "omniture_rules.json";

        /**
         * This is the highest rule-file format accepted. The download tries this version first and
         * then counts down to 1.
         */
        private static final int VERSION = 2;

        static File getRuleFile(Context context) {
            return new File(context.getFilesDir(), RULE_FILE_NAME);
        }

        /**
         * Parses the JSON object into rules, replacing the current rules
         */
        static void parseJSON(JSONObject json, int version) throws JSONException {
            // A version of 0 accepts whatever the file declares, and every caller in this class
            // passes 0. A mismatch with a non-zero request throws a RuntimeException, and a file
            // newer than VERSION throws a JSONException.
            int v = json.getInt("version");
            if (version > 0 && version != v) {
                throw new RuntimeException(String.format("Requested version %d from server. Received %d!", version, v));
            }

            if (v > VERSION) {
                throw new JSONException(String.format("Found version %d , supporting up to %d ", v, VERSION));
            }

            // Rules are replaced only after both version checks pass. A missing "rules" array
            // throws before anything changes.
            final JSONArray rules = json.getJSONArray("rules");
            FilterRules.parseJSON(rules);
        }

        static void parseStream(InputStream in, int version) throws JSONException {
            JSONTokener tokener = new JSONTokener(in);
            JSONObject json = new JSONObject(tokener);
            parseJSON(json, version);
        }

        static File downloadNewRuleFile(Context context, CWCCustomization customization) throws Exception {
            final File ret;

            final String[] uris;

            // The customization decides whether the debug or the release pair of base URLs is
            // used.
            if (customization.doDebugOmnitureFilter()) {
                uris = FilterFileURL.BASEURL_DEBUG.getBaseURLs(context);
            } else {
                uris = FilterFileURL.BASEURL_RELEASE.getBaseURLs(context);
            }

            // All attempts write to this one temp file. Each new FileOutputStream truncates it, so
            // a partial earlier download is overwritten.
            ret = File.createTempFile("omniture_rules", ".json");

            // With VERSION 2 and base URLs u1 and u2, the order is u1.2, u2.2, u1.1, u2.1. The
            // first URL that answers 200 and copies successfully wins.
            for (int version = VERSION; version > 0; version--) { // start with the highest version, then try the lower ones
                for (String uri : uris) {
                    // A blank URL resource is skipped, so one of the two base URLs may be left
                    // empty.
                    if (uri.trim().isEmpty()) {
                        continue;
                    }

                    final String url = String.format("%s.%d", uri, version);
                    HTTPRequestBuilder builder = new HTTPRequestBuilder();
                    builder.setURL(url);
                    builder.setMethod(de.brilaro.httpclient.Method.GET);

                    HTTPRequest httpRequest = builder.prepare();

                    Log.e(FilterRuleFile.class.getName(), String.format("Trying to download %s", url));
                    var result = httpRequest.execute(new HttpResponseStreamConsumer<Boolean>() {
                        @Override
                        public Boolean onConsume(HTTPResponse<None> response, InputStream body) throws IOException {
                            // A non-200 response or a failed copy makes the consumer return false,
                            // and the loop moves on to the next URL.
                            if (response.getCode() != HttpURLConnection.HTTP_OK) {
                                return false;
                            }
                            try {
                                UtilIO.transfer(body, new FileOutputStream(ret));
                            } catch (Exception e) {
                                Log.d(getClass().getName(), "Download failed", e);
                                return false;
                            }
                            return true;
                        }
                    });

                    // Success needs both a successful request and a non-null true from the
                    // consumer. Any other outcome falls through to the next attempt.
                    if (result.isOk() && result.get().getResponseContent().asNullable() != null) {
                        if (result.get().getResponseContent().get()) {
                            return ret;
                        }
                    }
                }
            }
            // Once every version and URL has failed, the temp file is deleted and the caller gets
            // an exception.
            ret.delete();
            throw new Exception("Failed to dl new rule-file");
        }

        /**
         * Loads the stored rule file into memory. If the file is missing or fails to parse, the
         * error is only logged and the current rules stay as they were; while they are still null,
         * every hit passes.
         */
        public static synchronized void initRules(Context context) {
            try {
                parseStream(new FileInputStream(getRuleFile(context)), 0);
            } catch (Exception e) {
                Log.e(FilterRuleFile.class.getName(), "Failed to load initial rules", e);
            }
        }

        /**
         * Synchronized on the class, together with initRules, so rule updates do not overlap.
         * Toasts appear only when showDebug is set, and the failure is rethrown to the outer
         * handler either way.
         */
        public static synchronized void manageOmnitureRules(Context context, CWCCustomization customization, boolean showDebug) {
            try {
                File file;
                try {
                    file = downloadNewRuleFile(context, customization);
                } catch (Exception e) {
                    if (showDebug) {
                        Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show();
                    }
                    throw e;
                }
                if (file != null && file.exists()) {
                    try {
                        // Parsing installs the downloaded rules at once. Copying after the parse
                        // means a file that failed to parse is never copied over the stored one.
                        parseStream(new FileInputStream(file), 0);
                    } catch (Exception e) {
                        if (showDebug) {
                            Toast.makeText(context, "Parsing rules failed", Toast.LENGTH_SHORT).show();
                        }
                        throw e;
                    }
                    // looks like we can move over this new file to replace the local one
                    UtilIO.transfer(new FileInputStream(file), new FileOutputStream(getRuleFile(context)));
                }
            } catch (Exception e) {
                Log.e(FilterRuleFile.class.getName(), "Failed to update rules", e);
                try {
                    // On any failure the stored file is parsed again. This puts back the last
                    // stored rules, which also replaces rules that were already installed from a
                    // download whose copy step failed.
                    parseStream(new FileInputStream(getRuleFile(context)), 0);
                } catch (Exception e2) {
                    Log.e(FilterRuleFile.class.getName(), "Cannot parse local rule-file.", e2);
                }
            }
        }

        public static synchronized void manageOmnitureRules(Context context, CWCCustomization customization) {
            manageOmnitureRules(context, customization, false);
        }

        /**
         * Each constant holds two string resource ids, and getBaseURLs reads them in order.
         */
        enum FilterFileURL {
            BASEURL_RELEASE(R.string.omniture_filter_url_1, R.string.omniture_filter_url_2),
            BASEURL_DEBUG(R.string.omniture_filter_debug_url_1, R.string.omniture_filter_debug_url_2);

            @StringRes
            int[] mResIds;

            FilterFileURL(@StringRes int... ids) {
                mResIds = ids;
            }

            public String[] getBaseURLs(Context context) throws Exception {
                String[] uris = new String[mResIds.length];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = context.getResources().getString(mResIds[i]);
                }
                return uris;
            }
        }
    }

    private static class FilterRules {
        /**
         * The whole array is swapped in one assignment. Readers copy the reference once, so a
         * match sees either the old rule set or the new one, never a mix.
         */
        private static volatile FilterRule[] rules;

        public static FilterRule[] parseRules(JSONArray json) {
            // If any rule fails to parse, an exception is thrown before the array is built, so the
            // current rules stay unchanged.
            final ArrayList<FilterRule> l = new ArrayList<>(64);
            for (int i = 0; i < json.length(); i++) {
                JSONObject ruleJSON = json.getJSONObject(i);
                l.add(FilterRule.fromJSON(ruleJSON));
            }
            return l.toArray(new FilterRule[l.size()]);
        }

        static void parseJSON(JSONArray json) throws JSONException {
            FilterRules.rules = parseRules(json);
        }

        static boolean match(String dataKey, Map<String, Object> map) {
            final FilterRule[] r = FilterRules.rules;
            // Rules that were never loaded let every hit through. A loaded but empty rule list
            // blocks every hit.
            if (r == null) {
                return true;
            }

            // Rules are combined with OR, so the first rule that matches accepts the hit.
            for (FilterRule rule : r) {
                if (rule.matches(dataKey, map)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class FilterRule {
        String actionFilter;
        DataFilter[] dataFilters;
        ActivationCondition[] activationConditions;

        /**
         * "action" is optional, and without it the rule applies to every action name. "filters" is
         * required, and "active" is an optional array of condition strings.
         */
        static FilterRule fromJSON(JSONObject json) throws JSONException {
            String action = json.optString("action", null);
            final ArrayList<DataFilter> filterList = new ArrayList<>(16);
            final ArrayList<ActivationCondition> activationList = new ArrayList<>(16);
            final JSONArray filters = json.getJSONArray("filters");
            for (int i = 0; i < filters.length(); i++) {
                filterList.add(DataFilter.fromJSON(filters.getJSONObject(i)));
            }

            final JSONArray active = json.optJSONArray("active");
            if (active != null) {
                for (int i = 0; i < active.length(); i++) {
                    try {
                        activationList.add(ActivationCondition.parse(active.getString(i)));
                    } catch (Exception e) {
                        // Condition parse errors are rewrapped as JSONException, so a bad
                        // condition fails the whole rule file.
                        throw new JSONException(e); // cannot be mapped better ...
                    }
                }
            }

            return new FilterRule(action, filterList.toArray(new DataFilter[filterList.size()]), activationList.toArray(new ActivationCondition[activationList.size()]));
        }

        /**
         * Within one rule every test must pass: action name, then each activation condition, then
         * each data filter.
         */
        boolean matches(String dataKey, Map<String, Object> data) {
            // first check the action
            if (actionFilter != null && !actionFilter.equals(dataKey)) {
                return false;
            }

            // Conditions are checked against the clock at match time, so a date-bound rule turns
            // on or off without reloading.
            if ((activationConditions.length > 0)) {
                for (ActivationCondition cond : activationConditions) {
                    if (!cond.applies()) {
                        return false;
                    }
                }
            }

            if (dataFilters != null) {
                for (DataFilter f : dataFilters) {
                    if (!f.applies(data)) {
                        return false;
                    }
                }
            }

            return true;
        }

        public FilterRule(String actionFilter, DataFilter[] dataFilters, ActivationCondition[] activationConditions) {
            this.actionFilter = actionFilter;
            this.dataFilters = dataFilters;
            this.activationConditions = activationConditions;
        }

        /**
         * A filter is a one-key JSON object such as {"project": "startsWith(create.)"}, pairing a
         * variable name with a predicate call.
         */
        static class DataFilter {
            String dataKey;
            Predicate predicate;
            String value;

            boolean applies(Map<String, Object> data) {
                return predicate.predicateFunction.applies(dataKey, data, value);
            }

            /**
             * The greedy group runs up to the last closing parenthesis, so "equals(a(b))" gives
             * the name "equals" and the value "a(b)".
             */
            static Pattern predicatePattern = Pattern.compile("([A-Za-z][A-Za-z0-9]*)\\((.*)\\)$");

            static DataFilter fromJSON(JSONObject json) throws JSONException {
                // Only the first key returned by keys() is used, and any further keys in the
                // object are ignored.
                final Iterator<?> it = json.keys();
                if (!it.hasNext()) {
                    throw new JSONException("json-object does not have keys");
                }
                final Object dataKey = it.next();
                if (!(dataKey instanceof String)) {
                    throw new JSONException("json-object has non-string keys");
                }
                String key = (String) dataKey;
                DataFilter f = new DataFilter();
                f.dataKey = key;
                String pred = json.getString(key);
                Matcher matcher = predicatePattern.matcher(pred);
                final boolean ok = matcher.matches();

                if (!ok) {
                    throw new JSONException(String.format("malformed predicate: %s", pred));
                }
                String name = matcher.group(1);
                f.value = matcher.group(2);

                // Names are matched case-sensitively against the predicates' JSON names, not the
                // enum constant names.
                for (Predicate p : Predicate.values()) {
                    if (p.name.equals(name)) {
                        f.predicate = p;
                        return f;
                    }
                }

                throw new JSONException(String.format("unknown predicate name: %s", name));
            }


            enum Predicate {
                /**
                 * EXISTS is true even when the key maps to null. That matters because several
                 * events send keys with null values, such as the order and error variables.
                 */
                EXISTS("exists", (dataKey, data, value) -> data != null && data.containsKey(dataKey)),
                STARTS_WITH("startsWith", (dataKey, data, predicateValue) -> {
                    if (data == null) {
                        return false;
                    }

                    // Values are compared through toString, and a missing key or a null value
                    // never matches.
                    String val = asString(data.get(dataKey));
                    return val != null && val.startsWith(predicateValue);
                }),
                ENDS_WITH("endsWith", (dataKey, data, predicateValue) -> {
                    if (data == null) {
                        return false;
                    }
                    String val = asString(data.get(dataKey));
                    return val != null && val.endsWith(predicateValue);
                }),
                CONTAINS("contains", (dataKey, data, predicateValue) -> {
                    if (data == null) {
                        return false;
                    }
                    String val = asString(data.get(dataKey));
                    return val != null && val.contains(predicateValue);
                }),
                EQUALS("equals", (dataKey, data, predicateValue) -> {
                    if (data == null) {
                        return false;
                    }
                    String val = asString(data.get(dataKey));

                    return val != null && val.equals(predicateValue);
                }),
                /**
                 * Checks whether any variable name starts with the filter's key, and ignores the
                 * text inside the parentheses. {"order.": "isPrefix()"} matches any "order.*"
                 * variable.
                 */
                IS_PREFIX("isPrefix", (dataKey, data, predicateValue) -> {
                    if (data == null) {
                        return false;
                    }
                    Set<String> set = data.keySet();
                    for (String k : set) {
                        if (k.startsWith(dataKey)) {
                            return true;
                        }
                    }
                    return false;
                });

                private static String asString(Object o) {
                    if (o == null) {
                        return null;
                    }
                    return o.toString();
                }

                private PredicateFunction predicateFunction;
                private String name;

                Predicate(String name, PredicateFunction predicateFunction) {
                    this.predicateFunction = predicateFunction;
                    this.name = name;
                }

                public interface PredicateFunction {
                    boolean applies(String dataKey, Map<String, Object> data, String predicateValue);
                }
            }
        }

        static class ActivationCondition {
            Predicate predicate;
            Object refValue;

            /**
             * Matches either a bare name (group 2), such as "yes", or name(param) (groups 3 and
             * 4). The whole string must match.
             */
            static Pattern sPredPattern = Pattern.compile("(([A-Za-z]+)|([A-Za-z][A-Za-z0-9]*)\\((.*)\\))");

            static ActivationCondition parse(String s) throws Exception {
                Matcher matcher = sPredPattern.matcher(s);
                if (!matcher.matches()) {
                    throw new Exception(String.format("Malformed activation condition: %s", s));
                }
                String predName = matcher.group(2);
                String param = null;
                // Only the call form supplies a parameter. For a bare name, param stays null.
                if (predName == null) {
                    predName = matcher.group(3);
                    param = matcher.group(4);
                }

                for (Predicate p : Predicate.values()) {
                    if (p.name.equals(predName)) {
                        Object value = null;
                        // Date predicates need a parameter, so a bare "until" throws. A parameter
                        // given to "yes" or "no" is ignored.
                        if (p.refParser != null) {
                            if (param == null) {
                                throw new Exception(String.format("predicate needs an parameter in '%s': %s", s, p.name));
                            }
                            value = p.refParser.parse(param);
                        }
                        // A predicate with a parser needs a non-null parsed value, and one without
                        // a parser needs none. ParseDate returns a boxed long, so the first case
                        // holds whenever parsing succeeds.
                        if ((p.refParser != null && value != null)
                                || p.refParser == null && value == null) {
                            ActivationCondition cond = new ActivationCondition();
                            cond.predicate = p;
                            cond.refValue = value;
                            return cond;
                        }
                    }
                }
                // Reached for unknown names and for any name that fails the check above.
                throw new Exception(String.format("no matching predicate found for '%s'", s));
            }

            boolean applies() {
                return predicate.pred.applies(refValue);
            }

            enum Predicate {
                ALWAYS_ACTIVE("yes", (refValue) -> true, null),
                ALWAYS_INACTIVE("no", (refValue) -> false, null),
                /**
                 * "until" is active while its date is still in the future, and "from" once its
                 * date has been reached. Used together in one rule they form a window from the
                 * start date up to, but not including, the end date.
                 */
                ACTIVE_UNTIL("until", (refValue) -> ((Long) refValue).compareTo(System.currentTimeMillis()) > 0,
                        new Predicate.ParseDate()),
                ACTIVE_FROM("from", (refValue) -> ((Long) refValue).compareTo(System.currentTimeMillis()) <= 0,
                        new Predicate.ParseDate());

                String name;
                RefParser refParser;
                Function pred;

                interface Function {
                    boolean applies(Object refValue);
                }

                interface RefParser {
                    Object parse(String s) throws Exception;
                }

                static class ParseDate implements RefParser {
                    @Override
                    public Object parse(String s) throws Exception {
                        try {
                            // Parses yyyy-MM-dd as midnight in the device's default time zone. A
                            // new formatter is created on each call, and its result is epoch
                            // milliseconds.
                            return new SimpleDateFormat("yyyy-MM-dd").parse(s).getTime();
                        } catch (ParseException e) {
                            throw new Exception(e);
                        }
                    }
                }

                Predicate(String name, Function pred, RefParser refParser) {
                    this.name = name;
                    this.refParser = refParser;
                    this.pred = pred;
                }

            }
        }
    }
}
