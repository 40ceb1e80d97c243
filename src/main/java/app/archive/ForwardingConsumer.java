package app.archive;

import function.PairFunction;
import startup.StartupCallback;

import java.util.function.BiConsumer;

/** Adapts a two-argument function to {@link BiConsumer}, dispatching on the kind of delegate. */
public final class ForwardingConsumer implements BiConsumer {
    public final PairFunction delegate;
    public final int kind;

    public ForwardingConsumer(PairFunction delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public void accept( Object first, Object second ) {
        // kind must match the delegate's concrete type, or a ClassCastException follows. Kinds 1
        // and 2 both use UiCallback, and any other value assumes
        // StartupCallback.
        switch( kind ) {
            case 0 -> ((ReminderReceiverCallback)delegate).handle( first, second );
            case 1 -> ((UiCallback)delegate).handle( first, second );
            case 2 -> ((UiCallback)delegate).handle( first, second );
            default -> ((StartupCallback)delegate).handle( first, second );
        }
    }
}
