/*
 * Pins down Credentials: the token depends on app id and user id alone, a null or empty user id
 * falls back to the ANDROID_ID secure setting, an empty or null app id throws
 * IllegalArgumentException, and toString prints N/A for missing values.
 */
package com.sponsorpay.credentials;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import com.lansaria.Seejees.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {

    private Context context;

    @Before
    public void start() {
        context = TestApp.start().get();
        // A known ANDROID_ID lets the fallback user id be compared with a fixed value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
    }

    @Test
    public void tokenDependsOnAppAndUserOnly() {
        String token = new Credentials("app", "user", "a", context).getToken();
        assertEquals(token, new Credentials("app", "user", "b", context).getToken());
        assertNotEquals(token, new Credentials("app", "other", "a", context).getToken());
        assertNotEquals(token, new Credentials("app2", "user", "a", context).getToken());
        // Null and empty user ids both resolve to the device id, so their tokens match.
        assertEquals(new Credentials("app", null, null, context).getToken(),
                new Credentials("app", "", null, context).getToken());
    }

    @Test
    public void missingUserIsTheDevice() {
        assertEquals("device-7", new Credentials("app", null, null, context).getUserId());
        assertEquals("device-7", new Credentials("app", "", null, context).getUserId());
        assertEquals("user", new Credentials("app", "user", null, context).getUserId());
    }

    @Test
    public void emptyAppIdThrowsAndMissingValuesShowNA() {
        assertThrows(IllegalArgumentException.class, () -> new Credentials("", "user", "s", context));
        assertThrows(IllegalArgumentException.class, () -> new Credentials(null, "user", "s", context));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // With ANDROID_ID cleared no user id is left, the empty token also shows N/A, and the
        // padded app id is printed trimmed.
        String shown = new Credentials(" app ", null, "", context).toString();
        assertTrue(shown, shown.contains("AppId - app\nUserId - N/A\nSecurityToken - N/A"));
        shown = new Credentials("app", "user", "s", context).toString();
        assertTrue(shown, shown.endsWith("AppId - app\nUserId - user\nSecurityToken - s"));
    }
}
