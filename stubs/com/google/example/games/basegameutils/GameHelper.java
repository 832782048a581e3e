// Stand-in for the games helper of Google Play game services: signs in the account that the
// device's account chooser gives back, and tells its listener on the main looper.
package com.google.example.games.basegameutils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.GamesClient;

/**
 * Signs in through the system account chooser rather than through Play services, then passes the
 * chosen account name to the games client's connect.
 */
public class GameHelper {

    public interface GameHelperListener {
        void onSignInSucceeded();

        void onSignInFailed();
    }

    private static final int RC_SIGN_IN = 9001;

    private final GamesClient client = new GamesClient();
    private Activity activity;
    private GameHelperListener listener;
    private String account;

    public GameHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The client flags and scopes are ignored in this stub, unlike the library, which builds only
     * the clients that the flags name.
     */
    public void setup(GameHelperListener listener, int clients, String... scopes) {
        this.listener = listener;
    }

    public GamesClient getGamesClient() {
        return client;
    }

    public void beginUserInitiatedSignIn() {
        activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                new String[] {"com.google"}, null, null, null, null), RC_SIGN_IN);
    }

    public void signOut() {
        account = null;
        client.disconnect();
    }

    public void reconnectClients(int clients) {
        client.disconnect();
        connect();
    }

    public void onStart(Activity activity) {
        this.activity = activity;
        connect();
    }

    public void onStop() {
        client.disconnect();
    }

    public void onActivityResult(int request, int response, Intent data) {
        if (request != RC_SIGN_IN)
            return;
        account = response == Activity.RESULT_OK && data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        connect();
    }

    private void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    listener.onSignInFailed();
                } else {
                    client.connect(account);
                    listener.onSignInSucceeded();
                }
            }
        });
    }
}
