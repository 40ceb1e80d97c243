package startup;

import com.beltadex.beltadex.MainActivity;

import app.dispatch.DispatchTask;

import function.PairFunction;

import kotlin.Unit;

/**
 * Hands the outcome of the archive open to the UI thread, where DispatchTask 19 attaches the
 * Flutter fragment or shows the Retry label.
 */
public final class StartupCallback implements PairFunction {
    public final int kind;
    public final MainActivity activity;

    public StartupCallback(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object handle(Object closing, Object error) {
        activity.runOnUiThread(new DispatchTask(activity, 19, error));
        return Unit.INSTANCE;
    }
}
