/*
 * Builds a dialpad screen that types a number, places and answers calls, sends keypad presses as
 * DTMF during a call, and lists favorite and recent numbers. User actions go through onKey, dial,
 * answerCall and endCall into the bound service's ims commands, then post render. render reads the
 * ims state into a text fingerprint and repaints only when that fingerprint changes. onResume
 * starts and binds BleCardService and posts the refresh runnable; onPause cancels it, unbinds and
 * clears service, so every reader null-checks service and service.ims. The callbook is rebuilt
 * from CallbookStore whenever its shared version counter moves.
 */
package org.jm01.euicc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.CallbookStore;
import unnamed.LocaleStrings;
import unnamed.CardServiceConnection;
import unnamed.SimCatUtils;
import unnamed.SparkleBackgroundView;
import unnamed.Strings2;
import unnamed.TaskRunnable3;
import unnamed.WindowUtils;

/** Dialpad screen: dialing, incoming calls, in-call DTMF and a callbook of recents and favorites. */
public final class DialpadActivity extends Activity {
    /**
     * service is null until something assigns it and is set back to null in onPause. bound records
     * whether bindService succeeded, so onPause unbinds only what was bound. main runs render
     * posts and the refresh runnable on the UI thread.
     */
    public BleCardService service; private boolean bound; public final Handler main = new Handler(Looper.getMainLooper());
    private LocaleStrings sharedText;
    private TextView statusText, numberView, statusPill, incomingAlertTitle, incomingAlertPeer; private LinearLayout callbookContainer; private LinearLayout incomingAlertCard;
    private Button dialAction, answerAction, endAction, speakerAction, callDocAction;
    private String activeDocAnchor;
    private ToneGenerator toneGenerator;
    /**
     * -1 means no ToneGenerator is held; otherwise this is the audio stream the current generator
     * was built for.
     */
    private int toneStream = -1;
    private final StringBuilder number = new StringBuilder();
    /**
     * The fingerprint always contains "|" separators, so the empty string never matches it and
     * forces the next render to repaint.
     */
    private String lastRender = "";
    /**
     * The CallbookStore version read by the last rebuild; render compares it with the live counter
     * to decide whether to rebuild the list.
     */
    private int lastCallbookVersion = -1;
    /**
     * Set only in onDestroy and left public so other code can see the activity has gone.
     */
    public boolean closed;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // API 27 and later go through the WindowUtils helpers; older releases set the equivalent
        // window flags, so the screen can appear over the lock screen and wake the display.
        if (Build.VERSION.SDK_INT >= 27) { WindowUtils.setShowWhenLocked(this); WindowUtils.setTurnScreenOn(this); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Hardware volume keys adjust the call volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // If the gate check fails, no views are built and every view field stays null.
        if (!PassportActivity.require(this)) return;
        sharedText = new LocaleStrings(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        int p = SimCatUtils.activityDpToPx(this, 20); root.setPadding(p, SimCatUtils.activityDpToPx(this, 18), p, SimCatUtils.activityDpToPx(this, 24));
        ScrollView scrollView = new ScrollView(this); scrollView.setFillViewport(true); scrollView.addView(root);
        setContentView(SparkleBackgroundView.wrapWithBackground(this, scrollView));
        // Forced left-to-right so the keypad and number keep their phone layout under
        // right-to-left locales.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        LinearLayout titleBlock = new LinearLayout(this); titleBlock.setOrientation(LinearLayout.VERTICAL);
        TextView title = SimCatUtils.addTextRow(this, titleBlock, sharedText.get("calling.dial"), 30, 0xFF10233F); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); title.setLetterSpacing(0.01f); root.addView(titleBlock);
        // The incoming-call card is hidden here; render shows it only while ims reports an
        // incoming call.
        incomingAlertCard = SimCatUtils.addCardPanel(this, root); GradientDrawable incomingBg=new GradientDrawable(); incomingBg.setCornerRadius(SimCatUtils.activityDpToPx(this,18)); incomingBg.setColor(0x2B22C55E); incomingBg.setStroke(SimCatUtils.activityDpToPx(this,2),0xFF10B981); incomingAlertCard.setBackground(incomingBg); incomingAlertCard.setVisibility(View.GONE);
        incomingAlertTitle = SimCatUtils.addTextRow(this, incomingAlertCard, "📞 " + sharedText.get("calls.incoming"), 16, 0xFF10B981); incomingAlertTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        incomingAlertPeer = SimCatUtils.addTextRow(this, incomingAlertCard, "", 24, 0xFFF8FAFC); incomingAlertPeer.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); incomingAlertPeer.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);

        LinearLayout status = SimCatUtils.addCardPanel(this, root); statusPill=SimCatUtils.createChipView(this,0xFF8A97A8,0xFFF2F5F9,sharedText.get("calls.idle")); status.addView(statusPill);
        statusText = SimCatUtils.addTextRow(this, status, sharedText.get("calls.registerFirst"), 12, 0xFF5D7088);
        // The doc button opens the "calling" page at the anchor from the last render, or "call" if
        // none. It starts hidden, and render shows it whenever ims reports an anchor.
        callDocAction=SimCatUtils.addButton(this,status,"📖 "+sharedText.get("failure.docLink"),()->{String anchor=activeDocAnchor;DocViewerActivity.open(this,"calling",anchor==null?"call":anchor);});GradientDrawable docBg=new GradientDrawable();docBg.setCornerRadius(SimCatUtils.activityDpToPx(this,12));docBg.setColor(0x26F59E0B);docBg.setStroke(Math.max(1,SimCatUtils.activityDpToPx(this,1)),0x88F59E0B);callDocAction.setBackground(docBg);callDocAction.setTextColor(0xFFF59E0B);callDocAction.setTypeface(Typeface.DEFAULT,Typeface.BOLD);callDocAction.setMinimumHeight(SimCatUtils.activityDpToPx(this,42));callDocAction.setVisibility(View.GONE);

        LinearLayout dialPanel=SimCatUtils.addCardPanel(this,root);
        LinearLayout numrow=new LinearLayout(this);numrow.setOrientation(LinearLayout.HORIZONTAL);numrow.setGravity(Gravity.CENTER_VERTICAL);
        numberView=new TextView(this);numberView.setText("");numberView.setTextSize(34);numberView.setTextColor(0xFFF8FAFC);numberView.setTypeface(Typeface.MONOSPACE,Typeface.BOLD);numberView.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);numberView.setGravity(Gravity.CENTER);numberView.setMinHeight(SimCatUtils.activityDpToPx(this,64));
        numrow.addView(numberView,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // Clears the typed number; when it is already empty, nothing is repainted.
        Button clear=new Button(this);clear.setText("✕");clear.setTextSize(16);clear.setTextColor(0xFF9FB0C9);clear.setAllCaps(false);clear.setBackground(SimCatUtils.createFocusSelector(this));clear.setContentDescription(sharedText.get("common.clear"));clear.setOnClickListener(v->{if(number.length()>0){number.setLength(0);paintNumber();}});
        LinearLayout.LayoutParams clp=new LinearLayout.LayoutParams(SimCatUtils.activityDpToPx(this,44),SimCatUtils.activityDpToPx(this,44));clp.leftMargin=SimCatUtils.activityDpToPx(this,6);numrow.addView(clear,clp);dialPanel.addView(numrow,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout pad = new LinearLayout(this); pad.setOrientation(LinearLayout.VERTICAL); pad.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);pad.setPadding(0, SimCatUtils.activityDpToPx(this, 10), 0, 0); root.addView(pad);
        String[][] keys = {{"1","2","3"},{"4","5","6"},{"7","8","9"},{"*","0","#"}};
        for (String[] row : keys) {
            LinearLayout rr = new LinearLayout(this); rr.setOrientation(LinearLayout.HORIZONTAL); rr.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            // Each lambda captures its own k, so each button reports its own key to onKey.
            for (String k : row) rr.addView(key(k, () -> onKey(k)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            pad.addView(rr, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SimCatUtils.activityDpToPx(this, 62)));
        }
        // The bottom row holds "+", the speaker toggle and backspace. The speaker button has
        // weight 1.3 against 1 for each side key, so it is slightly wider.
        LinearLayout zeroRow=new LinearLayout(this);zeroRow.setOrientation(LinearLayout.HORIZONTAL);zeroRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);zeroRow.setPadding(0,SimCatUtils.activityDpToPx(this,8),0,0);
        Button plus=key("+",()->onKey("+"));
        speakerAction=new Button(this);speakerAction.setText("🔊 "+sharedText.get("calls.speaker"));speakerAction.setTextSize(14);speakerAction.setTextColor(0xFFF8FAFC);speakerAction.setTypeface(Typeface.DEFAULT,Typeface.BOLD);speakerAction.setAllCaps(false);speakerAction.setPadding(SimCatUtils.activityDpToPx(this,6),0,SimCatUtils.activityDpToPx(this,6),0);speakerAction.setBackground(SimCatUtils.createFocusSelector(this));speakerAction.setOnClickListener(v->toggleSpeakerphone());
        // A long press on backspace clears the whole number. Returning true consumes the event so
        // the click handler does not also delete a character.
        View back=key("⌫",()->onKey("⌫"));back.setOnLongClickListener(v->{number.setLength(0);paintNumber();return true;});
        LinearLayout.LayoutParams plusParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1);plusParams.rightMargin=SimCatUtils.activityDpToPx(this,4);zeroRow.addView(plus,plusParams);
        LinearLayout.LayoutParams speakerParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1.3f);speakerParams.leftMargin=SimCatUtils.activityDpToPx(this,4);speakerParams.rightMargin=SimCatUtils.activityDpToPx(this,4);zeroRow.addView(speakerAction,speakerParams);
        LinearLayout.LayoutParams backParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1);backParams.leftMargin=SimCatUtils.activityDpToPx(this,4);zeroRow.addView(back,backParams);pad.addView(zeroRow,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,SimCatUtils.activityDpToPx(this,62)));

        LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL); actions.setPadding(0, SimCatUtils.activityDpToPx(this, 14), 0, 0); root.addView(actions);
        // Dial starts disabled; render enables it only when a card is connected, ims is ready and
        // no call is active.
        dialAction = SimCatUtils.addPrimaryButton(this, actions, sharedText.get("calls.dial"), this::dial); LinearLayout.LayoutParams dp = (LinearLayout.LayoutParams) dialAction.getLayoutParams(); dp.width = 0; dp.weight = 1; dp.rightMargin = SimCatUtils.activityDpToPx(this, 6); dialAction.setLayoutParams(dp); dialAction.setEnabled(false);
        answerAction = SimCatUtils.addPrimaryButton(this, actions, sharedText.get("calls.answer"), this::answerCall); GradientDrawable answerBg=new GradientDrawable(); answerBg.setCornerRadius(SimCatUtils.activityDpToPx(this,13)); answerBg.setColor(0xFF16A34A); answerAction.setBackground(answerBg); answerAction.setTextColor(Color.WHITE); LinearLayout.LayoutParams ap = (LinearLayout.LayoutParams) answerAction.getLayoutParams(); ap.width = 0; ap.weight = 1; ap.rightMargin = SimCatUtils.activityDpToPx(this, 6); answerAction.setLayoutParams(ap); answerAction.setVisibility(View.GONE);
        endAction = SimCatUtils.addButton(this, actions, sharedText.get("calls.hangup"), this::endCall); LinearLayout.LayoutParams kp = (LinearLayout.LayoutParams) endAction.getLayoutParams(); kp.width = 0; kp.weight = 1; kp.leftMargin = SimCatUtils.activityDpToPx(this, 6); endAction.setLayoutParams(kp); endAction.setTextColor(0xFFEF4444); endAction.setEnabled(false);
        // The first render runs with service still null, so the screen starts in the idle state.
        callbookContainer=new LinearLayout(this);callbookContainer.setOrientation(LinearLayout.VERTICAL);callbookContainer.setPadding(0,SimCatUtils.activityDpToPx(this,16),0,0);root.addView(callbookContainer);renderCallbook();render();
    }
    private Button key(final String text, final Runnable r) {
        // Every key shares this style and forwards its click to the given runnable.
        Button b = new Button(this); b.setText(text); b.setTextSize(26); b.setTextColor(0xFFF8FAFC); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD); b.setAllCaps(false); b.setPadding(0, 0, 0, 0); b.setBackground(SimCatUtils.createFocusSelector(this)); b.setOnClickListener(v -> { r.run(); });
        return b;
    }
    private static int dtmfToneCode(String digit) {
        // Only single-character keys map to a tone. "+" and "⌫" fall to -1, so they play no tone
        // and are never sent as DTMF.
        if (digit == null || digit.length() != 1) return -1;
        switch (digit.charAt(0)) {
            case '0': return ToneGenerator.TONE_DTMF_0;
            case '1': return ToneGenerator.TONE_DTMF_1;
            case '2': return ToneGenerator.TONE_DTMF_2;
            case '3': return ToneGenerator.TONE_DTMF_3;
            case '4': return ToneGenerator.TONE_DTMF_4;
            case '5': return ToneGenerator.TONE_DTMF_5;
            case '6': return ToneGenerator.TONE_DTMF_6;
            case '7': return ToneGenerator.TONE_DTMF_7;
            case '8': return ToneGenerator.TONE_DTMF_8;
            case '9': return ToneGenerator.TONE_DTMF_9;
            case '*': return ToneGenerator.TONE_DTMF_S;
            case '#': return ToneGenerator.TONE_DTMF_P;
            default: return -1;
        }
    }

    /** Plays a local key tone: on the voice-call stream during a call, otherwise on the DTMF
     *  stream and only while the ringer is in normal mode. */
    private void playLocalKeyTone(String digit, boolean inCallTone) {
        // A negative code means the key has no tone, so the method returns before touching audio.
        int code = dtmfToneCode(digit);
        if (code < 0) return;
        try {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Outside a call, the tone is skipped when the ringer is silent or on vibrate. In-call
            // tones ignore the ringer mode.
            if (!inCallTone && audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
            int stream = inCallTone ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_DTMF;
            // The generator is reused while the stream stays the same. Switching between the DTMF
            // and voice-call streams releases it and builds a new one at volume 45.
            if (toneGenerator == null || toneStream != stream) {
                releaseToneGenerator();
                toneGenerator = new ToneGenerator(stream, 45);
                toneStream = stream;
            }
            // Each press plays a 70 ms tone; any RuntimeException from the audio system is
            // swallowed so a key press never crashes the screen.
            toneGenerator.startTone(code, 70);
        } catch (RuntimeException ignored) {}
    }
    private void releaseToneGenerator() {
        if (toneGenerator != null) {
            try { toneGenerator.release(); } catch (RuntimeException ignored) {}
            // Resetting toneStream to -1 makes the next tone build a fresh generator.
            toneGenerator = null; toneStream = -1;
        }
    }
    private void onKey(String k){
        // While a call is up, keypad presses are sent as DTMF instead of editing the number.
        if(service!=null&&service.ims!=null&&service.ims.callActive()){
            // A key is sent only when ims accepts DTMF at this stage of the call and the key has a
            // tone code. Other presses, including backspace, do nothing during a call, but a
            // render is still posted.
            if(service.ims.inCallForDtmf() && dtmfToneCode(k)>=0) {
                playLocalKeyTone(k, true);
                service.ims.sendDtmf(k);
            }
            main.post(()->render());
            return;
        }
        // Backspace edits the number without playing a tone.
        if("⌫".equals(k)){deleteLast();return;}
        playLocalKeyTone(k, false);
        append(k);
    }
    private void append(String d){
        // At 20 characters further keys are dropped and nothing is repainted.
        if(number.length()>=20)return;
        if(number.length()==0&&"+".equals(d))number.append('+');
        else if(number.length()>0||!"+".equals(d))number.append(d);
        paintNumber();
    }
    /**
     * Safe on an empty number: nothing is removed, but the view is still repainted.
     */
    private void deleteLast(){if(number.length()>0)number.deleteCharAt(number.length()-1);paintNumber();}
    /**
     * render may replace this text with the incoming peer or the DTMF history while a call is up.
     */
    private void paintNumber(){numberView.setText(number.toString());render();}
    private void dial(){
        String n=number.toString();
        // Invalid input stops here with a message; no dialog is shown and nothing is sent.
        if(!SimCatUtils.isValidPhoneNumber(n)){statusText.setText(sharedText.get("sms.error.invalidInput"));return;}
        if(service==null||service.ims==null||!service.ims.ready()){statusText.setText(sharedText.get("calls.registerFirst"));return;}
        // The call is placed only after confirmation. The number is then added to recents, and
        // render is posted so the buttons reflect the new call state.
        new AlertDialog.Builder(this).setTitle(sharedText.get("calls.dial")+" "+n).setMessage(n).setNegativeButton(sharedText.get("common.cancel"),null).setPositiveButton(sharedText.get("calls.dial"),(d,w)->{service.ims.command("call_dial",n);recordCallToBook(n);main.post(this::render);}).show();
    }
    /** Answering needs RECORD_AUDIO; without it the permission is requested instead. */
    private void answerCall(){
        // Answering is blocked until audio can be recorded; request code 102 matches the request
        // made in onResume.
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},102);
            return;
        }
        if(service==null||service.ims==null)return;
        String peer=service.ims.incomingPeer();
        // Only a real caller ID goes into recents. A blank peer or "unknown", in any case and
        // after trimming, is skipped.
        if(peer!=null&&!peer.trim().isEmpty()&&!"unknown".equalsIgnoreCase(peer.trim()))recordCallToBook(peer.trim());
        service.ims.command("call_answer","");
        main.post(this::render);
    }
    private void endCall(){
        if(service==null||service.ims==null)return;
        // The same button declines a ringing incoming call and hangs up any other call.
        service.ims.command(service.ims.incoming()?"call_decline":"call_end","");
        main.post(this::render);
    }

    @Override public void onResume(){
        super.onResume();
        if(!PassportActivity.require(this))return;
        // The audio permission is asked for on every resume until it is granted.
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},102);
        // The service is started in the foreground before binding so that it keeps running after
        // onPause unbinds. The callbook is rebuilt to pick up changes made while paused. Removing
        // refresh before posting it keeps a single refresh chain pending.
        Intent i=new Intent(this,BleCardService.class);startForegroundService(i);bound=bindService(i,binding,BIND_AUTO_CREATE);renderCallbook();main.removeCallbacks(refresh);main.post(refresh);
    }
    /**
     * Clearing service after unbinding means any click that arrives later hits the null checks
     * instead of a stale service.
     */
    @Override public void onPause(){main.removeCallbacks(refresh);releaseToneGenerator();if(bound){unbindService(binding);bound=false;}service=null;super.onPause();}
    /**
     * Removing all callbacks and messages drops pending render posts as well as refresh, so
     * nothing touches the views after destruction.
     */
    @Override public void onDestroy(){closed=true;releaseToneGenerator();main.removeCallbacksAndMessages(null);super.onDestroy();}

    private void recordCallToBook(String n){CallbookStore.addRecent(this,n);renderCallbook();}
    private void toggleFavoriteBook(String n){CallbookStore.toggleFavorite(this,n);renderCallbook();}
    private void clearRecentBook(){CallbookStore.clearRecents(this);renderCallbook();}
    /**
     * Fills the typed number, then opens the dial confirmation only if ims is ready and no call is
     * active. Otherwise the number is just shown.
     */
    private void quickDialNumber(String n){number.setLength(0);number.append(n);paintNumber();if(service!=null&&service.ims!=null&&service.ims.ready()&&!service.ims.callActive())dial();}
    /**
     * The list is rebuilt from scratch on every call; it does nothing until onCreate has created
     * the container.
     */
    private void renderCallbook(){
        if(callbookContainer==null)return;
        lastCallbookVersion=CallbookStore.version.get();
        callbookContainer.removeAllViews();
        ArrayList<String> favorites;
        // Each list is read while holding the CallbookStore class lock, so each load sees a
        // complete list.
        synchronized(CallbookStore.class){favorites=CallbookStore.loadList(this,"favorites");}
        ArrayList<String> recents;
        synchronized(CallbookStore.class){recents=CallbookStore.loadList(this,"recents");}
        // Favorites come first, then recents not already shown. For example, favorites [A] and
        // recents [B, A] give [A, B].
        ArrayList<String> display=new ArrayList<>(favorites);for(String r:recents)if(!display.contains(r))display.add(r);
        LinearLayout header=new LinearLayout(this);header.setOrientation(LinearLayout.HORIZONTAL);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(0,SimCatUtils.activityDpToPx(this,8),0,SimCatUtils.activityDpToPx(this,6));
        TextView title=new TextView(this);StringBuilder hb=new StringBuilder();Strings2.appendText(sharedText,"callbook.recent",hb," · ");hb.append(sharedText.get("callbook.favorites"));title.setText(hb.toString());title.setTextSize(14);title.setTextColor(0xFF9FB0C9);title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);header.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
        // The clear button appears only when there are recents. It clears recents only, so
        // favorites stay listed.
        if(!recents.isEmpty()){Button clearRecent=new Button(this);clearRecent.setText(sharedText.get("callbook.clear"));clearRecent.setTextSize(12);clearRecent.setTextColor(0xFF9FB0C9);clearRecent.setAllCaps(false);clearRecent.setBackground(null);clearRecent.setPadding(SimCatUtils.activityDpToPx(this,8),0,SimCatUtils.activityDpToPx(this,4),0);clearRecent.setOnClickListener(v->clearRecentBook());header.addView(clearRecent,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,SimCatUtils.activityDpToPx(this,32)));}
        callbookContainer.addView(header);
        // With no numbers, a placeholder row is shown and no number rows are built.
        if(display.isEmpty()){SimCatUtils.addTextRow(this,callbookContainer,sharedText.get("callbook.empty"),13,0xFF9FB0C9).setPadding(0,SimCatUtils.activityDpToPx(this,4),0,SimCatUtils.activityDpToPx(this,8));return;}
        for(String n:display){
            // A number that is both a favorite and a recent appears once, with a filled star.
            boolean fav=favorites.contains(n);
            LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(0,SimCatUtils.activityDpToPx(this,4),0,SimCatUtils.activityDpToPx(this,4));
            Button star=new Button(this);star.setText(fav?"★":"☆");star.setTextSize(18);star.setTextColor(fav?0xFFEAB308:0xFF9FB0C9);star.setBackground(null);star.setPadding(SimCatUtils.activityDpToPx(this,4),0,SimCatUtils.activityDpToPx(this,6),0);star.setOnClickListener(v->onFavoriteClick(n,v));row.addView(star,new LinearLayout.LayoutParams(SimCatUtils.activityDpToPx(this,38),SimCatUtils.activityDpToPx(this,40)));
            Button fill=new Button(this);fill.setText(n);fill.setTextSize(16);fill.setTextColor(0xFFF8FAFC);fill.setTypeface(Typeface.MONOSPACE,Typeface.BOLD);fill.setBackground(SimCatUtils.createFocusSelector(this));fill.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);fill.setPadding(SimCatUtils.activityDpToPx(this,12),0,SimCatUtils.activityDpToPx(this,12),0);fill.setOnClickListener(v->onFillNumberClick(n,v));LinearLayout.LayoutParams fillParams=new LinearLayout.LayoutParams(0,SimCatUtils.activityDpToPx(this,42),1f);fillParams.rightMargin=SimCatUtils.activityDpToPx(this,6);row.addView(fill,fillParams);
            Button call=new Button(this);call.setText("📞");call.setTextSize(16);call.setAllCaps(false);call.setPadding(0,0,0,0);GradientDrawable cb=new GradientDrawable();cb.setCornerRadius(SimCatUtils.activityDpToPx(this,12));cb.setColor(0x2616A34A);cb.setStroke(Math.max(1,SimCatUtils.activityDpToPx(this,1)),0x6616A34A);call.setBackground(cb);call.setOnClickListener(v->onQuickDialClick(n,v));row.addView(call,new LinearLayout.LayoutParams(SimCatUtils.activityDpToPx(this,46),SimCatUtils.activityDpToPx(this,42)));
            callbookContainer.addView(row);
        }
    }
    private void toggleSpeakerphone(){
        if(service==null||service.ims==null)return;
        service.ims.toggleSpeakerphone();
        // Clearing the fingerprint makes render repaint even if the speaker state read back has
        // not changed yet.
        lastRender="";
        render();
    }

    /**
     * The on state gets a green outlined background. The off state goes back to the plain key
     * background, so repeated toggles never stack styles.
     */
    private void paintSpeakerButton(boolean speakerphoneEnabled){
        if(speakerAction==null)return;
        speakerAction.setText("🔊 "+sharedText.get(speakerphoneEnabled?"calls.speakerOn":"calls.speaker"));
        if(speakerphoneEnabled){
            GradientDrawable on=new GradientDrawable();on.setCornerRadius(SimCatUtils.activityDpToPx(this,14));on.setColor(0x3322C55E);on.setStroke(SimCatUtils.activityDpToPx(this,1),0xFF10B981);speakerAction.setBackground(on);speakerAction.setTextColor(0xFF10B981);
        }else{
            speakerAction.setBackground(SimCatUtils.createFocusSelector(this));speakerAction.setTextColor(0xFFF8FAFC);
        }
    }

    /**
     * The clicked view is ignored by all three row handlers; only the number matters.
     */
    private void onFavoriteClick(String n, View v){toggleFavoriteBook(n);}
    /**
     * Replaces the typed number with the chosen entry without dialing.
     */
    private void onFillNumberClick(String n, View v){number.setLength(0);number.append(n);paintNumber();}
    private void onQuickDialClick(String n, View v){quickDialNumber(n);}
    /**
     * Every value is read once into locals from a single snapshot of service, so a concurrent
     * onPause clearing the field cannot cause a null dereference partway through.
     */
    public void render(){
        // A state fingerprint skips rebuilding text and buttons while nothing visible has changed.
        BleCardService s=service;
        boolean card=s!=null&&s.activeCard!=null&&s.activeCard.isConnected();
        boolean ready=s!=null&&s.ims!=null&&s.ims.ready();
        boolean callActive=s!=null&&s.ims!=null&&s.ims.callActive();
        boolean inCall=s!=null&&s.ims!=null&&s.ims.inCall();
        boolean incoming=s!=null&&s.ims!=null&&s.ims.incoming();
        boolean speakerphoneEnabled=s!=null&&s.ims!=null&&s.ims.speakerphoneOn();
        String peer=s!=null&&s.ims!=null?s.ims.incomingPeer():"";
        String incomingPeer=NativeIMS.formatPeer(peer,sharedText);
        boolean running=s!=null&&s.ims!=null&&s.ims.running();
        String imsStatus=s!=null&&s.ims!=null?s.ims.status():sharedText.get("calling.notStarted");
        String dtmf=s!=null&&s.ims!=null?s.ims.dtmfStatus():"";
        String dtmfDigit=s!=null&&s.ims!=null?s.ims.dtmfDigit():"";
        String visibleDialString=s!=null&&s.ims!=null?s.ims.dtmfHistory():"";
        String docAnchor=s!=null&&s.ims!=null?s.ims.callDocAnchor():null;
        // When a call has just ended, the typed number is cleared and the callbook rebuilt, so a
        // number recorded during the call appears.
        if(wasCallActive&&!callActive){number.setLength(0);renderCallbook();}
        wasCallActive=callActive;
        int changedCallbookVersion=CallbookStore.version.get();
        // Another screen or thread that changed CallbookStore bumps the version, and the list here
        // is rebuilt to match.
        if(changedCallbookVersion!=lastCallbookVersion)renderCallbook();
        // The typed number is part of the fingerprint, so each key press repaints even when the
        // call state is unchanged.
        String state=card+"|"+ready+"|"+callActive+"|"+inCall+"|"+incoming+"|"+speakerphoneEnabled+"|"+peer+"|"+running+"|"+imsStatus+"|"+number+"|"+dtmf+"|"+dtmfDigit+"|"+visibleDialString+"|"+docAnchor;
        if(state.equals(lastRender))return;lastRender=state;
        activeDocAnchor=docAnchor;if(callDocAction!=null)callDocAction.setVisibility(docAnchor==null?View.GONE:View.VISIBLE);paintSpeakerButton(speakerphoneEnabled);if(incomingAlertCard!=null){incomingAlertCard.setVisibility(incoming?View.VISIBLE:View.GONE);if(incoming&&incomingAlertPeer!=null)incomingAlertPeer.setText(incomingPeer);}
        // Status precedence is incoming, then ready (registered), then running (connecting), then
        // idle. During an active call, the number view prefers the DTMF history, then a known
        // peer, then the typed number. A delivered "5" shows " · DTMF 5 ✓".
        if(incoming){SimCatUtils.applyChipStyle(statusPill,this,0xFF16A34A);statusPill.setText(this.sharedText.get("calls.incoming"));statusText.setText(this.sharedText.get("calls.incoming")+" · "+incomingPeer);numberView.setText(incomingPeer);}
        else if(ready){if(callActive){if(!visibleDialString.isEmpty())numberView.setText(visibleDialString);else if(!peer.isEmpty()&&!"unknown".equalsIgnoreCase(peer))numberView.setText(peer);else numberView.setText(number.toString());}else numberView.setText(number.toString());SimCatUtils.applyChipStyle(statusPill,this,0xFF15803D);statusPill.setText(this.sharedText.get(callActive?(inCall?"calls.active":"calls.dialing"):"common.ready"));if(callActive){String dtmfSuffix="delivered".equals(dtmf)?Strings2.concat(" · DTMF ",dtmfDigit," ✓"):"pending".equals(dtmf)?Strings2.concat(" · DTMF ",dtmfDigit," …"):"rejected".equals(dtmf)?" · "+this.sharedText.get("calling.dtmfNotDelivered"):"";boolean recording=inCall&&s!=null&&s.ims!=null&&s.ims.recordEnabled();String activeStatus=this.sharedText.get(recording?"calling.record.active":(inCall?"calls.active":"calls.ringing"));statusText.setText(activeStatus+dtmfSuffix);}else statusText.setText(s!=null&&s.ims!=null&&s.ims.recordEnabled()?this.sharedText.get("calling.reg.ok")+" · "+this.sharedText.get("calling.record"):this.sharedText.get("calling.reg.ok"));}
        else if(running){SimCatUtils.applyChipStyle(statusPill,this,0xFF1D4ED8);statusPill.setText(this.sharedText.get("calling.connecting"));statusText.setText(imsStatus);}
        else{SimCatUtils.applyChipStyle(statusPill,this,0xFF8A97A8);statusPill.setText(this.sharedText.get("calls.idle"));statusText.setText(this.sharedText.get("calls.registerFirst"));}
        // Dial hides while a call is ringing in and Answer takes its place. Hang-up is relabelled
        // Decline and is enabled only while a call is active.
        dialAction.setVisibility(incoming?View.GONE:View.VISIBLE);dialAction.setEnabled(card&&ready&&!callActive);answerAction.setVisibility(incoming?View.VISIBLE:View.GONE);answerAction.setEnabled(incoming);endAction.setText(this.sharedText.get(incoming?"calls.decline":"calls.hangup"));endAction.setEnabled(callActive);
        // Disabled buttons are drawn at 45% opacity so their state shows beyond the system's
        // default look.
        for(Button b:new Button[]{dialAction,answerAction,endAction})b.setAlpha(b.isEnabled()?1f:0.45f);
    }
    /**
     * Posted by onResume and removed by onPause and onDestroy, so it runs only while the activity
     * is resumed.
     */
    public final Runnable refresh=new TaskRunnable3(1, this);
    /** Call state seen by the previous render; the typed number is cleared once a call ends. */
    private boolean wasCallActive=false;
    /**
     * The same connection object is passed to bindService and unbindService, which pairs each
     * unbind with its bind.
     */
    private final ServiceConnection binding=new CardServiceConnection(this, 0);
    /** Entry points for the shared listener and runnable classes that act on this screen. */
    public static void handleDigits(DialpadActivity a,String key){a.onKey(key);}
    public static void invokeKey(DialpadActivity a,String key){a.onKey(key);}
    public static void handleClick(Runnable action,View v){action.run();}
    public static void handleActionClick(Runnable action,View v){action.run();}
    public static void invokeClearRecentBook(DialpadActivity a,View v){a.clearRecentBook();}
    public static void invokeToggleSpeaker(DialpadActivity a,View v){a.toggleSpeakerphone();}
    public static void invokeDial(DialpadActivity a){a.dial();}
    public static void invokeBackspace(DialpadActivity a){a.onKey("⌫");}
    public static void invokeOpenCallDoc(DialpadActivity a){String anchor=a.activeDocAnchor;DocViewerActivity.open(a,"calling",anchor==null?"call":anchor);}
    public static void invokePlusKey(DialpadActivity a){a.onKey("+");}
    public static void invokeRender(DialpadActivity a){a.render();}
    public static void invokeAnswer(DialpadActivity a){a.answerCall();}
    public static void invokeEndCall(DialpadActivity a){a.endCall();}
    public static void invokeToggleFavorite(DialpadActivity a,String n,View v){a.onFavoriteClick(n,v);}
    public static void invokeSetNumber(DialpadActivity a,String n,View v){a.onFillNumberClick(n,v);}
    public static void invokeQuickDial(DialpadActivity a,String n,View v){a.onQuickDialClick(n,v);}
}
