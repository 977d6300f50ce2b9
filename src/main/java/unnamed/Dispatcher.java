package unnamed;

/**
 * Sends the status screen's choices.
 */
public interface Dispatcher {
    void setTemplate(int index, String title, String text);

    void apply(byte privacy) throws AppException;

    void applyAll() throws AppException;
}
