/*
 * When run, clears the screen's busy flag and puts the error's message into its message text; mode
 * 0 selects the discover wording and any other mode the inspect wording.
 */
package unnamed;

/**
 * Shows a discover or inspect failure on the screen, unless the screen
 * has since been closed.
 */
public final class FailureReportTask implements Runnable {

	public final int mode;

	public final GatewayScreen screen;
	public final Exception error;

	public FailureReportTask(GatewayScreen screen, Exception error, int mode) {
		this.mode = mode;
		this.screen = screen;
		this.error = error;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0: {
				// On a closed screen nothing changes, not even busy.
				if (!screen.closing) {
					screen.busy = false;
					screen.ethernetStatus.setText("Discover failed: " + error.getMessage());
				}
			}
			break;
			default: {
				if (!screen.closing) {
					screen.busy = false;
					screen.ethernetStatus.setText("Inspect failed: " + error.getMessage());
				}
			}
			break;
		}
	}
}
