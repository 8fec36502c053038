/*
 * Declares every analytics event as an empty void method, so callers report events without knowing
 * which backends exist, and a subclass overrides only what it sends. The class is abstract
 * although it has no abstract methods, so even a backend that reports nothing must be a subclass.
 * PartnerSelectionType turns the way the partner was chosen into the value a backend reports.
 */
package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;

import java.io.Serializable;
import java.util.List;

import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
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
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWResources;
import std.datasource.abstractions.dao.Id;

/**
 * Base of the analytics backends (Adjust, Omniture, Firebase, the order server, the log) and of
 * {@link AnalyticsDelegateList}, which fans every event out to them. Every event is a no-op here,
 * so a backend overrides only the events it reports.
 */
public abstract class AbsAnalyticsCewe {

    /**
     * How the trading partner was chosen during setup.
     */
    public enum PartnerSelectionType {
        /** taken from the referral / configuration without asking */
        AUTO,
        /** chosen by the user from the list */
        MANUAL,
        /** entered as a partner code */
        CODE;

        /**
         * @return the value reported in the analytics variable (lower-case name)
         */
        public String asEVar() {
            // Locale.ROOT keeps the result independent of the device language: MANUAL always
            // becomes "manual", even under a Turkish locale, where default lower-casing would turn
            // the "I" of AUTO or PARTNER codes into a dotless i.
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Receives the Application rather than an activity, so setup done here holds no screen.
     */
    public void onCreate(Application applicationContext) {
    }

    public void clearColorProfileTrackingQueue() {
    }
    public void dtoNotFound(Id nonExistingObjectID) {
    }
    /**
     * The pause and resume events carry the activity itself, while setActiveScreen takes the
     * screen's class name as a string as well.
     */
    public void eventActivityPause(Activity activity) {
    }
    public void eventActivityResume(Activity activity) {
    }
    public void eventAssistentPhotos(int count) {
    }
    public void eventCalendarStartMonthChange(String month) {
    }
    public void eventCampaign(String campaign) {
    }
    public void eventCampaignCustomTesting(String action, String data) {
    }
    public void eventCampaignEditor() {
    }
    public void eventCampaignFinished() {
    }
    public void eventCampaignIntoCart() {
    }
    public void eventCampaignLogin(boolean allreadyRegistered) {
    }
    public void eventCampaignOrderBegin() {
    }
    public void eventCampaignOrderDone() {
    }
    public void eventCampaignPurchaseCompleted() {
    }
    public void eventCampaignShowProduct() {
    }
    public void eventCampaignStarted(String campaignID, String keyAccount, String country, String cref) {
    }
    public void eventCampaignWelcome() {
    }
    public void eventCoupon(String couponID) {
    }
    /**
     * Two overloads, one with the resources and the project and one with only an app id; a backend
     * that reports both kinds must override both.
     */
    public void eventCreateProject(CWResources cwResources, CWProject project) {
    }
    public void eventCreateProject(int appId) {
    }
    public void eventDFMSuccess(int clientID) {
    }
    public void eventEditorAction(EditorAction action) {
    }
    public void eventEffectAction(EffectAction action) {
    }
    public void eventEffectBorderAction(BorderAction action) {
    }
    public void eventExternal(ExternalAction action) {
    }
    public void eventH264VideoOrdered() {
    }
    public void eventIssue(IssueAction action) {
    }
    public void eventMisc(MiscAction action) {
    }
    public void eventMiscellaneous(String category, String action, MiscellaneousAction value) {
    }
    public void eventNetworkProblem(Throwable e) {
    }
    public void eventOrder(OrderAction action) {
    }
    /**
     * orderedProjects uses the raw CWProject type, like the project parameter of
     * eventCreateProject.
     */
    public void eventOrderProject(CWResources resources, List<CWProject> orderedProjects) {
    }
    public void eventPaint(PaintAction action) {
    }
    public void eventPartnerSelection(int clientID, PartnerSelectionType type) {
    }
    public void eventPhotoSource(PhotoSource photoSource) {
    }
    public void eventPlayStoreRating(boolean success) {
    }
    public void eventPostcardCountry(boolean b2bProject, String country) {
    }
    public void eventProject(ProjectAction action) {
    }
    public void eventPushState(PushStateAction pushStateAction) {
    }
    public void eventRating() {
    }
    public void eventRetailer(RetailerAction action) {
    }
    /**
     * errorType accepts any serializable value, such as an enum constant or a string;
     * eventShowError takes the same kind of value.
     */
    public void eventSendError(Serializable errorType) {
    }
    public void eventShareTemplate(boolean isB2bProject, boolean isRemoveEnabled) {
    }
    public void eventShoppingCart(ShoppingCartAction action) {
    }
    public void eventShowError(Serializable errorType) {
    }
    public void eventStartAction(StartAction action) {
    }
    public void eventStartscreen(StartscreenAction action, StartscreenActionCategory category) {
    }
    public void eventStoryBoard(StoryboardAction action) {
    }
    public void eventTemplate(String name) {
    }
    public void eventTransferDfmPrintsWithoutXtci(int numFiles) {
    }
    public void eventUpdateAction(UpdateAction action) {
    }
    public void eventUsedAssistent(boolean hasPhotoSelection) {
    }
    public void eventVisitedCheckpoints(AppCheckpointAction checkpoint) {
    }
    public void eventXTCIOrderSuccess(XTCIFulfillmentProcessor.PurchaseResult purchaseResult) {
    }
    /**
     * Empty like every event here; a backend that keeps per-user state overrides it to drop that
     * state.
     */
    public void reset() {
    }
    public void setActiveScreen(String screenClassName, Activity activity) {
    }
    public void setUserPropertyCountry(String country) {
    }
    public void setUserPropertySalutation(String i18n) {
    }
    public void trackNextColorProfile(Id colorProfileId) {
    }
}
