// Stand-in for a type of DataStore that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package store;

import app.channel.ChannelHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import scope.ScopeProvider;

public class CollectorAdapter implements Function1<Throwable, Unit> {
    public CollectorAdapter(ScopeProvider onComplete, ChannelHandler owner) {
    }

    @Override
    public Unit invoke(Throwable cause) {
        return Unit.INSTANCE;
    }
}
