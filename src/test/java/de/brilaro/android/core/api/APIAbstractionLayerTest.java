/*
 * Asks the API abstraction, under Robolectric, for the external files directories of the cache and
 * downloads types. It checks that each returned folder's name equals the type constant passed in.
 */
package de.brilaro.android.core.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class APIAbstractionLayerTest {

    /** The cache and the downloads directory are folders of their own, named by their type. */
    @Test
    public void eachDirectoryTypeHasItsOwnFolder() {
        // RuntimeEnvironment.getApplication supplies the Application that @Config sets as the
        // Context.
        Context ctx = RuntimeEnvironment.getApplication();
        APIAbstractionLayer.APIAbstraction api = APIAbstractionLayer.getAPI();
        assertEquals(APIAbstractionLayer.APIAbstraction.DIRECTORY_CACHE,
                api.getExternalFilesDir(ctx, APIAbstractionLayer.APIAbstraction.DIRECTORY_CACHE).getName());
        assertEquals(APIAbstractionLayer.APIAbstraction.DIRECTORY_DOWNLOADS,
                api.getExternalFilesDir(ctx, APIAbstractionLayer.APIAbstraction.DIRECTORY_DOWNLOADS).getName());
    }
}
