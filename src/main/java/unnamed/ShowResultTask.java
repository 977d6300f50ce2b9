/*
 * Captures the controller and acknowledgement at construction; execute later hands that
 * acknowledgement to the same controller.
 */
package unnamed;

/**
 * Defers controller.showResult(ack) until the task executes.
 */
final class ShowResultTask extends Task {
    private final MessageAck ack;
    private final Controller controller;

    ShowResultTask(Controller controller, MessageAck ack) {
        this.controller = controller;
        this.ack = ack;
    }

    public final void execute() {
        controller.showResult(ack);
    }
}
