package app.archive;

import function.PairFunction;
import text.CompletionCallback;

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
        // and 2 both use ActivityCompletionCallback, and any other value assumes
        // CompletionCallback.
        switch( kind ) {
            case 0 -> ((ReminderReceiverCallback)delegate).handle( first, second );
            case 1 -> ((ActivityCompletionCallback)delegate).handle( first, second );
            case 2 -> ((ActivityCompletionCallback)delegate).handle( first, second );
            default -> ((CompletionCallback)delegate).handle( first, second );
        }
    }
}
