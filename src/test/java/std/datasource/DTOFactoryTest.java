/*
 * Checks that DTOFactory.fromJson keeps a stored entry whose nested snapshot has a kind it does
 * not recognise. The display name is still read, and only the snapshot is dropped: get with a null
 * fallback gives null.
 */
package std.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.brilaro.core.json.JSONObject;

import org.junit.Test;

import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTSnapshot;

public class DTOFactoryTest {

    @Test
    public void storedEntryWithAnUnknownSnapshotKindStillLoads() {
        JSONObject stored = new JSONObject("{\"dsid\":\"vfs\",\"name\":\"beach.jpg\","
                + "\"snapshot\":{\"id\":\"s1\",\"name\":\"n\",\"msg\":\"m\",\"kind\":\"Gone\",\"time\":5}}");

        DTO dto = DTOFactory.getFactory().fromJson(stored);

        assertEquals("beach.jpg", dto.get(DTDisplayName.class, null));
        assertNull(dto.get(DTSnapshot.class, null));
    }
}
