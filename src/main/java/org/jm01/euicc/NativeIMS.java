/*
 * Runs the packaged native engine as a child process and talks to it with one JSON object per line
 * on stdin and stdout, turning its replies into status text, a six-step connection chain, call and
 * DTMF state and an SMS transcript. start() takes the exclusive card lease and queues register()
 * on a single-thread executor. register() spawns the process, sends a start envelope, then loops
 * over the engine's lines: it answers "rpc" requests through the CardBridge and routes events to
 * sharedEvent and consume. The UI-facing command, sendDtmf and sendSms write through writeMessage,
 * which needs the writer that register() sets. Ending the reading loop, stop() and close() all
 * lead to release(), which clears call state, kills the process, closes the bridge and returns the
 * lease.
 */
package org.jm01.euicc;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SmsEntry;
import unnamed.MessageLog;
import unnamed.StringPair;
import unnamed.PassportGate;
import unnamed.CallbookStore;
import unnamed.VoiceCallAudio;
import unnamed.ResourceHandle;
import unnamed.SimCatUtils;
import unnamed.CardBridge;
import unnamed.LocaleStrings;

/**
 * Drives the shared native engine process over a line-based JSON stdio session.
 * Card access and the voice channel are served through the card bridge callbacks.
 */
public final class NativeIMS {
    /**
     * The preference file and key hold the auto-record flag. ownsLease is set only when start()
     * acquired the card lease, so release() returns only a lease this object took.
     */
    private static final String PREFS="calling", PREF_AUTO_RECORD="rec.autoRecord";    private final BleCardService service; private boolean ownsLease;
    /**
     * The single-thread executor runs the self-test and register() one after the other.
     * workerActive stays true while either runs, and start() and selfTest() wait or refuse while
     * it is set. commands is null outside a live session, which writeMessage reports as "engine
     * closed".
     */
    private final ExecutorService control=Executors.newSingleThreadExecutor(); private volatile Process process;    private volatile BufferedWriter commands; private volatile CardBridge activeCallbacks; private volatile boolean running,ready,workerActive;
    private volatile boolean speakerphoneOn;
    /**
     * closed is set by close() and makes start() refuse from then on. Starts less than 1500 ms
     * apart are refused.
     */
    private boolean closed; private static final long START_COOLDOWN_MS=1500;
    /**
     * lastStart is the elapsedRealtime of the last accepted start, or 0 before the first.
     * explicitStop tells release() to disconnect the card as well as return the lease.
     */
    private long lastStart; private boolean explicitStop;
    private ResourceHandle media;
    /**
     * finishedCalls remembers up to 64 ended call ids so that late CALL_EVENT lines for them are
     * dropped. callId is "" when no call is tracked.
     */
    private final LinkedHashSet<String> finishedCalls=new LinkedHashSet<>(); private volatile String state="Not registered",callId="";
    /**
     * The newest unrecognized engine line or unknown event code; explainFailure quotes it as its
     * last fallback.
     */
    private volatile String lastDiagnostic="";
    /**
     * The six newest diagnostic lines, each cut to 160 characters. The deque is guarded by its own
     * monitor rather than this object's.
     */
    private final ArrayDeque<String> diagnostics=new ArrayDeque<>();
    /**
     * callPhase is "idle", "incoming", "answering", "outgoing", "ringing" or "active", and
     * callActive() counts every value except "idle" as a call in progress. carrier is reset to ""
     * on start and on release.
     */
    private volatile String callPhase="idle",incomingPeer="",carrier="";
    /* Path of the last recording the engine reported, and the last CALL_STATS payload
     * (JSON string). Both are volatile so UI polls read a fresh value without blocking
     * on the engine's IO thread. */
    private volatile String lastRecordingPath="",lastRecordingStats="";
    /* Bounded SMS transcript shared with the message list; status carries one SMS status line. */
    private final MessageLog sms=new MessageLog(); private volatile String smsStatus="SMS ready";    private final ArrayDeque<StringPair> pendingDtmfQueue=new ArrayDeque<>();
    /**
     * dtmfHistory keeps at most the last 32 digits sent. dtmfStatus is "", "pending", "delivered"
     * or "rejected", and dtmfDigit is the digit it refers to.
     */
    private final StringBuilder dtmfHistory=new StringBuilder(); private volatile String dtmfStatus="",dtmfDigit="";
    /**
     * smsSeq keeps SMS references distinct even when two are built in the same millisecond.
     * audioOpen and micOpen mirror the engine's last audio report.
     */
    private int smsSeq;  private volatile boolean audioOpen, micOpen;
    /* Automatic call recording is opt-in: the engine records a call only when the
     * config key "call_record" is sent at start. Default off; loaded from and persisted
     * to the "rec.autoRecord" preference. */
    private volatile boolean recordEnabled;

