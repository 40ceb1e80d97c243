package function;

/** A function of two values, as the completion callbacks of the archive futures take them. */
public interface PairFunction {
    Object handle(Object first, Object second);
}
