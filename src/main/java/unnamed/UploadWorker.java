/*
 * Body of DiagnosticsUploader's "diag-upload" thread. It sleeps on LOCK until a context is set and
 * the pending file holds lines, then sends one batch per round (uploadRound) and backs off after a
 * failed round; startUploader's notifyAll wakes it for new work.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

public final class UploadWorker implements Runnable {
    /** Backoff after a failed round: doubled on each failure from 30 s up to 30 min. */
    private static final long FIRST_BACKOFF_MS = 30000L;
    private static final long MAX_BACKOFF_MS = 1800000L;

    @Override
    public void run() {
        long backoff = FIRST_BACKOFF_MS;
        while (true) {
            Context context;
            try {
                synchronized (DiagnosticsUploader.LOCK) {
                    while (DiagnosticsUploader.appContext == null || DiagnosticsUploader.uploading
                            || DiagnosticsUploader.countPending(DiagnosticsUploader.appContext) == 0) {
                        DiagnosticsUploader.LOCK.wait();
                    }
                    context = DiagnosticsUploader.appContext;
                }
            } catch (InterruptedException e) {
                return;
            }
            ProcessingOutcome outcome = uploadRound(context);
            if (outcome == null || outcome == ProcessingOutcome.SUCCESS || outcome == ProcessingOutcome.DROP_INVALID
                    || outcome == ProcessingOutcome.SPLIT) {
                backoff = FIRST_BACKOFF_MS;
                continue;
            }
            // UNAUTHORIZED, RATE_LIMITED and RETRY_BACKOFF leave the lines pending; the next try
            // waits, or comes earlier when startUploader wakes the thread.
            try {
                synchronized (DiagnosticsUploader.LOCK) {
                    DiagnosticsUploader.LOCK.wait(backoff);
                }
            } catch (InterruptedException e) {
                return;
            }
            backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
        }
    }

    /**
     * Sends the first batch of the pending file and applies the outcome: sent or rejected lines
     * are removed, a too-large batch is sent in halves, other outcomes keep the lines. Returns the
     * outcome, or null when another round is running or nothing is pending.
     */
    public static ProcessingOutcome uploadRound(Context context) {
        synchronized (DiagnosticsUploader.LOCK) {
            if (DiagnosticsUploader.uploading) return null;
            DiagnosticsUploader.uploading = true;
        }
        try {
            ArrayList entries = DiagnosticsUploader.readEntries(DiagnosticsUploader.pendingFile(context));
            if (entries.isEmpty()) {
                // No line of the file parses: they can never be sent.
                synchronized (DiagnosticsUploader.LOCK) {
                    int lines = DiagnosticsUploader.countPending(context);
                    if (lines > 0) DiagnosticsUploader.dropSent(context, lines);
                }
                return null;
            }
            ProcessingOutcome outcome = DiagnosticsUploader.upload(entries);
            if (outcome == ProcessingOutcome.SUCCESS || outcome == ProcessingOutcome.DROP_INVALID) {
                synchronized (DiagnosticsUploader.LOCK) {
                    DiagnosticsUploader.dropSent(context, entries.size());
                }
            } else if (outcome == ProcessingOutcome.SPLIT) {
                DiagnosticsUploader.uploadWithSplit(context, entries);
            }
            return outcome;
        } finally {
            DiagnosticsUploader.finishUpload();
        }
    }
}
