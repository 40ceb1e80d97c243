package app.dispatch;

/**
 * Carries only a message, which is passed unchanged to ConfigHolder.
 */
public final class MessageException extends ConfigHolder {
    public MessageException(String message) {
        super(message);
    }
}
