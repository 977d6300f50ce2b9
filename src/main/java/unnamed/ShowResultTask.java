package unnamed;

/**
 * Defers controller.showResult(item) until the task executes.
 */
final class ShowResultTask extends Task {
    private final Item2 item;
    private final Controller controller;

    ShowResultTask(Controller controller, Item2 item) {
        this.controller = controller;
        this.item = item;
    }

    public final void execute() {
        controller.showResult(item);
    }
}