    /* IMS connection-establishment chain, started by an explicit Register. The ordered
     * steps only advance on signals from the engine; a failure is marked at the last
     * step reached. */
    public static final int CHAIN_STEPS=6;
    /**
     * Per-step display values returned by chainStates().
     */
    public static final int CHAIN_LOCKED=0,CHAIN_ACTIVE=1,CHAIN_DONE=2,CHAIN_ERROR=3;
    /**
     * chainStage is -1 when no chain runs, 0 to 5 for the step in progress, and 6 (CHAIN_STEPS)
     * once every step is done.
     */
    private int chainStage=-1; private boolean chainFailed;
    /** Reset or start the chain for a new session. */
    private synchronized void chainReset(){ chainStage=-1; chainFailed=false; }
    /**
     * start() calls this, so the first step shows as active as soon as a session is requested.
     */
    private synchronized void chainStart(){ chainStage=0; chainFailed=false; }
    /**
     * The stage only moves forward, so a late or repeated signal for an earlier step cannot rewind
     * it. Targets above 6 are clamped to 6.
     */
    private synchronized void chainAdvanceTo(int step){ if(step>chainStage) { chainStage=Math.min(step,CHAIN_STEPS);} }
    /**
     * Nothing happens when no chain is running, so a stray registered signal after stop() does not
     * mark the chain complete.
     */
    private synchronized void chainFinish(){ if (chainStage>=0) { chainStage=CHAIN_STEPS; chainFailed=false;} }
    /** Mark failure at the LAST step we actually reached (never a step we have no signal for). */
    private synchronized void chainFail(){ int failAt=chainStage; if (failAt<0) { return;} if (failAt>=CHAIN_STEPS) { chainStage=CHAIN_STEPS-1;} chainFailed=true; }
    /** Per-step state: DONE before the current step, ACTIVE or ERROR at it, LOCKED after it. */
    public synchronized int[] chainStates(){
        // Worked cases: stage 3, not failed, gives DONE, DONE, DONE, ACTIVE, LOCKED, LOCKED. Stage
        // 6 gives all DONE. After chainFail at stage 6, the stage drops to 5 with the failed flag
        // set, so only the last step shows ERROR. Stage -1 gives all LOCKED.
        int[] result=new int[CHAIN_STEPS];
        int failAt=chainStage;
        for (int idx=0; idx<CHAIN_STEPS; idx++) {
            if (idx<failAt) { result[idx]=CHAIN_DONE;} else if (idx==failAt) { result[idx]=chainFailed?CHAIN_ERROR:CHAIN_ACTIVE;} else { result[idx]=CHAIN_LOCKED;}
        }
        return result;
    }

    /** Handles one engine line; SMS events arrive here as "SMS_EVENT {json}". */
    private synchronized void consume(String line) throws JSONException {
        // Lines that arrive after release() has cleared running are ignored. The substring offsets
        // match the tag lengths: "CALL_EVENT " and "CALL_MEDIA " are 11 characters, "SMS_EVENT "
        // is 10.
        if(!running) {return;}
        // READY completes the chain. NOT_READY pushes the chain to at least step 5, marks it
        // failed there, and builds the status from explainFailure over the collected diagnostics.
        if(line.startsWith("READY ")){ready=true;chainFinish();state="Standalone on-device IMS registered (200); waiting for an outgoing or incoming call";}
        else if(line.startsWith("NOT_READY ")){ready=false;chainAdvanceTo(5);chainFail();state="On-device IMS connection dropped: "+explainFailure()+"; register again manually";}
        else if(line.startsWith("CALL_EVENT ")){
            // A malformed payload throws JSONException out of consume to its caller.
            JSONObject event=new JSONObject(line.substring(11));
            String phase=event.optString("state");String id=event.optString("id");
            // Ids that are empty, longer than 64 characters or already finished are dropped, so a
            // repeated end event cannot reopen or close a call again.
            if(id.isEmpty()||id.length()>64||finishedCalls.contains(id)) {return;}
            // An incoming event is accepted only when no call is in progress, and it then becomes
            // the tracked call. Every other phase must name the tracked call while that call is
            // still active.
            if(phase.equals("incoming")){if(callActive()) {return;}callId=id;}
            else if(!id.equals(callId)||!callActive()) {return;}
            switch(phase){
                // The peer is added to the recent-call list, and the incoming notification is
                // keyed by this id. notificationCommand later compares against that id.
                case "incoming"->{incomingPeer=event.optString("peer").trim();callPhase=phase;CallbookStore.addRecent(service,incomingPeer);state=incomingPeer.isEmpty()?"Phone call: incoming":"Phone call: incoming ("+incomingPeer+")";service.calls.showIncomingCall(id,incomingPeer);}
                // Progress events count only after command("call_dial") has set the phase to
                // outgoing, so they cannot turn an incoming or connected call back into dialing.
                case "outgoing","ringing"->{if(!callPhase.equals("outgoing")&&!callPhase.equals("ringing")) {return;}callPhase=phase;state="Phone call: dialing / ringing";}
                // Connecting dismisses the incoming-call notification, whichever direction the
                // call had.
                case "active","connected"->{callPhase="active";service.calls.close();state="Phone call connected; audio status is confirmed separately";}
                case "ended","failed","rejected","declined"->{
                    finishedCalls.add(id);
                    // LinkedHashSet iterates in insertion order, so the first element is the
                    // oldest id. Removing it keeps the set at 64 entries.
                    if(finishedCalls.size()>64) {finishedCalls.remove(finishedCalls.iterator().next());}
                    /* Only known error codes are shown; anything else becomes "unknown". */
                    String error=event.optString("error");
                    // Codes kept are "sip_" plus a number from 300 to 699, and the listed names.
                    // For example, "sip_486" stays, while "sip_200" or a missing key (optString
                    // gives "") becomes "unknown".
                    if(error==null||(!error.matches("sip_[3-6][0-9]{2}")&&!Arrays.asList("not_protected","send_failed","invalid_number","unsupported_codec","busy","codec_unavailable","sip_timeout","no_sdp_answer").contains(error))) {error="unknown";}
                    // Only a plain "ended" without a recognized error counts as a normal end. For
                    // example, "ended" with "busy", or "rejected" with any error, reports a
                    // failure.
                    boolean failed=!(phase.equals("ended")&&error.equals("unknown"));
                    // DTMF state, call identity, host audio and the notification are all cleared
                    // before the final status text is written.
                    resetDtmfState();callId="";incomingPeer="";callPhase="idle";closeHostAudio();service.calls.close();
                    state=failed?"Call failed ["+error+"]; no automatic redial":"Phone call ended; IMS status follows the registration flag";
                }
                // Unknown phases that pass the id checks change nothing.
                default->{}
            }
        }
        else if(line.startsWith("CALL_MEDIA ")){JSONObject media=new JSONObject(line.substring(11));audioOpen=media.optBoolean("audio");micOpen=media.optBoolean("mic");if(callActive()){state=audioOpen&&micOpen?"Phone audio device opened; two-way sound requires a real call to confirm":"Phone audio not ready or stopped";}}
        else if(line.startsWith("CALL record=")){if(line.startsWith("CALL record=started path=")){lastRecordingPath=line.substring(25).trim();}else if(line.startsWith("CALL record=stopped path=")){int framesAt=line.indexOf(" frames=");if(framesAt>25) {lastRecordingPath=line.substring(25,framesAt).trim();}}}
        else if(line.startsWith("SMS_EVENT ")){JSONObject event=new JSONObject(line.substring(10));String type=event.optString("type");String smsState=event.optString("state");String error=event.optString("error");sms.recordMessage(type,event.optString("id"),event.optString("peer"),event.optString("text"),smsState);if("in".equals(type)){smsStatus="SMS received in the app thread";}else if("out".equals(type)){smsStatus=smsOutcome(smsState,error);}}
        else if(line.startsWith("CALL_STATS ")){try{JSONObject stats=new JSONObject(line.substring(11));String path=stats.optString("mixed_path");if(path.isEmpty()) {path=stats.optString("path");}if(!path.isEmpty()) {lastRecordingPath=path;}lastRecordingStats=stats.toString();}catch(Exception ignored){}}
        else{noteDiagnostic(line);}
    }

