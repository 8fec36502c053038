/*
 * Checks CompatSession's lock-hint matching, error mapping and filename guessing, and the photo
 * DTO conversion that CompatSession relies on. Each test builds its own session through
 * session(device) and its inputs from hand-filled JSONObjects. Sessions differ only in the device
 * name given to the Client, and the lock-hint comparison turns on that name. The time-zone test
 * changes the JVM default zone and restores it in finally, so later tests run in the original
 * zone.
 */
package de.brilaro.cewe.cmp2.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.CWVersion;
import de.brilaro.cewe.cmp2.Client;
import de.brilaro.cewe.cmp2.errors.APIError;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.core.json.JSONObject;

import java.util.TimeZone;

import org.junit.Test;

import std.Err;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTTakenAt;

public class CompatSessionTest {

    /**
     * Builds a session whose API carries a test client. The device string is the only input that
     * varies, so sessions made with different devices must not recognize each other's lock hints.
     */
    private static CompatSession session(String device) {
        API api = new API("key", "1.0");
        api.setClient(new Client("key", "test", CWVersion.createTest(), device, 7));
        return new CompatSession(api);
    }

    /**
     * Fills a project with fixed values. lockHint is put only when it is non-null, so
     * project(null) yields a project with no lock hint key at all, which is the unlocked case.
     */
    private static CMPProject project(String lockHint) {
        JSONObject json = new JSONObject();
        json.put("id", "p1");
        json.put("title", "t");
        json.put("productDescription", "d");
        json.put("clientVersion", "1.0");
        json.put("orderTxtToken", "");
        json.put("tradingPartnerId", 7);
        json.put("clientId", 1);
        json.put("articleId", 0);
        json.put("articleGroupId", 0);
        json.put("tsCreated", 1L);
        json.put("tsContentChanged", 1L);
        json.put("storageUsedInBytes", 0L);
        json.put("detailPreviewAvailable", false);
        if (lockHint != null) {
            json.put("lockHint", lockHint);
        }
        return new CMPProject(json);
    }

    @Test
    public void lockHintOfThisDeviceIsRecognized() {
        // A hint made by this session must match the same session, but not a session on the device
        // "Phone". A project without any hint is never reported as locked by this device.
        CompatSession mine = session("Tablet of Someone Else Entirely");
        CMPProject locked = project(mine.createLockHint());
        assertTrue(mine.isLockedBySameDevice(locked));
        assertFalse(session("Phone").isLockedBySameDevice(locked));
        assertFalse(mine.isLockedBySameDevice(project(null)));
    }

    @Test
    public void mapErrKeepsValuesAndMapsApiErrors() {
        // An ok Result passes through mapErr with its value unchanged. An APIError with cause
        // NOT_FOUND must come out as DSErrType.ResourceNotFound.
        Result<String, Err> ok = Result.ok("x");
        assertEquals("x", CompatSession.mapErr(ok).get());
        Result<String, Err> notFound = Result.err(new APIError(APIError.Cause.NOT_FOUND, new JSONObject()));
        Result<String, DSErr> mapped = CompatSession.mapErr(notFound);
        assertEquals(DSErr.DSErrType.ResourceNotFound, mapped.getErr().getType());
    }

    @Test
    public void originalFilenameIsGuessedFromNameAndMimeType() {
        JSONObject json = new JSONObject();
        json.put("id", "ph1");
        json.put("name", "Holiday");
        json.put("width", 10);
        json.put("height", 10);
        json.put("timestamp", 1L);
        json.put("mimeType", "image/jpeg");
        CMPPhoto photo = new CMPPhoto(json);
        // Without originalFilename, the name is built from the photo name plus an extension taken
        // from the mime type, so image/jpeg gives .jpg. Once originalFilename is set, it is
        // returned as it stands, case included.
        assertEquals("Holiday.jpg", session("d").tryGuessOriginalFilename(photo));
        json.put("originalFilename", "IMG_1.HEIC");
        assertEquals("IMG_1.HEIC", session("d").tryGuessOriginalFilename(new CMPPhoto(json)));
    }

    /** The cloud's epoch millis stay the same instants in the photo's DTO on a device outside UTC. */
    @Test
    public void photoInstantsDoNotShiftWithTheDeviceZone() {
        // Keeps the current default zone so finally can put it back. Europe/Berlin is offset from
        // UTC, so any conversion through local time would show up as a shift of one or two hours.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            JSONObject json = new JSONObject();
            json.put("id", "ph1");
            json.put("name", "Holiday");
            json.put("width", 10);
            json.put("height", 10);
            json.put("timestamp", 1_600_000_000_000L);
            json.put("tsChanged", 1_700_000_000_000L);
            json.put("mimeType", "image/jpeg");
            CMPPhoto photo = new CMPPhoto(json);
            // Both the taken-at and last-mod values of the DTO must equal the raw millis from
            // timestamp and tsChanged.
            assertEquals(Long.valueOf(1_600_000_000_000L), photo.asDTO(null).get().get(DTTakenAt.class).get());
            assertEquals(Long.valueOf(1_700_000_000_000L), photo.asDTO(null).get().get(DTLastMod.class).get());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
