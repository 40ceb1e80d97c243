/*
 * Registers itself as the handler of the oauth channel when constructed, and serves requestToken
 * from the device's accounts. The open request is kept in two shared fields: pendingResult holds
 * the caller's result and cancellationSignal marks which getAuthToken call owns it. The token
 * callback runs on the main looper. It answers only while its own signal is still the stored one.
 * finishWithError clears both fields, so a callback that arrives later finds a different signal
 * and returns without answering.
 */
package app.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.beltadex.beltadex.MainActivity;

import app.channel.ChannelHandler;
import app.channel.Result;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import messaging.MessageChannel;
import messaging.MethodCall;
import messaging.MethodCallHandler;

/**
 * The sign-in channel: requestToken {accountType, scope} answers {account, token} from the
 * device's AccountManager. One request is open at a time, and it is answered exactly once.
 */
public final class OAuthSession implements MethodCallHandler {
    public final MainActivity activity;
    public final ChannelHandler channel;
    public Result pendingResult;
    public CancellationSignal cancellationSignal;

    public OAuthSession(MainActivity activity, MessageChannel messenger) {
        this.activity = activity;
        this.channel = new ChannelHandler(messenger, "com.beltadex.beltadex/oauth");
        this.channel.setMethodHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if (!call.method.equals("requestToken")) {
            result.notImplemented();
            return;
        }
        // A second requestToken while one is waiting is refused, so the stored result is never
        // overwritten.
        if (pendingResult != null) {
            result.error("oauth_busy", "A sign-in request is already open.", null);
            return;
        }
        AccountManager manager = AccountManager.get(activity);
        Account[] accounts = manager.getAccountsByType(call.argument("accountType"));
        if (accounts.length == 0) {
            result.error("oauth_no_account", "No account of this type is on the device.", null);
            return;
        }
        // When several accounts of the type exist, only the first returned by AccountManager is
        // used.
        Account account = accounts[0];
        CancellationSignal signal = new CancellationSignal();
        // Both fields are stored before getAuthToken is called, so the callback finds them once it
        // is delivered.
        pendingResult = result;
        cancellationSignal = signal;
        AccountManagerFuture<Bundle> future = manager.getAuthToken(account, call.argument("scope"), null, activity, done -> {
            // A request that was cancelled or answered already has no pending result left.
            if (cancellationSignal != signal) {
                return;
            }
            try {
                // getResult throws when the request was cancelled or authentication failed; the
                // catch turns that into oauth_failed.
                String token = done.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                Result pending = pendingResult;
                // The fields are cleared before answering, so a new request can start at once.
                pendingResult = null;
                cancellationSignal = null;
                pending.success(MapsKt.mapOf(new Pair<>("account", account.name), new Pair<>("token", token)));
            } catch (Exception error) {
                finishWithError("oauth_failed");
            }
        }, new Handler(Looper.getMainLooper()));
        // Cancelling this signal cancels the AccountManager future; the callback then no longer
        // answers once the fields have moved on.
        signal.setOnCancelListener(() -> future.cancel(true));
    }

    /** Answers the open request, if any, with the error code; later calls do nothing. */
    public void finishWithError(String code) {
        Result pending = pendingResult;
        pendingResult = null;
        cancellationSignal = null;
        if (pending != null) {
            pending.error(code, "The sign-in request ended without a token.", null);
        }
    }
}