    /**
     * The auto-record preference is read once here; later changes go through setRecordEnabled.
     */
    public NativeIMS(BleCardService service){this.service=service; recordEnabled=autoRecordPreferred(service); }

    private static boolean autoRecordPreferred(BleCardService service) {
        // Any runtime failure while reading preferences falls back to recording off.
        try { return service.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PREF_AUTO_RECORD, false); } catch (RuntimeException ignored) { return false; }
    }

    /** True when the SMS status line or the newest outgoing message shows a failure; cheap enough to call from the main thread. */
    public synchronized boolean hasSmsFailure(){
        // The lower-cased status is matched against the validation and failure texts that sendSms
        // and smsOutcome produce.
        String status=smsStatus==null?"":smsStatus.toLowerCase(Locale.ROOT);
        if(status.startsWith("sms failed")||status.startsWith("sms not acknowledged")||status.contains("rejected")||status.contains("not registered")||status.contains("not accepting sms")||status.contains("could not be written")||status.contains("enter a mobile number")||status.contains("type a message")||status.contains("too long")) {return true;}
        // The entries are copied under the log's own lock, so the scan below does not hold that
        // lock.
        ArrayList<SmsEntry> entries;synchronized(sms){entries=new ArrayList<>(sms.entries);}
        // Only the newest outgoing entry decides: "failed", "timeout" or "rejected" gives true.
        // Any other status on it, or no outgoing entry at all, gives false.
        for(int i=entries.size()-1;i>=0;i--){SmsEntry entry=entries.get(i);if(entry.outgoing){return "failed".equals(entry.status)||"timeout".equals(entry.status)||"rejected".equals(entry.status);}}
        return false;
    }

    public String status(){return state;}
    public boolean running(){return running;}
    /** The bounded conversation log the message manager's list reads (read-only). */
    public MessageLog smsLog(){return sms;}
    /** Last SMS status line for the messages tab. */
    public String smsStatus(){return smsStatus;}
    /** Which help section fits the current failure, or null when nothing failed. */
    public synchronized String callDocAnchor() {
        // The help section is chosen from the current status text. Audio is checked first, then
        // call problems, then connection problems.
        String pm0=state==null?"":state.toLowerCase(Locale.ROOT);
        if (pm0.contains("audio unavailable")||pm0.contains("audio not ready")) {
            return "audio"; }
        if (pm0.contains("call failed")||pm0.contains("invalid number")||pm0.contains("command rejected")||pm0.contains("not acknowledged")) {
            return "call"; }
        if (chainFailed||pm0.contains("failed")||pm0.contains("dropped")||pm0.contains("incomplete")||pm0.contains("connection ended")||pm0.contains("unavailable")) {
            String evidence=diagnosticSummary().toLowerCase(Locale.ROOT);
            // Authentication evidence in the diagnostics, or a chain that reached step 3
            // (authenticating), selects registration help. Otherwise the ePDG section is chosen.
            // For example, "Session failed" at stage 2 with no 401 or 403 in the log gives "epdg".
            return(evidence.contains("401")||evidence.contains("403")||evidence.contains("404")||evidence.contains("epdg_auth_rejected")||evidence.contains("epdg auth failed")||evidence.contains("usim")||evidence.contains("aka")||chainStage>=3)?"register":"epdg";}
        return null;
    }
    public String carrier(){return carrier;}
    public boolean ready(){return ready;}
    /**
     * busy() reports workerActive, so it is true during a self-test as well as during a session.
     */
    public boolean busy(){return workerActive;}
    public boolean audioOpen(){return audioOpen;}
    public boolean microphoneOpen(){return micOpen;}
    public boolean recordEnabled(){return recordEnabled;}
    /** Recording toggle: takes effect on the NEXT start — a running engine is not
     * retuned mid-session, the setting is persisted so the next start picks it up. */
    public void setRecordEnabled(boolean enabled){recordEnabled=enabled;try{service.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit().putBoolean(PREF_AUTO_RECORD,enabled).commit();}catch(RuntimeException ignored){}}
    /** Last resolved on-device recording path, or "" when none. */
    public String lastRecordingPath(){return lastRecordingPath;}
    /** The last recording's CALL_STATS payload (JSON string), or "" when none. */
    public String lastRecordingStats(){return lastRecordingStats;}
    /** The private recordings directory (shown so the operator can retrieve files). */
    public File recordingDirectory(){ File ext=service.getExternalFilesDir("recordings"); return ext!=null?ext:new File(service.getFilesDir(),"recordings"); }
    /** Call metadata for the shared incoming/in-call notification. */
    public String callId(){return callId;}
    public String incomingPeer(){return incomingPeer;}
    /** Display label for a peer number, falling back to the localized unknown-caller text. */
    public static String formatPeer(String peer,LocaleStrings x){ if(peer==null)    { return x.translate("calls.unknownCaller");} String p=peer.trim(); return p.isEmpty()||"unknown".equalsIgnoreCase(p)?x.translate("calls.unknownCaller"):p;}
    public boolean incoming(){return callPhase.equals("incoming");}
    public boolean inCall(){return "active".equals(callPhase);}
    /** True while any call is in progress in either direction, connected or not. */
    public boolean callActive(){return Arrays.asList("incoming","answering","outgoing","ringing","active").contains(callPhase);}
    /**
     * DTMF is allowed while ringing as well as when connected.
     */
    public boolean inCallForDtmf(){return "active".equals(callPhase)||"ringing".equals(callPhase);}
    public boolean speakerphoneOn(){return speakerphoneOn;}
    /**
     * The bridge is locked while its audio channel is read and rerouted. With no active bridge,
     * only the flag is stored.
     */
    public synchronized void setSpeakerphone(boolean on){speakerphoneOn=on;CardBridge bridge=activeCallbacks; if(bridge!=null) { synchronized(bridge){VoiceCallAudio channel=bridge.audio; if(channel!=null)    { channel.setSpeakerphoneRoute(on);}}}}
    public synchronized boolean toggleSpeakerphone(){setSpeakerphone(!speakerphoneOn); return speakerphoneOn;}
    private synchronized void resetDtmfState(){pendingDtmfQueue.clear();dtmfHistory.setLength(0);dtmfStatus="";dtmfDigit="";}
    /**
     * Returns true when the request id belongs to a queued digit, so the caller does not treat it
     * as a call command. Code 1 drops that digit and marks it rejected; other codes leave it
     * queued for the 2100 and 2101 delivery events.
     */
    private synchronized boolean handleDtmfQueued(String request,int code){if(request==null||request.isEmpty()){return false;}for(StringPair p:pendingDtmfQueue){if(request.equals(p.first)){if(code==1){pendingDtmfQueue.remove(p);dtmfDigit=p.second;dtmfStatus="rejected";Log.w("SIMCAT_DTMF","engine queue rejected "+p.second);}return true;}}return false;}

    /**
     * workerActive is set before the task is queued, so a start() arriving meanwhile waits or
     * refuses.
     */
    public synchronized void selfTest(){if(!PassportGate.DEFAULT.isValid()||running||workerActive){return;}workerActive=true;control.execute(this::runSelfTest);}
    /**
     * The test passes only if the engine exits with 0 within 10 s and its first stdout line
     * matches exactly. A start failure or timeout reports the engine as unavailable. A process
     * still alive afterwards is destroyed, and the interrupt flag is restored.
     */
    private void runSelfTest(){Process p=null;int code=1;try{p=new ProcessBuilder(executable(),"--selftest").start();if(!p.waitFor(10,TimeUnit.SECONDS)){throw new IOException("selftest timeout");}code=p.exitValue();try(BufferedReader r=new BufferedReader(new InputStreamReader(p.getInputStream()))){String line=r.readLine();state=code==0&&"SIMCAT_ANDROID_ENGINE_SELFTEST 1".equals(line)?"Shared engine self-test passed":"Shared engine self-test failed";}}catch(IOException|InterruptedException e){state="Shared engine unavailable";if(e instanceof InterruptedException) {Thread.currentThread().interrupt();}}finally{if(p!=null&&p.isAlive()) {p.destroy();}workerActive=false;}}

    public synchronized void start(){
        if(!PassportGate.DEFAULT.isValid()){state="Passport required";return;}
        // The loop polls up to 40 times at 100 ms, about four seconds, and stops early if close()
        // runs.
        if(closed||running||workerActive){
            /* Wait up to four seconds for a previous session or self-test to finish, so
             * two engines never run at once. */
            for(int i=0;workerActive&&i<40&&!closed;i++){try{wait(100);}catch(InterruptedException e){Thread.currentThread().interrupt();break;}}
            // The state is checked again after the wait, because the previous worker may still be
            // active or a session may be running.
            if(closed||running||workerActive){state="An on-device IMS session is ending or self-testing; try again in a moment";return;}
        }
        /* Cooldown between starts; there is no automatic retry. */
        long nowMs=SystemClock.elapsedRealtime();
        // For example, a start 1200 ms after the previous one is refused; lastStart of 0 means
        // there was no previous start.
        if(nowMs-lastStart<START_COOLDOWN_MS&&lastStart!=0){state="Wait a moment before starting again (protects registration; no auto-retry)";return;}
        if(service.activeCard==null||!service.activeCard.isConnected()){state="Connect & read the current card first";return;}
        // If another holder has the lease, the session is refused before any flag is changed.
        try{service.lease.acquireExclusive();}catch(IllegalStateException e){state="The card is in use by a read or the on-device bridge; turn it off and try again later";return;}
        // Flags are set before the worker is queued, so status polls and a second start() see the
        // session at once. Call ids finished in an earlier session are forgotten.
        ownsLease=true;finishedCalls.clear();running=true;ready=false;workerActive=true;lastStart=nowMs;carrier="";audioOpen=false;micOpen=false;chainStart();state="Reading USIM identity on the phone…";control.execute(this::register);
    }
    /**
     * The engine ships as a file in the app's native library directory and is run directly as an
     * executable.
     */
    private String executable()throws IOException{File f=new File(service.getApplicationInfo().nativeLibraryDir,"libsimcat-engine.so");if(!f.isFile()) {throw new IOException("shared engine missing");}return f.getAbsolutePath();}
    /**
     * Each message is one line of JSON flushed at once, because the engine reads line by line.
     * Holding the lock keeps UI commands and rpc replies from interleaving.
     */
    private synchronized void writeMessage(JSONObject value)throws IOException{if(commands==null){throw new IOException("engine closed");}commands.write(value.toString());commands.newLine();commands.flush();}
    /**
     * The bridge is closed by try-with-resources after release() runs. The process and writer are
     * set up under the monitor, so stop() or release() cannot slip in halfway. The working
     * directory is the parent of the recording directory, and "call_record" is sent only when
     * recording is enabled.
     */
    private void register(){try(CardBridge bridge=new CardBridge(service)){activeCallbacks=bridge;Process executing;synchronized(this){if(!running||closed||!PassportGate.DEFAULT.isValid()){return;}ProcessBuilder builder=new ProcessBuilder(executable());File archive=recordingDirectory().getParentFile();if(archive!=null) {builder.directory(archive);}executing=builder.start();process=executing;commands=new BufferedWriter(new OutputStreamWriter(executing.getOutputStream(),StandardCharsets.UTF_8));JSONObject config=new JSONObject();if(recordEnabled) {config.put("call_record","1");}
        // The loop ends on end of stream or when running is cleared. A line over 32768 characters
        // or an unknown kind ends the session through the catch. A code-1 "queued" reply that is
        // not a DTMF request rejects the command and drops the call if the ids match. "result"
        // closes the engine's stdin so it can exit. release() runs before workerActive is cleared.
        JSONObject envelope=new JSONObject();envelope.put("kind","start");envelope.put("config",config);writeMessage(envelope);}try(BufferedReader reader=new BufferedReader(new InputStreamReader(executing.getInputStream(),StandardCharsets.UTF_8))){for(String line;running&&(line=reader.readLine())!=null;){if(line.length()>32_768) {throw new IOException("engine frame limit");}JSONObject message=new JSONObject(line);switch(message.optString("kind")){case"rpc"->writeMessage(bridge.handleRequest(message));case"event"->sharedEvent(message.optInt("code"),message.optString("number"));case"sms"->consume("SMS_EVENT "+message.getJSONObject("sms").toString());case"queued"->{String qid=message.optString("request");if(!handleDtmfQueued(qid,message.optInt("code"))){if(message.optInt("code")==1){state="Command rejected";smsStatus="Command rejected";if(qid.equals(callId)){callPhase="idle";callId="";}}}}case"result"->{int result=message.optInt("code");state=result==0?"Shared engine stopped":"Shared engine session failed";executing.getOutputStream().close();}default->throw new IOException("unknown engine event");}}}}catch(IOException|JSONException exception){if(running) {state="Shared engine connection ended; retry manually";}} finally{try{release();}finally{workerActive=false;}} }
    /**
     * Resets the audio flags and the speakerphone flag, stops the bridge's audio and turns off the
     * service microphone.
     */
    private void closeHostAudio(){audioOpen=false; micOpen=false; speakerphoneOn=false; CardBridge bridge=activeCallbacks; if(bridge!=null) {bridge.stopAudio();} service.disableMicrophone();}
    /**
     * Codes 1 to 3 advance the chain to steps 0, 2 and 3, and 4 finishes it. Codes 5 to 8 and 13
     * drive call progress; 15 is an incoming call that gets a fresh UUID as its id because only a
     * number arrives. 9 fails the chain at its current step. 2100 and 2101 resolve the oldest
     * pending DTMF digit in first-in order. Any other code becomes lastDiagnostic.
     */
    private synchronized void sharedEvent(int event,String number){switch(event){case 1->{chainAdvanceTo(0);state="Reading card";}case 2->{chainAdvanceTo(2);state="Connecting";}case 3->{chainAdvanceTo(3);state="Authenticating";}case 4->{ready=true;chainFinish();state="Registered";}case 5->{resetDtmfState();incomingPeer="";callPhase="outgoing";state="Dialing";}case 6->{callPhase="ringing";state="Ringing";}case 7->{callPhase="active";service.calls.close();state=incomingPeer.isEmpty()?"Call active":"Call active · "+incomingPeer;}case 8->{resetDtmfState();callPhase="idle";callId="";incomingPeer="";closeHostAudio();service.calls.close();state="Call ended";}case 9->{resetDtmfState();ready=false;incomingPeer="";closeHostAudio();chainFail(); state="Session failed";}case 10->{resetDtmfState();ready=false;incomingPeer="";closeHostAudio(); state="Stopped";}case 11->{audioOpen=true;micOpen=true;}case 12->{closeHostAudio();state="Audio unavailable";}case 15->{resetDtmfState();incomingPeer=number==null?"":number.trim();callId=java.util.UUID.randomUUID().toString();callPhase="incoming";CallbookStore.addRecent(service,incomingPeer);service.calls.showIncomingCall(callId,incomingPeer);state=incomingPeer.isEmpty()?"Incoming call":"Incoming call: "+incomingPeer;}case 13->{resetDtmfState();callPhase="idle";callId="";incomingPeer="";closeHostAudio();service.calls.close();state="Call failed";} case 2100->{StringPair p=pendingDtmfQueue.pollFirst();if(p!=null) dtmfDigit=p.second;dtmfStatus="delivered";Log.w("SIMCAT_DTMF","wire: sent "+dtmfDigit);}case 2101->{StringPair p=pendingDtmfQueue.pollFirst();if(p!=null) dtmfDigit=p.second;dtmfStatus="rejected";Log.w("SIMCAT_DTMF","wire: not sent ("+dtmfDigit+")");}default->lastDiagnostic="Engine diagnostic "+event;}}
        /**
         * A non-null partial identity gives the short retry text. Otherwise the engine's exit code
         * is included.
         */
        private static String probeFailure(int code,JSONObject probe){if(probe!=null){return "Identity read incomplete (partial identity read); read again and retry";}return "Could not read the USIM identity (engine exit code "+code+"); common causes: card not seated firmly, PIN locked, or the card has no USIM application (2G-only cards cannot do AKA), or the reader session is held by another page. Replug or reconnect, then retry manually.";}

    /**
     * Blank lines and "CALL " lines are skipped. Keywords advance the chain: IKE selection moves
     * it to step 3, EAP success to 4, and child SA, ESP verification or a final SIP status to 5.
     */
    private void noteDiagnostic(String line){String trimmed=line.trim();if(trimmed.isEmpty()||trimmed.startsWith("CALL ")) {return;}Log.w("SIMCAT_ENGINE",trimmed);lastDiagnostic=trimmed;synchronized(diagnostics){diagnostics.addLast(trimmed.length()>160?trimmed.substring(0,160):trimmed);while(diagnostics.size()>6) {diagnostics.removeFirst();}}String evidence=trimmed.toLowerCase(Locale.ROOT);if(evidence.contains("ike selected")||evidence.contains("floated ike")) {chainAdvanceTo(3);}
if(evidence.contains("eap-success")||evidence.contains("eap success")||evidence.contains("epdg auth verified")) {chainAdvanceTo(4);}
// explainFailure checks causes in a fixed order and the first match wins. For example, a log with
// "epdg" and "i/o timeout" reports DNS or connectivity even if "401" also appears.
if(evidence.contains("child sa spi=")||evidence.contains("early esp verified")||evidence.contains("sip final status")) {chainAdvanceTo(5);}}    private String diagnosticSummary(){StringBuilder out=new StringBuilder();synchronized(diagnostics){for(String line:diagnostics){if(out.length()>0) {out.append(" · ");}out.append(line);}}return out.toString();}    private String explainFailure(){String evidence=diagnosticSummary().toLowerCase(Locale.ROOT);if(evidence.isEmpty()) {return "Engine produced no diagnostics";}if(evidence.contains("epdg")&&(evidence.contains("unavailable")||evidence.contains("no such host")||evidence.contains("i/o timeout"))) {return "ePDG DNS resolution or connectivity failed; check that the phone's data network can reach the carrier's ePDG";}if(evidence.contains("epdg_auth_rejected")||evidence.contains("epdg auth failed")) {return "ePDG rejected EAP-AKA authentication; usually Wi-Fi Calling is not provisioned on this card or the carrier rejected the credentials";}if(evidence.contains("usim reported synchronization")) {return "USIM reported a sync failure (AUTS); the card and network authentication sequence is out of sync - replug the card or contact the carrier";}if(evidence.contains("ims aka auth build failed")||evidence.contains("aka response read failed")||evidence.contains("usim aka failed")) {return "USIM AKA authentication incomplete; check that the card supports the USIM application and is unlocked";}if(evidence.contains("401")||evidence.contains("403")) {return "IMS core returned 401/403; the authentication challenge failed - check this line's Wi-Fi Calling provisioning status";}if(evidence.contains("no sip response")||evidence.contains("p-cscf")) {return "P-CSCF obtained but no SIP response; usually the carrier has not allowed it or the ESP port is blocked";}if(evidence.contains("security-server")||evidence.contains("did not accept an offered ims ipsec suite")) {return "P-CSCF rejected the proposed IMS IPsec suite; this carrier may require a different cipher combination";}if(evidence.contains("esp")||evidence.contains("child sa")) {return "IPsec/ESP child SA setup failed; check carrier VoWiFi provisioning or network NAT/UDP 4500 connectivity";}if(evidence.contains("not_ready")) {return "IMS session lost connection mid-way";}return "Engine's last diagnostics: "+lastDiagnostic;}

    /**
     * Four fixed MCC/MNC pairs get a name. Any other pair is shown generically, for example "MCC
     * 310 · MNC 260".
     */
    private static String carrierLabel(String mcc,String mnc){String key=mcc+"/"+mnc;if(key.equals("234/33")) {return "CTExcel · 234/33";}if(key.equals("234/30")) {return "EE · 234/30";}if(key.equals("234/10")) {return "O2 · 234/10";}if(key.equals("454/00")) {return "CSL · 454/00";}return "MCC "+mcc+" · MNC "+mnc;}

    /**
     * The two-argument form sends no mode.
     */
    public synchronized void command(String command,String number){command(command,number,"");}        public String dtmfStatus(){return dtmfStatus;}
    public String dtmfDigit(){return dtmfDigit;}
    /**
     * sendDtmf caps the history at 32 digits. At 32 it deletes the first digit, leaving 31, then
     * appends one to reach 32 again.
     */
    public synchronized String dtmfHistory(){return dtmfHistory.toString();}
    /** Queues one DTMF digit to the engine. Returns a rejection reason or null; delivery
     * is reported later by the engine, so null does not mean delivered. */
    public synchronized String sendDtmf(String digit){String refusal=null; if(!PassportGate.DEFAULT.isValid()||!ready||commands==null) {refusal="not-ready";} else if(!inCallForDtmf()) {refusal="no-call";} else if(digit==null||!digit.matches("[0-9*#A-Da-d]")) {refusal="invalid";} if(refusal!=null){dtmfDigit=digit==null?"":digit;dtmfStatus="rejected";Log.w("SIMCAT_DTMF","press "+digit+" rejected early: "+refusal);return refusal;} String normalized=digit.toUpperCase(Locale.ROOT);String requestId=java.util.UUID.randomUUID().toString();pendingDtmfQueue.addLast(new StringPair(requestId,normalized));if(dtmfHistory.length()>=32) {dtmfHistory.delete(0,dtmfHistory.length()-31);}dtmfHistory.append(normalized);dtmfDigit=normalized;dtmfStatus="pending";Log.w("SIMCAT_DTMF","press "+normalized+" queued, request "+requestId);controlCommand("dtmf",normalized,requestId,"");return null;}

    /**
     * Only call_dial, call_answer, call_decline and call_end are sent; anything else is ignored. A
     * dial creates a new UUID that serves as both the call id and the request id. call_end during
     * an incoming call is sent as call_decline. notificationCommand acts only for the incoming
     * call whose id it was given.
     */
    public synchronized void command(String command,String number,String mode){if(!PassportGate.DEFAULT.isValid()||!ready||commands==null){state="On-device IMS not ready yet";return;}if(command.equals("call_dial")){if(callActive()){state="A call is already active; not started again";return;}if(!SimCatUtils.isValidPhoneNumber(number)){state="Invalid number format";return;}CallbookStore.addRecent(service,number);resetDtmfState();callId=java.util.UUID.randomUUID().toString();callPhase="outgoing";}else if(Arrays.asList("call_answer","call_decline","call_end").contains(command)){if(callId.isEmpty()||!callActive()) {return;}if(command.equals("call_end")&&incoming()) {command="call_decline";}if(command.equals("call_answer")||command.equals("call_decline")) {CallbookStore.addRecent(service,incomingPeer);}if(command.equals("call_answer")) {callPhase="answering";}service.calls.close();}else{return;}controlCommand(command,number,callId,mode);}    public synchronized void notificationCommand(String action,String forCallId){if(forCallId==null||forCallId.isEmpty()||!forCallId.equals(callId)||!incoming()) {return;}if("phone-answer".equals(action)) {command("call_answer","");}else if("phone-decline".equals(action)) {command("call_decline","");}}
    /**
     * The number is omitted when it is empty. A failed write is reported in the status and is not
     * resent.
     */
    private void controlCommand(String command,String number,String requestId,String requestedMode){try{JSONObject message=new JSONObject();message.put("kind","command");message.put("cmd",command);message.put("request",requestId);if(!number.isEmpty()) {message.put("number",number);}if(requestedMode!=null&&!requestedMode.isEmpty()) {message.put("mode",requestedMode);}writeMessage(message);}catch(IOException|JSONException exception){state="Phone call command not acknowledged; not resent automatically";}}

    /**
     * Validates one SMS, queues it to the native engine under a new app request id and
     * records it in the bounded transcript. Returns the resulting status line.
     */
    public synchronized String sendSms(String rawNumber,String rawText){String number=rawNumber==null?"":rawNumber.trim();String text=rawText==null?"":rawText.replace("\r\n","\n").trim();if(!SimCatUtils.isValidPhoneNumber(number)){smsStatus="Enter a mobile number of 3-20 digits (a leading + is allowed)";return smsStatus;}if(text.isEmpty()){smsStatus="Type a message before sending";return smsStatus;}if(text.codePointCount(0,text.length())>1600){smsStatus="Message too long: 1600 characters maximum";return smsStatus;}if(!PassportGate.DEFAULT.isValid()||!running||!ready){smsStatus="Not registered yet: SMS needs the VoWiFi IMS connection to be up";return smsStatus;}if(commands==null){smsStatus="The VoWiFi engine is not accepting SMS commands";return smsStatus;}String reference="app-"+Long.toString(System.currentTimeMillis(),36)+"-"+(++smsSeq);try{JSONObject command=new JSONObject();command.put("kind","command");command.put("cmd","sms_send");command.put("request",reference);command.put("number",number);command.put("text",text);writeMessage(command);sms.addSent(reference,number,text);smsStatus="SMS handed to the VoWiFi engine; waiting for the network";}catch(IOException|JSONException exception){smsStatus="SMS command could not be written to the VoWiFi engine";}return smsStatus;}
    /**
     * Unknown engine states are echoed, for example "queued" becomes "SMS queued".
     */
    private static String smsOutcome(String state,String error){if(state==null||state.isEmpty()) {return "SMS state unknown";}switch(state){case"sending":return "SMS sending";case"accepted":return "SMS accepted by the network; waiting for delivery report";case"delivered":return "SMS delivered";case"failed":return "SMS failed: "+(error==null||error.isEmpty()?"rejected by the network":error);case"timeout":return "SMS not acknowledged in time; the network may still deliver it";default:return "SMS "+state;}}

    /**
     * The no-argument stop() is the immediate one: release runs in the calling thread.
     */
    public synchronized void stop(){stop(false);}    /** Graceful stop asks the engine to stop gracefully and releases after the process exits or 2.5 s pass; otherwise releases at once. */
    /**
     * explicitStop is set only if this session holds the lease, and it makes release() disconnect
     * the card as well. A graceful stop hands release to a separate thread, which waits up to
     * 2500 ms for the process to exit; otherwise release runs at once. A failed stop write is
     * ignored because release follows either way.
     */
    public synchronized void stop(boolean graceful){chainReset();state=graceful?"On-device IMS releasing connection…":"On-device IMS stopped and the card connection released";explicitStop=ownsLease;if(running&&commands!=null){try{JSONObject command=new JSONObject();command.put("kind","command");command.put("cmd",graceful?"stop_graceful":"stop");writeMessage(command);}catch(Exception ignored){}}if(graceful&&process!=null&&process.isAlive()){Process closing=process;new Thread(()->releaseAfterProcessExit(closing),"ims-release").start();}else{release();}}    private void releaseAfterProcessExit(Process closing){try{closing.waitFor(2500,TimeUnit.MILLISECONDS);}catch(Exception ignored){}synchronized(this){release();}}
    /**
     * running is cleared first, so the reading loop and consume stop acting. Because process,
     * bridge and ownsLease are cleared here, a second call, such as from register's finally after
     * stop(), skips them and returns the lease only once. After an explicit stop, the card is
     * disconnected before the lease is released.
     */
    private synchronized void release(){running=false;ready=false;commands=null;resetDtmfState();callId="";incomingPeer="";callPhase="idle";carrier="";closeHostAudio();service.calls.close();Process closing=process;process=null;if(closing!=null&&closing.isAlive()) {closing.destroy();}CardBridge closingBridge=activeCallbacks;activeCallbacks=null;if(closingBridge!=null) {closingBridge.close();}if(ownsLease){ownsLease=false;boolean ephemeral=explicitStop;explicitStop=false;if(ephemeral){try{service.activeCard.disconnect();}finally{service.lease.release();}}else service.lease.release();} }
    /**
     * Once closed, start() always refuses, and shutdownNow interrupts any queued or running
     * worker.
     */
    public synchronized void close(){closed=true;stop();control.shutdownNow();}
    /** True while the running service's engine session is up, so card keep-alives stay off the card. */
    public static boolean sessionActive(){BleCardService s=BleCardService.activeInstance;NativeIMS ims=s==null?null:s.ims;return ims!=null&&ims.running();}
    /** Entry points for the session, self-test and graceful-release tasks run on other executors. */
    public static void runEngineSession(NativeIMS ims){ims.register();}
    /**
     * Static wrapper that runs the self-test in the caller's thread.
     */
    public static void runSelfTest(NativeIMS ims){ims.runSelfTest();}
    /**
     * Static wrapper that waits for the given process to exit, up to 2500 ms, then releases.
     */
    public static void releaseAfterProcessExit(NativeIMS ims,Process closing){ims.releaseAfterProcessExit(closing);}
}
