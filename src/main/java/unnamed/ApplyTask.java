/*
 * Task whose execute passes the stored record to the static Controller.applyRecord together with
 * its controller.
 */
package unnamed;

final class ApplyTask extends Task {
    private final Record record;
    private final Controller controller;

    ApplyTask(Controller controller, Record record) {
        this.controller = controller;
        this.record = record;
    }

    public final void execute() {
        Controller.applyRecord(controller, record);
    }
}
