package unnamed;

/**
 * Slides a screen in.
 */
public final class TransitionTask extends Task {
    public TransitionTask(BaseScreen from, BaseScreen to, int start, int end) {
        // Chats
    }

    public void execute() {
        // Chats
    }
}
