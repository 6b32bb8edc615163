/*
 * Builds and drives a calling screen: reader connection, IMS registration, an incoming-call panel,
 * a six-stage registration chain, an SMS composer with its log, dialing with recents and
 * favorites, and recording status. onCreated builds the whole view tree once and keeps the views
 * in fields. onOpened asks for permissions, binds the card service, may start a USB reader
 * connection and posts refreshTask on the main handler; onClosed removes it. refreshState reads
 * the bound service's ims object and rewrites views only when a composite state key differs from
 * the last one. User actions set pendingAction and clear lastState so the next refresh redraws
 * with their context.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.NativeIMS;

public final class CallScreen extends BaseActivityWrapper {
    /**
     * Request code sent with the audio and notification permission request in ensurePermissions,
     * so results carrying it belong to that request.
     */
    private static final int REQUEST_CALL_AUDIO = 102;
    /**
     * Action of the broadcast PendingIntent that receives the USB permission answer;
     * connectUsbReader pins the intent to this package and registers its receiver as not exported
     * on API 33 and later.
     */
    private static final String ACTION_USB_CALL_PERMISSION = "org.jm01.euicc.USB_CALL_PERMISSION";

    /**
     * pendingAction holds a local reason ("audio", "epdg", "call", "register") that refreshState
     * uses as the doc anchor when the service reports none; smsFailureLatched is ORed with the
     * service's SMS failure flag, so once set the failure styling stays.
     */
    public Button docButton, smsDocButton; public String callDocAnchor; public String pendingAction; public boolean smsFailureLatched;
    public EditText recipientField, bodyField; public TextView smsStatusView, smsLogView; public ScrollInterceptView smsScroll; public int lastSmsCount;
    /**
     * suppressSwitchEvents is raised only around the programmatic setChecked of registerSwitch in
     * refreshState, so a listener reading it can tell that update apart from a user toggle.
     */
    public Switch registerSwitch, recordSwitch; public TextView recordingStatusView; public LocaleStrings strings; public boolean suppressSwitchEvents;
    /**
     * serviceBound keeps bindCardService from binding twice; destroyed stops both binding and
     * refreshState; cardReady just mirrors the usb value computed in refreshState.
     */
    public BleCardService cardService; public boolean serviceBound; public boolean destroyed; public boolean cardReady;
    /**
     * usbPermissionReceiver is created lazily and registered at most once. In this file
     * usbConnecting is cleared only by showRegistrationFailure, a refused permission request, or
     * the pending-request early exit in connectUsbReader.
     */
    public UsbEventReceiver usbPermissionReceiver; public boolean usbConnecting;
    public TextView statusTitle, statusDetail, stateBadge, cardNameView;
    public EditText numberField; public LinearLayout incomingPanel; public TextView peerView;
    public Button answerButton, declineButton, dialButton, hangupButton, speakerButton, smsSendButton, cardDialButton, recordingsButton;
    public LinearLayout recentsContainer;
    /**
     * The handler runs on the main looper, so refreshTask and anything posted through it may touch
     * views directly.
     */
    public final Handler handler=new Handler(Looper.getMainLooper()); public final DelayedTask refreshTask=new DelayedTask(4,this);
    /**
     * Indexed 0 to 5 in the same order as stageTitles in onCreated (card, network, ike, auth,
     * tunnel, ims), and filled by the loop there.
     */
    public final TextView[] stageNumbers=new TextView[6], stageNames=new TextView[6], stageStates=new TextView[6];
    public final View[] stageLeftLines=new View[6], stageRightLines=new View[6];
    /**
     * lastState starts empty, and a built state key always contains "|", so the first refreshState
     * always redraws; clearing it later forces a redraw the same way.
     */
    public int recentsVersion=-1; public String lastState="";
    public final BoundServiceConnection serviceConnection=new BoundServiceConnection(this,2);
    /**
     * Registered in onCreated for USB attach and detach broadcasts.
     */
    public final UsbEventReceiver attachReceiver=new UsbEventReceiver(this,0);

    /**
     * Must run before refreshState, which uses registerSwitch, statusTitle, statusDetail,
     * stateBadge, cardNameView, dialButton and hangupButton without null checks.
     */
    public final void onCreated(){
        strings = new LocaleStrings(this);
        LinearLayout panel=new LinearLayout(this);panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20),dp(18),dp(20),dp(110));
        // The ScrollView, not the inner panel, becomes contentView, so the whole page scrolls; the
        // large bottom padding keeps the last card clear of anything drawn over the bottom edge.
        ScrollView scroller=new ScrollView(this);scroller.setFillViewport(true); scroller.addView(panel); contentView=scroller;

        LinearLayout header=new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL);
        TextView headerTitle=SimCatUtils.addTextRow(this,header,strings.getString("nav.calls"),30,-15719617); headerTitle.setTypeface(Typeface.DEFAULT,Typeface.BOLD); headerTitle.setLetterSpacing(0.01f); panel.addView(header);

        LinearLayout calling=SimCatUtils.addCardPanel(this,panel); LinearLayout title=new LinearLayout(this); title.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView=new TextView(this); titleView.setText(strings.getString("calling.title")); titleView.setTextSize(18);
        titleView.setTextColor(-460036); titleView.setTypeface(Typeface.DEFAULT,Typeface.BOLD); title.addView(titleView,new LinearLayout.LayoutParams(0,-2,1));
        registerSwitch=new Switch(this); registerSwitch.setContentDescription(strings.getString("calling.title"));
        // A ColorStateList takes the first state set that matches, so the checked entry must come
        // first and the empty set last as the fallback.
        registerSwitch.setThumbTintList(ColorStateList.valueOf(-854529)); registerSwitch.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[]{}},new int[]{-9462785,782940386}));
        // The listener is attached after the switch is built, so the default unchecked state fires
        // no change event.
        title.addView(registerSwitch); calling.addView(title); registerSwitch.setOnCheckedChangeListener(new SwitchListener(this,0));
        incomingPanel=SimCatUtils.addCardPanel(this,panel); GradientDrawable incomingBg=new GradientDrawable(); incomingBg.setCornerRadius(dp(18));
        // Hidden until refreshState sees an incoming call.
        incomingBg.setColor(723699038); incomingBg.setStroke(dp(2),-15681151); incomingPanel.setBackground(incomingBg); incomingPanel.setVisibility(View.GONE);
        SimCatUtils.addTextRow(this,incomingPanel,"📞 "+strings.getString("calls.incoming"),18,-15681151).setTypeface(Typeface.DEFAULT,Typeface.BOLD); peerView=SimCatUtils.addTextRow(this,incomingPanel,"",25,-460036); peerView.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); peerView.setTextDirection(View.TEXT_DIRECTION_LTR);
        LinearLayout incomingActions=new LinearLayout(this); incomingActions.setOrientation(LinearLayout.HORIZONTAL); incomingActions.setPadding(0,dp(8),0,0);
        // Width 0 with weight 1 on both answer and decline splits the row evenly, and the 6dp
        // right margin here plus the 6dp left margin on decline give a 12dp gap.
        answerButton=SimCatUtils.addPrimaryButton(this,incomingActions,strings.getString("calls.answer"),new ActionTask(this,7)); GradientDrawable gz=new GradientDrawable(); gz.setCornerRadius(dp(13)); gz.setColor(-15293622); answerButton.setBackground(gz); answerButton.setTextColor(-1); LinearLayout.LayoutParams ap=(LinearLayout.LayoutParams)answerButton.getLayoutParams(); ap.width=0; ap.weight=1; ap.topMargin=0; ap.rightMargin=dp(6); answerButton.setLayoutParams(ap);
        // The local LayoutParams named dp does not hide the dp(int) method, because Java keeps
        // method and variable names apart, so dp(6) still converts units.
        declineButton=SimCatUtils.addButton(this,incomingActions,strings.getString("calls.decline"),new ActionTask(this,8)); declineButton.setTextColor(-1096636); LinearLayout.LayoutParams dp=(LinearLayout.LayoutParams)declineButton.getLayoutParams(); dp.width=0; dp.weight=1; dp.topMargin=0; dp.leftMargin=dp(6); declineButton.setLayoutParams(dp);
        incomingPanel.addView(incomingActions,new LinearLayout.LayoutParams(-1,-2));

        SimCatUtils.addSectionHeader(this,panel,strings.getString("calls.registration"));LinearLayout status=SimCatUtils.addCardPanel(this,panel);
        LinearLayout badge=new LinearLayout(this); badge.setGravity(Gravity.CENTER_VERTICAL); stateBadge=SimCatUtils.createChipView(this,-7694424,-854535,strings.getString("calls.idle")); badge.addView(stateBadge); status.addView(badge);
        statusTitle=SimCatUtils.addTextRow(this,status,strings.getString("calling.unregistered"),19,-15719617); statusTitle.setTypeface(Typeface.DEFAULT,Typeface.BOLD); statusDetail=SimCatUtils.addTextRow(this,status,strings.getString("calling.intro"),12,-10653560);
        // Stays hidden until refreshState finds a doc anchor from the service or from
        // pendingAction.
        docButton = createDocButton(status, new ActionTask(this,9)); docButton.setVisibility(View.GONE);
        LinearLayout stages=SimCatUtils.addCardPanel(this,panel); LinearLayout stageRow=new LinearLayout(this); stageRow.setOrientation(LinearLayout.HORIZONTAL); stageRow.setGravity(Gravity.TOP); stageRow.setPadding(0,dp(6),0,0);
        String[] stageTitles={strings.getString("calling.stage.card"),strings.getString("calling.stage.network"),strings.getString("calling.stage.ike"),strings.getString("calling.stage.auth"),strings.getString("calling.stage.tunnel"),strings.getString("calling.stage.ims")};
        // Each of the six equal-weight columns holds a node with connector lines on both sides, a
        // name and a state label. The first column's left line and the last column's right line
        // are INVISIBLE rather than GONE, so every node keeps the same position in its column.
        for(int i=0;i<6;i++){LinearLayout column=new LinearLayout(this);column.setOrientation(LinearLayout.VERTICAL);column.setGravity(Gravity.CENTER_HORIZONTAL);LinearLayout nodeRow=new LinearLayout(this);nodeRow.setOrientation(LinearLayout.HORIZONTAL);nodeRow.setGravity(Gravity.CENTER_VERTICAL);View left=new View(this);left.setBackgroundColor(866826466);left.setVisibility(i==0?View.INVISIBLE:View.VISIBLE);nodeRow.addView(left,new LinearLayout.LayoutParams(0,dp(2),1));TextView node=new TextView(this);node.setGravity(Gravity.CENTER);node.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);node.setIncludeFontPadding(false);node.setTextSize(11);node.setTextColor(-10193781);nodeRow.addView(node,new LinearLayout.LayoutParams(dp(28),dp(28)));View right=new View(this);right.setBackgroundColor(866826466);right.setVisibility(i==5?View.INVISIBLE:View.VISIBLE);nodeRow.addView(right,new LinearLayout.LayoutParams(0,dp(2),1));column.addView(nodeRow,new LinearLayout.LayoutParams(-1,dp(30)));TextView name=new TextView(this);name.setText(stageTitles[i]);name.setTextSize(10);name.setTextColor(-5720111);name.setGravity(Gravity.CENTER);name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);name.setTextDirection(View.TEXT_DIRECTION_LTR);name.setIncludeFontPadding(false);name.setMaxLines(2);name.setEllipsize(null);LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(-1,-2);np.topMargin=dp(4);column.addView(name,np);TextView state=new TextView(this);state.setText(strings.getString("lpa.waiting"));state.setTextSize(9);state.setTextColor(-7694424);state.setGravity(Gravity.CENTER);state.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);state.setTextDirection(View.TEXT_DIRECTION_LTR);state.setIncludeFontPadding(false);state.setMaxLines(1);state.setEllipsize(TextUtils.TruncateAt.END);LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-1,-2);sp.topMargin=dp(2);column.addView(state,sp);stageNumbers[i]=node;stageNames[i]=name;stageStates[i]=state;stageLeftLines[i]=left;stageRightLines[i]=right;stageRow.addView(column,new LinearLayout.LayoutParams(0,-2,1));}
        stages.addView(stageRow); cardNameView=SimCatUtils.addTextRow(this,stages,"",11,-7694424);

        SimCatUtils.addSectionHeader(this,panel,strings.getString("sms.title")); LinearLayout sms=SimCatUtils.addCardPanel(this,panel);
        recipientField=new EditText(this);recipientField.setHint(strings.getString("sms.recipient"));recipientField.setSingleLine(true);recipientField.setInputType(InputType.TYPE_CLASS_PHONE);recipientField.setTextDirection(View.TEXT_DIRECTION_LTR);recipientField.setTextColor(-460036);recipientField.setHintTextColor(-10193781);recipientField.setTextSize(16);recipientField.setPadding(dp(14),dp(10),dp(14),dp(10));recipientField.setBackground(SimCatUtils.createFocusSelector(this));sms.addView(recipientField,new LinearLayout.LayoutParams(-1,dp(52)));
        bodyField=new EditText(this);bodyField.setHint(strings.getString("sms.body"));bodyField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE);bodyField.setMinLines(3);bodyField.setGravity(Gravity.TOP|Gravity.START);bodyField.setTextDirection(View.TEXT_DIRECTION_LTR);bodyField.setTextColor(-460036);bodyField.setHintTextColor(-10193781);bodyField.setTextSize(16);bodyField.setPadding(dp(14),dp(10),dp(14),dp(10));bodyField.setBackground(SimCatUtils.createFocusSelector(this));LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,dp(96));bp.topMargin=dp(8);sms.addView(bodyField,bp);
        // Send stays disabled until refreshState sees ims ready. The log scroll view has a fixed
        // 200dp height, so long logs scroll inside it instead of growing the page.
        smsSendButton=SimCatUtils.addPrimaryButton(this,sms,strings.getString("sms.send"),new ActionTask(this,10));smsSendButton.setEnabled(false);smsStatusView=SimCatUtils.addTextRow(this,sms,strings.getString("common.ready"),11,-7694424);smsDocButton=createDocButton(sms,new ActionTask(this,11));smsDocButton.setVisibility(View.GONE);smsScroll=new ScrollInterceptView(this,this);smsScroll.setVerticalScrollBarEnabled(true);smsScroll.setBackground(SimCatUtils.createFocusSelector(this));smsScroll.setOnTouchListener(new TouchTimestampListener(this));smsLogView=new TextView(this);smsLogView.setTextSize(13);smsLogView.setTextColor(-460036);smsLogView.setPadding(dp(12),dp(10),dp(12),dp(10));smsLogView.setGravity(Gravity.START);smsLogView.setTextDirection(View.TEXT_DIRECTION_LTR);smsScroll.addView(smsLogView,new LinearLayout.LayoutParams(-1,-2));sms.addView(smsScroll,new LinearLayout.LayoutParams(-1,dp(200)));

        SimCatUtils.addSectionHeader(this,panel,strings.getString("nav.calls")); LinearLayout controls=SimCatUtils.addCardPanel(this,panel);
        numberField=new EditText(this); numberField.setHint(strings.getString("calls.number")); numberField.setSingleLine(true); numberField.setInputType(InputType.TYPE_CLASS_PHONE); numberField.setTextDirection(View.TEXT_DIRECTION_LTR); numberField.setTextColor(-460036); numberField.setHintTextColor(-10193781); numberField.setTextSize(18); numberField.setPadding(dp(14),dp(10),dp(14),dp(10)); numberField.setBackground(SimCatUtils.createFocusSelector(this));
        controls.addView(numberField,new LinearLayout.LayoutParams(-1,dp(58)));
        // Dial and hang-up start disabled; refreshState enables them from the registration and
        // call flags.
        dialButton=SimCatUtils.addPrimaryButton(this,controls,strings.getString("calls.dial"),new ActionTask(this,0)); dialButton.setEnabled(false);
        hangupButton=SimCatUtils.addButton(this,controls,strings.getString("calls.hangup"),new ActionTask(this,1)); hangupButton.setTextColor(-1096636); hangupButton.setEnabled(false);
        cardDialButton=SimCatUtils.addButton(this,controls,strings.getString("calling.dial"),new ActionTask(this,2));
        speakerButton=SimCatUtils.addButton(this,controls,"🔊 "+strings.getString("calls.speaker"),new ActionTask(this,4));
        recentsContainer=new LinearLayout(this); recentsContainer.setOrientation(LinearLayout.VERTICAL);
        // Builds the favorites and recents list now and records the store version it drew.
        LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2); rp.topMargin=dp(8); controls.addView(recentsContainer,rp); refreshRecents();

        SimCatUtils.addSectionHeader(this,panel,strings.getString("rec.title"));LinearLayout recCard=SimCatUtils.addCardPanel(this,panel);
        LinearLayout recHead=new LinearLayout(this);recHead.setGravity(Gravity.CENTER_VERTICAL);TextView recTitle=new TextView(this);recTitle.setText(strings.getString("rec.title"));recTitle.setTextSize(16);recTitle.setTextColor(-460036);recTitle.setTypeface(Typeface.DEFAULT,Typeface.BOLD);recHead.addView(recTitle,new LinearLayout.LayoutParams(0,-2,1));recordSwitch=new Switch(this);recordSwitch.setChecked(false);recordSwitch.setContentDescription(strings.getString("calling.record"));recordSwitch.setThumbTintList(ColorStateList.valueOf(-854529));recordSwitch.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[]{}},new int[]{-9462785,782940386}));recHead.addView(recordSwitch);recCard.addView(recHead);
        recordSwitch.setOnCheckedChangeListener(new SwitchListener(this,1));
        recordingStatusView=SimCatUtils.addTextRow(this,recCard,strings.getString("calling.record.experimental"),12,-10653560);
        recordingsButton=SimCatUtils.addButton(this,recCard,strings.getString("more.recordings"),new ActionTask(this,6));
        // With no service yet the chain states are all zero and hasReader is false, so every stage
        // starts as waiting.
        updateChainStages(false); updateButtonAlpha();

        IntentFilter f=new IntentFilter(); f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // On API 33 and later a receiver registered at runtime needs an export flag; system USB
        // attach broadcasts come from outside the app, so it is exported.
        if(Build.VERSION.SDK_INT>=33)registerReceiver(attachReceiver,f,Context.RECEIVER_EXPORTED); else registerReceiver(attachReceiver,f);
    }

     /**
      * Reads every flag from the service, returns early when nothing in the state key changed, and
      * otherwise updates the switch, status card, chain stages, buttons, recording text and SMS
      * log.
      */
     public final void refreshState(){
         if(destroyed)return;
         // && binds tighter than ||, so usb is true when the active card is connected or when a
         // connection attempt is still running.
         boolean usb=cardService!=null&&cardService.activeCard!=null&&cardService.activeCard.isConnected()||usbConnecting;
         if(usb!=cardReady)cardReady=usb;
         boolean running=cardService!=null&&cardService.ims!=null&&cardService.ims.running();
         boolean ready=cardService!=null&&cardService.ims!=null&&cardService.ims.ready();
         boolean inCall=cardService!=null&&cardService.ims!=null&&cardService.ims.callActive();
         boolean answeredActive=cardService!=null&&cardService.ims!=null&&cardService.ims.inCall();
         boolean incoming=cardService!=null&&cardService.ims!=null&&cardService.ims.incoming();
         boolean speaker=cardService!=null&&cardService.ims!=null&&cardService.ims.speakerphoneOn();
         String incomingPeer=cardService!=null&&cardService.ims!=null?cardService.ims.incomingPeer():"";
         String status=cardService!=null&&cardService.ims!=null?cardService.ims.status():strings.getString("calling.notStarted");
         // The version is read under the log's own lock, the same lock used for the entries
         // snapshot below.
         int smsVersion;if(cardService!=null&&cardService.ims!=null){MessageLog smsLog=cardService.ims.smsLog();synchronized(smsLog){smsVersion=smsLog.version;}}else smsVersion=-1;
         String smsStatus=cardService!=null&&cardService.ims!=null?cardService.ims.smsStatus():"";
         String docAnchor=cardService!=null&&cardService.ims!=null?cardService.ims.callDocAnchor():null;
         // Once registered and not in a call with no service anchor, a stale pendingAction is
         // dropped; "call" is kept, so the invalid-number doc link survives registration. For
         // example, "register" set by dialNumber clears as soon as ims reports ready.
         if(ready&&!inCall&&docAnchor==null&&!"call".equals(pendingAction))pendingAction=null;
         if(docAnchor==null)docAnchor=pendingAction;
         boolean failure=smsFailureLatched||(cardService!=null&&cardService.ims!=null&&cardService.ims.hasSmsFailure());
         // Checked before the state-key comparison, so recents are rebuilt even when nothing else
         // on screen changed.
         if(CallbookStore.version.get()!=recentsVersion) refreshRecents();
         // Skip the view updates when nothing visible has changed since the last pass
         String stateKey=usb+"|"+running+"|"+ready+"|"+inCall+"|"+answeredActive+"|"+incoming+"|"+speaker+"|"+incomingPeer+"|"+usbConnecting+"|"+(cardService!=null)+"|"+smsVersion+"|"+smsStatus+"|"+docAnchor+"|"+failure+"|"+status+"|"+(cardService!=null&&cardService.ims!=null?Arrays.toString(cardService.ims.chainStates())+"|"+cardService.ims.recordEnabled()+"|"+cardService.ims.lastRecordingPath():"");
         // The key joins every input that affects the views, for example
         // "true|true|true|false|...|Registered"; an equal key means identical output, so the pass
         // returns before touching views.
         if(stateKey.equals(lastState))return; lastState=stateKey;
         callDocAnchor=docAnchor;
         if(docButton!=null)docButton.setVisibility(docAnchor!=null?View.VISIBLE:View.GONE);
         if(speakerButton!=null){speakerButton.setText("🔊 "+strings.getString(speaker?"calls.speakerOn":"calls.speaker"));speakerButton.setTextColor(speaker?-15681151:-460036);}
         if(incomingPanel!=null){incomingPanel.setVisibility(incoming?View.VISIBLE:View.GONE);if(incoming&&peerView!=null)peerView.setText(NativeIMS.formatPeer(incomingPeer,strings));}
         // Shows on while registration runs or a reader connection is underway; the flag tells the
         // switch listener that this change came from code.
         suppressSwitchEvents=true;registerSwitch.setChecked(running||usbConnecting);suppressSwitchEvents=false;
         // Branches run in priority order: no service, no reader, reader still connecting, then
         // the registration details. Because usb includes usbConnecting, the no-reader branch
         // never sees a connection attempt in progress.
         if(cardService==null){setStatusBadge(-7694424,strings.getString("lpa.waiting"));statusTitle.setText(strings.getString("calling.notConnected"));statusDetail.setText(strings.getString("calling.selectReaderHint"));cardNameView.setText("");}
         else if(!usb){setStatusBadge(-10193781,strings.getString("common.notConnected"));statusTitle.setText(strings.getString("calling.noReaderSelected"));String regErr=cardService!=null&&cardService.ims!=null&&!inCall?cardService.ims.status():"";boolean hasError=regErr!=null&&!regErr.isEmpty()&&!"Not registered".equals(regErr);statusDetail.setText(strings.getString("calling.readyToRegister")+(hasError?"\n"+regErr:""));cardNameView.setText("");}
         else if(usbConnecting){setStatusBadge(-14856488,strings.getString("calling.connecting"));statusTitle.setText(strings.getString("calling.preparingReader"));statusDetail.setText(strings.getString("calling.readingIdentity"));cardNameView.setText("");}
         else{
             // Failure is detected from substrings of the status text, so a status containing
             // "check" or "failed" counts as a failed registration.
             boolean statusFailure=status.contains("incomplete")||status.contains("failed")||status.contains("check");
             // Badge colour ranks ready over failure over idle, but the badge text ranks ready
             // over running over failure. For example, running with status "auth failed" gives the
             // failure colour with the "connecting" text.
             setStatusBadge(ready?-9319257:statusFailure?-746581:-5720111,strings.getString(ready?"calling.registered":running?"calling.connecting":statusFailure?"calling.reg.failed":"calls.idle"));statusTitle.setText(strings.getString(ready?"calling.reg.ok":running?"calling.registering":"calling.unregistered"));statusDetail.setText(status);if(cardService!=null&&cardService.activeCard!=null)cardNameView.setText(cardService.activeCard.getUuid());else cardNameView.setText("");
         }
        // The record switch is set from the service's recording flag on every redraw.
        if(recordSwitch != null && cardService != null && cardService.ims != null) recordSwitch.setChecked(cardService.ims.recordEnabled());
        // Recording text priority: active recording during an answered call, then the last
        // recording's name and size in KB, then the count of files matched by the WAV filter in
        // the recording directory.
        if(recordingStatusView != null && cardService != null && cardService.ims != null) {
            if(answeredActive && cardService.ims.recordEnabled()) recordingStatusView.setText(strings.getString("calling.record.active"));
            else if(!cardService.ims.lastRecordingPath().isEmpty()) { File f=new File(cardService.ims.lastRecordingPath()); recordingStatusView.setText(f.getName()+" ("+f.length()/1024L+" KB)"); }
            else { File[] files = cardService.ims.recordingDirectory().listFiles(new WavFileFilter(0)); recordingStatusView.setText(strings.getString("rec.title")+": "+(files!=null?files.length:0)); }
        }
        // Dial needs a connected reader, registration and no call in progress. Hang-up depends
        // only on inCall. Speaker is enabled when registered or in a call.
        updateChainStages(usb);dialButton.setEnabled(usb&&ready&&!inCall);hangupButton.setEnabled(inCall);if(speakerButton!=null)speakerButton.setEnabled(ready||inCall);
        // Entries are copied under the log's lock so the rendering below runs without holding it.
        // Send is enabled exactly when ims is ready, and the literal "SMS ready" is swapped for
        // the localized ready text.
        if(smsLogView!=null&&smsStatusView!=null&&smsSendButton!=null){if(cardService!=null&&cardService.ims!=null){smsSendButton.setEnabled(ready);String smsStatusText=cardService.ims.smsStatus();smsStatusView.setText("SMS ready".equals(smsStatusText)?strings.getString("common.ready"):smsStatusText);boolean failed=smsFailureLatched||cardService.ims.hasSmsFailure();if(smsDocButton!=null)smsDocButton.setVisibility(failed?View.VISIBLE:View.GONE);smsStatusView.setTextColor(failed?-680437:-7035976);MessageLog smsLog=cardService.ims.smsLog();ArrayList<SmsEntry> snapshot;synchronized(smsLog){snapshot=new ArrayList<>(smsLog.entries);}if(snapshot.isEmpty()){smsLogView.setText(strings.getString("sms.empty"));lastSmsCount=0;}else{StringBuilder sb=new StringBuilder();
             // Shows at most the newest 20 entries, newest first, with outgoing entries marked "→"
             // and incoming "←". With 25 entries, start is 5, i runs from 24 down to 5, and "···
             // (5)" notes the hidden ones. The view scrolls only when the text changed and the
             // count grew.
             int maxShow=20;int start=Math.max(0,snapshot.size()-maxShow);for(int i=snapshot.size()-1;i>=start;i--){if(i<snapshot.size()-1)sb.append("\n\n");SmsEntry e=snapshot.get(i);String n=e.number.isEmpty()?"unknown number":e.number;if(e.outgoing){sb.append("→ ").append(n).append("  (").append(e.time).append(")\n").append(e.body);}else{sb.append("← ").append(n).append("\n").append(e.body);}}if(start>0)sb.append("\n\n··· (").append(start).append(")");String smsText=sb.toString();if(!smsText.contentEquals(smsLogView.getText())){smsLogView.setText(smsText);if(snapshot.size()>lastSmsCount&&smsScroll!=null)smsScroll.post(new ActionTask(this,5));}lastSmsCount=snapshot.size();}}else{smsSendButton.setEnabled(false);smsStatusView.setText(strings.getString("sms.imsNotRegistered"));smsLogView.setText("");}}
        // Runs after every enable change above so the disabled buttons dim.
        updateButtonAlpha();
    }

    /**
     * Rebuilds the recents area from scratch: a header, then favorites first and then recents not
     * already listed. For example, favorites [A] and recents [B, A] give rows A and B.
     */
    public final void refreshRecents(){
        if(recentsContainer==null)return;
        // The version is read before the lists, so a store change during the read leaves a
        // mismatch and triggers another rebuild on the next refresh.
        recentsVersion=CallbookStore.version.get();
        recentsContainer.removeAllViews();
        // Each list is read while holding the CallbookStore class lock.
        ArrayList<String> favorites;synchronized(CallbookStore.class){favorites=CallbookStore.loadList(this,"favorites");}
        ArrayList<String> recents;synchronized(CallbookStore.class){recents=CallbookStore.loadList(this,"recents");}
        ArrayList<String> numbers=new ArrayList<>(favorites);for(String number:recents)if(!numbers.contains(number))numbers.add(number);
        LinearLayout head=new LinearLayout(this);head.setOrientation(LinearLayout.HORIZONTAL);head.setGravity(Gravity.CENTER_VERTICAL);head.setPadding(0,dp(6),0,dp(6));
        TextView headTitle=new TextView(this);headTitle.setText(strings.getString("callbook.recent")+" · "+strings.getString("callbook.favorites"));headTitle.setTextSize(14);headTitle.setTextColor(-7035976);headTitle.setTypeface(Typeface.DEFAULT,Typeface.BOLD);head.addView(headTitle,new LinearLayout.LayoutParams(0,-2,1));
        // The clear button appears only when there are recents; favorites alone do not show it.
        if(!recents.isEmpty()){Button clear=new Button(this);clear.setText(strings.getString("callbook.clear"));clear.setTextSize(12);clear.setTextColor(-7035976);clear.setAllCaps(false);clear.setBackground(null);clear.setPadding(dp(8),0,dp(4),0);clear.setOnClickListener(new ActivityClickListener(this,2));head.addView(clear,new LinearLayout.LayoutParams(-2,dp(32)));}
        recentsContainer.addView(head);
        // With no numbers at all, only the empty message is shown under the header.
        if(numbers.isEmpty()){SimCatUtils.addTextRow(this,recentsContainer,strings.getString("callbook.empty"),13,-7035976).setPadding(0,dp(4),0,dp(4));return;}
        // Each row holds three buttons: a star that toggles the favorite, the number, which fills
        // the number field, and a call button, which fills it and dials.
        for(String number:numbers){boolean favorite=favorites.contains(number);LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.HORIZONTAL);card.setGravity(Gravity.CENTER_VERTICAL);card.setPadding(0,dp(4),0,dp(4));Button fav=new Button(this);fav.setText(favorite?"★":"☆");fav.setTextSize(18);fav.setTextColor(favorite?-1395960:-7035976);fav.setBackground(null);fav.setPadding(dp(4),0,dp(6),0);fav.setOnClickListener(v->{CallbookStore.toggleFavorite(this,number);refreshRecents();});card.addView(fav,new LinearLayout.LayoutParams(dp(38),dp(40)));Button num=new Button(this);num.setText(number);num.setTextSize(15);num.setTextColor(-460036);num.setTypeface(Typeface.MONOSPACE,Typeface.BOLD);num.setBackground(SimCatUtils.createFocusSelector(this));num.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);num.setPadding(dp(12),0,dp(12),0);num.setOnClickListener(v->{numberField.setText(number);numberField.setSelection(number.length());});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(42),1);lp.rightMargin=dp(6);card.addView(num,lp);Button call=new Button(this);call.setText("📞");call.setTextSize(16);call.setAllCaps(false);call.setPadding(0,0,0,0);GradientDrawable bg=new GradientDrawable();bg.setCornerRadius(dp(12));bg.setColor(639017802);bg.setStroke(Math.max(1,dp(1)),1712759626);call.setBackground(bg);call.setOnClickListener(v->{numberField.setText(number);dialNumber();});card.addView(call,new LinearLayout.LayoutParams(dp(46),dp(42)));recentsContainer.addView(card);}
    }

    /**
     * Picks the first supported device that already has permission, otherwise the first that lacks
     * it. It returns true when an attempt is underway: already connecting, permission requested,
     * or a DispatchTask handed to the service worker. It returns false with no service, no
     * UsbManager, no supported device, or on an automatic attempt whose device already has a
     * pending request. If the permission request is refused, usbConnecting is reset but true is
     * still returned. The PendingIntent is mutable so the system can add the device and grant
     * extras to it.
     */
    public final boolean connectUsbReader(boolean userInitiated){if(usbConnecting)return true;if(cardService==null)return false;UsbManager um=(UsbManager)getSystemService(Context.USB_SERVICE);if(um==null)return false;UsbDevice denied=null,allowed=null;for(UsbDevice d:um.getDeviceList().values()){if(!CcidReader.isSupported(d))continue;if(allowed==null&&um.hasPermission(d))allowed=d;if(denied==null&&!um.hasPermission(d))denied=d;}if(allowed==null&&denied==null)return false;usbConnecting=true;if(userInitiated)setStatusBadge(-14856488,strings.getString("calling.connecting"));if(allowed==null){if(!userInitiated&&denied!=null&&UsbPermissionRequester.pendingRequests.contains(UsbPermissionRequester.deviceKey(denied))){usbConnecting=false;return false;}statusTitle.setText(strings.getString("lpa.waiting"));statusDetail.setText(strings.getString("calling.requestingUSBSession"));if(usbPermissionReceiver==null){usbPermissionReceiver=new UsbEventReceiver(this,1);IntentFilter f=new IntentFilter(ACTION_USB_CALL_PERMISSION);if(Build.VERSION.SDK_INT>=33)registerReceiver(usbPermissionReceiver,f,Context.RECEIVER_NOT_EXPORTED);else registerReceiver(usbPermissionReceiver,f);}Intent i=new Intent(ACTION_USB_CALL_PERMISSION).setPackage(getPackageName());if(!UsbPermissionRequester.requestPermissionOnce(um,denied,PendingIntent.getBroadcast(activity,1,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE)))usbConnecting=false;return true;}if(userInitiated){statusTitle.setText(strings.getString("calling.preparingReader"));statusDetail.setText(strings.getString("calling.readingIdentity"));}cardService.worker.execute(new DispatchTask(this,allowed,um,userInitiated,3));return true;}

    /**
     * The activity is passed to the superclass; the view tree is built later in onCreated.
     */
    public CallScreen(Activity activity){super(activity);}

    /**
     * Order matters: permissions, then binding, then an automatic reader attempt only if the
     * service is already bound without a connected card. removeCallbacks before post keeps a
     * single refreshTask queued when the screen is reopened.
     */
    @Override public final void onOpened(){ensurePermissions();bindCardService();if(cardService!=null&&(cardService.activeCard==null||!cardService.activeCard.isConnected()))connectUsbReader(false);refreshRecents();handler.removeCallbacks(refreshTask);handler.post(refreshTask);}
    /**
     * Returns true only when every needed permission is already granted; POST_NOTIFICATIONS is
     * checked only on API 33 and later. The request is asynchronous, so false means the user has
     * been asked and the caller should stop.
     */
    public final boolean ensurePermissions(){ArrayList<String> perms=new ArrayList<>();if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)perms.add(Manifest.permission.RECORD_AUDIO);if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)perms.add(Manifest.permission.POST_NOTIFICATIONS);if(!perms.isEmpty()){requestPermissionsCompat(perms.toArray(new String[0]),REQUEST_CALL_AUDIO);return false;}return true;}
    /**
     * Removing the queued task stops refreshes while the screen is closed; onOpened posts it
     * again.
     */
    @Override public final void onClosed(){handler.removeCallbacks(refreshTask);}
    /**
     * Ends the page for good: stops the refresh, drops the USB receivers and unbinds the service;
     * the service itself keeps running for the notification and other screens.
     */
    @Override public final void onDestroyPage(){destroyed=true;handler.removeCallbacks(refreshTask);try{unregisterReceiver(attachReceiver);}catch(IllegalArgumentException ignored){}if(usbPermissionReceiver!=null){try{unregisterReceiver(usbPermissionReceiver);}catch(IllegalArgumentException ignored){}usbPermissionReceiver=null;}if(serviceBound){unbindService(serviceConnection);serviceBound=false;}cardService=null;}

    /**
     * The service is started as a foreground service before binding. serviceBound stores the
     * result of bindService, so a failed bind is tried again on the next open.
     */
    public final void bindCardService(){if(!serviceBound&&!destroyed){Intent i=new Intent(this,BleCardService.class);startForegroundService(i);serviceBound=bindService(i,serviceConnection,Context.BIND_AUTO_CREATE);}}
    /**
     * Stops with the switch unchecked when there is no service or permissions are missing; the
     * "audio" reason then becomes the doc anchor through a forced refresh. With a connected card
     * it starts ims directly; otherwise it tries a user-initiated USB connection before falling
     * back to the no-reader message.
     */
    public final void startRegistration(){if(cardService==null){statusTitle.setText(strings.getString("calling.notConnected"));statusDetail.setText(strings.getString("lpa.waiting"));registerSwitch.setChecked(false);return;}if(!ensurePermissions()){statusTitle.setText(strings.getString("calling.audioFailed"));statusDetail.setText(strings.getString("calling.dialIncomplete"));registerSwitch.setChecked(false);pendingAction="audio";lastState="";refreshState();return;}pendingAction=null;if(cardService.activeCard!=null&&cardService.activeCard.isConnected()){if("omapi".equals(cardService.activeCardKind))statusDetail.setText(strings.getString("calling.authWithSim"));else if("usb".equals(cardService.activeCardKind))statusDetail.setText(strings.getString("calling.readingIdentity"));cardService.ims.start();handler.post(refreshTask);return;}if(connectUsbReader(true))return;statusTitle.setText(strings.getString("calling.noReaderSelected"));statusDetail.setText(strings.getString("calling.readyToRegister"));registerSwitch.setChecked(false);}
     /**
      * Returns the active card only when the kind is "usb", the object is a UsbCcidCardReader and
      * it is connected; otherwise null.
      */
     public final UsbCcidCardReader getUsbCard(){if(cardService!=null&&cardService.activeCard!=null&&"usb".equals(cardService.activeCardKind)&&(Object)cardService.activeCard instanceof UsbCcidCardReader){UsbCcidCardReader u=(UsbCcidCardReader)(Object)cardService.activeCard;if(u.isConnected())return u;}return null;}
    /**
     * usbConnecting is cleared before the destroyed check, so a later attempt is not blocked even
     * after teardown. The "epdg" reason becomes the doc anchor, and clearing lastState makes
     * refreshState redraw at once.
     */
    public final void showRegistrationFailure(String message){usbConnecting=false;if(destroyed)return;statusTitle.setText(strings.getString("calling.reg.failed"));statusDetail.setText(message);registerSwitch.setChecked(false);pendingAction="epdg";lastState="";refreshState();}
    /**
     * Shared styling for both doc-link buttons; it adjusts the layout params SimCatUtils.addButton
     * created, so it relies on the parent being a LinearLayout.
     */
    public final Button createDocButton(LinearLayout parent,Runnable action){Button b=SimCatUtils.addButton(this,parent,"📖 "+strings.getString("failure.docLink"),action);GradientDrawable bg=new GradientDrawable();bg.setCornerRadius(dp(12));bg.setColor(653630987);bg.setStroke(Math.max(1,dp(1)),-1997169141);b.setBackground(bg);b.setTextColor(-680437);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setMinimumHeight(dp(42));b.setPadding(dp(14),dp(8),dp(14),dp(8));LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)b.getLayoutParams();lp.topMargin=dp(8);lp.bottomMargin=dp(6);b.setLayoutParams(lp);return b;}
    /**
     * An invalid number sets the "call" reason, which refreshState keeps even after registration.
     * A valid number dials only through a confirmation dialog and only when ims is ready;
     * otherwise the "register" reason is shown.
     */
    public final void dialNumber(){String number=numberField.getText().toString().trim();if(!SimCatUtils.isValidPhoneNumber(number)){statusDetail.setText(strings.getString("sms.error.invalidInput"));pendingAction="call";lastState="";refreshState();return;}if(cardService!=null&&cardService.ims!=null&&cardService.ims.ready()){new AlertDialog.Builder(this).setTitle(strings.getString("calls.dial")+" "+number).setMessage(number).setNegativeButton(strings.getString("common.cancel"),null).setPositiveButton(strings.getString("calls.dial"),new DialogClickListener3(this,number,3)).show();return;}statusDetail.setText(strings.getString("calls.registerFirst"));pendingAction="register";lastState="";refreshState();}
    /**
     * Changes text and colour together so the badge stays consistent.
     */
    public final void setStatusBadge(int color,String text){stateBadge.setText(text);SimCatUtils.applyChipStyle(stateBadge,this,color);}
    /**
     * States render as 0 waiting "−", 1 starting "•", 2 done "✓", 3 failed "!". Without a service
     * all six are 0; if all are 0 and a reader is present, stage 0 shows done. A left connector
     * lights when the previous stage is done, and a right connector when this stage is done. For
     * example, states [2,2,1,0,0,0] light the lines from stage 0 into stage 2.
     */
    public final void updateChainStages(boolean hasReader){int[] states=cardService!=null&&cardService.ims!=null?cardService.ims.chainStates():new int[6];boolean any=false;for(int s:states)if(s!=0)any=true;if(!any&&hasReader)states[0]=2;for(int i=0;i<states.length;i++){int state=states[i];TextView n=stageNumbers[i];if(n!=null){int fill,fg,stroke;String symbol;if(state==2){symbol="✓";stroke=-15681151;fg=-16440038;fill=-15681151;}else if(state==1){symbol="•";fill=0;stroke=-12877066;fg=stroke;}else if(state!=3){fill=352321535;symbol="−";stroke=866826466;fg=-10193781;}else{fill=452947847;symbol="!";stroke=-1096636;fg=stroke;}GradientDrawable bg=new GradientDrawable();bg.setShape(GradientDrawable.OVAL);bg.setColor(fill);bg.setStroke(dp(1),stroke);n.setBackground(bg);n.setTextColor(fg);n.setText(symbol);stageNames[i].setTextColor(state==0?-10193781:-460036);TextView stateView=stageStates[i];stateView.setText(state==0?strings.getString("lpa.waiting"):state==1?strings.getString("calling.starting"):state==3?strings.getString("calls.failed"):(i==0?"USIM":i==1?strings.getString("calling.stage.done"):i==2?"SA":i==3?strings.getString("calling.stage.done"):i==4?"ESP":"200 OK"));stateView.setTextColor(state==3?-1096636:state==2?-15681151:state==1?-12877066:-10193781);}if(stageLeftLines[i]!=null)stageLeftLines[i].setBackgroundColor(i>0&&states[i-1]==2?-15681151:866826466);if(stageRightLines[i]!=null)stageRightLines[i].setBackgroundColor(states[i]==2?-15681151:866826466);}}
    // Helper to set alpha based on enabled state
    public final void updateButtonAlpha() {
        // Disabled buttons are drawn at 45% opacity; null entries from an unbuilt view tree are
        // skipped.
        View[] buttons = {dialButton, hangupButton, speakerButton, smsSendButton, cardDialButton, recordingsButton};
        for (View b : buttons)
            if (b != null) b.setAlpha(b.isEnabled() ? 1f : 0.45f);
    }

    /**
     * Converts dp to pixels by screen density, rounding to the nearest pixel; at density 2.75,
     * dp(20) gives 55.
     */
    public final int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
