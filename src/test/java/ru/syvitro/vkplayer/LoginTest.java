/*
 * Checks sign-in: from cleared prefs, a tap on login_vk stores VkStub's token and user id, opens
 * the main screen and finishes. With no network, only a toast appears and no dialog opens.
 */
package ru.syvitro.vkplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.syvitro.vkplayer.activity.LoginActivity;
import ru.syvitro.vkplayer.activity.MainActivity;

public class LoginTest extends AppTest {

    @Test
    public void signingInStoresTheTokenAndOpensTheMainScreen() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Clears the prefs AppTest wrote, so the activity starts signed out.
        preferences.edit().clear().commit();
        LoginActivity activity = launch(LoginActivity.class, null);

        activity.findViewById(R.id.login_vk).performClick();

        Intent[] next = new Intent[1];
        // A one-element array holds the started intent, since the lambda can only capture
        // effectively final locals.
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(stub.token, preferences.getString("ACCESS_TOKEN", null));
        assertEquals(stub.userId, preferences.getString("USER_ID", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkOnlyAToastIsShown() {
        // A null active network makes the connectivity check fail.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity activity = launch(LoginActivity.class, null);

        activity.findViewById(R.id.login_vk).performClick();

        assertEquals(app.getString(R.string.message_network), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
