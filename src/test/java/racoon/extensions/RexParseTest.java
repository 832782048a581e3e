/*
 * Tests RexParse with AsyncTask work run inline and the event queue drained after Init. Parse is
 * started with the application's own keys, not the arguments given to Init. TrackApp records the
 * activity's intent as an app open. Installation values are written by the Put calls and stored by
 * SaveInstallation, either at once or after the looper runs. Cloud function calls queue a success
 * or failure event whose id is the function name.
 */
package racoon.extensions;

import static org.junit.Assert.*;

import com.lansaria.Seejees.MainActivity;
import com.lansaria.Seejees.TestApp;
import com.parse.Parse;
import com.parse.ParseAnalytics;
import com.parse.ParseCloud;
import com.parse.ParseInstallation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RexParseTest {
    private MainActivity activity;

    @Before
    public void start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = TestApp.start().get();
        RexParse.Init("app", "client");
        while (RexParse.GetEventType() != -1) {
            RexParse.GetEventId();
            RexParse.GetEventData();
        }
    }

    @Test
    public void applicationStartsParseAndTheGameTracksItsLaunch() {
        // These keys differ from the "app" and "client" passed to Init, so Parse was initialised
        // before Init ran.
        assertEquals("YOUR_PARSE_APPLICATION_ID", Parse.getApplicationId());
        assertEquals("YOUR_PARSE_CLIENT_KEY", Parse.getClientKey());
        RexParse.TrackApp();
        assertSame(activity.getIntent(), ParseAnalytics.appOpens.get(ParseAnalytics.appOpens.size() - 1));
    }

    @Test
    public void installationValuesAreStoredBySave() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        RexParse.PutInstallation("music", Boolean.FALSE);
        RexParse.PutInstallationInt("level", 3);
        RexParse.PutInstallationString("name", "ann");
        RexParse.PutInstallationArrayString("badges", new String[] {"gold", "fast"});
        // With false the save happens at once, so the installation is no longer dirty on the next
        // line.
        RexParse.SaveInstallation(false);
        assertFalse(installation.isDirty());
        assertEquals(Boolean.FALSE, installation.get("music"));
        assertEquals(3, installation.get("level"));
        assertEquals("ann", installation.get("name"));
        // A String array is stored as a JSON array, which prints as ["gold","fast"].
        assertEquals("[\"gold\",\"fast\"]", installation.get("badges").toString());
        RexParse.PutInstallationInt("level", 4);
        // With true the save waits for the looper, so the installation is still dirty until
        // idleMainLooper runs.
        RexParse.SaveInstallation(true);
        assertTrue(installation.isDirty());
        ShadowLooper.idleMainLooper();
        assertFalse(installation.isDirty());
        assertEquals(4, installation.get("level"));
    }

    @Test
    public void callFunctionReportsTheResultOrTheErrorCode() {
        ParseCloud.define("greet", params -> "hello " + params.get("name"));
        // Both calls queue their events only when the looper idles, in call order.
        RexParse.CallFunction("greet", "{\"name\":\"ann\"}", null);
        RexParse.CallFunction("undefined", "{}", null);
        ShadowLooper.idleMainLooper();
        assertEquals(ParseEvent.PARSE_CALL_SUCCESS, RexParse.GetEventType());
        assertEquals("greet", RexParse.GetEventId());
        assertEquals("hello ann", RexParse.GetEventData());
        assertEquals(ParseEvent.PARSE_CALL_FAILED, RexParse.GetEventType());
        assertEquals("undefined", RexParse.GetEventId());
        // A function that is not defined gives a failed call whose data is the error code as text.
        assertEquals("141", RexParse.GetEventData());
        // Parameters that are not JSON throw at call time and queue nothing, which the final -1
        // confirms.
        assertThrows(RuntimeException.class, () -> RexParse.CallFunction("greet", "name=ann", null));
        ShadowLooper.idleMainLooper();
        assertEquals(-1, RexParse.GetEventType());
    }
}
