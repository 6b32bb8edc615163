/*
 * Serves JSON request frames for a BLE card service. Each request names an op (card, audio or
 * codec), a numeric code and base64 data, and gets a reply with the same id, an ok flag and base64
 * result data. The bridge holds at most one voice-call audio session and up to eight AMR codecs
 * keyed by a handle the client chooses. Every public method is synchronized, so requests,
 * stopAudio and close never interleave. close ends the audio session and closes every codec.
 */
package unnamed;

import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.jm01.euicc.BleCardService;
import org.json.JSONException;
import org.json.JSONObject;

public final class CardBridge
implements AutoCloseable {
    /**
     * Maps a request handle, autoboxed to Long by both put and get, to its open AmrCodec; the open
     * step caps it at 8 entries.
     */
    public final HashMap codecs = new HashMap();
    public final BleCardService service;
    /**
     * The current audio session, or null when there is none; a new one is created only after
     * stopAudio has cleared the old one.
     */
    public VoiceCallAudio audio;

    public CardBridge(BleCardService bleCardService) {
        this.service = bleCardService;
    }

    /**
     * Disables the microphone even when no session is open. The finally block clears the field
     * even when close throws, but in that case the exception propagates before disableMicrophone
     * runs.
     */
    public synchronized void stopAudio() {
        VoiceCallAudio audio = this.audio;
        if (audio != null) {
            try {
                audio.close();
            }
            finally {
                this.audio = null;
            }
        }
        this.service.disableMicrophone();
    }

    /**
     * A missing id makes getLong throw JSONException before the try, so the call fails instead of
     * replying. Later IOExceptions and RuntimeExceptions become a reply with ok false. A
     * JSONException thrown inside the try, such as one for a missing op or handle, is not caught
     * there and also leaves the method.
     */
    public synchronized JSONObject handleRequest(JSONObject request) throws JSONException {
        int operation = -1;
        JSONObject reply = new JSONObject();
        reply.put("kind", "reply");
        reply.put("id", request.getLong("id"));
        try {
            int code;
            // The gate is checked before any data is decoded, so every operation fails while it is
            // not valid.
            if (!PassportGate.DEFAULT.isValid()) {
                throw new IOException("Passport required");
            }
            // Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException, a
            // RuntimeException, which becomes ok false.
            byte[] data = Base64.decode(request.optString("data"), 0);
            // The limit applies to the decoded byte count, so a frame of exactly 8192 bytes is
            // accepted and one of 8193 is rejected.
            if (data.length > 8192) {
                throw new IOException("frame limit");
            }
            // Operations that produce nothing leave this empty, so their reply data is an empty
            // string.
            byte[] result = new byte[]{};
            // optInt returns 0 when code is absent, which selects the first sub-operation of each
            // op.
            code = request.optInt("code");
            String opName = request.getString("op");
            // Matches the op name by hashCode and then equals. Any other name leaves operation at
            // -1, which fails with "callback operation".
            switch (opName.hashCode()) {
                case 3046160: {
                    if (!opName.equals("card")) break;
                    operation = 0;
                    break;
                }
                case 93166550: {
                    if (!opName.equals("audio")) break;
                    operation = 1;
                    break;
                }
                case 94834710: {
                    if (!opName.equals("codec")) break;
                    operation = 2;
                    break;
                }
                default: {
                    operation = -1;
                }
            }
            switch (operation) {
                case 0: {
                    // Only code 1 sends data through the active card's transform. Codes 0 and 2
                    // succeed with empty data, and any other code fails.
                    if (code == 1) {
                        result = this.service.activeCard.transform(data);
                        break;
                    }
                    if (code == 0) break;
                    if (code == 2) break;
                    throw new IOException("card operation");
                }
                case 1: {
                    switch (code) {
                        case 0: {
                            // Start tears down any existing session first. If the VoiceCallAudio
                            // constructor throws, the microphone is disabled again and the
                            // exception is rethrown, so the reply has ok false.
                            this.stopAudio();
                            this.service.enableMicrophone();
                            try {
                                // A null ims means the session starts with speakerOn false.
                                boolean speakerOn = this.service.ims != null && this.service.ims.speakerphoneOn();
                                this.audio = new VoiceCallAudio(this.service, speakerOn);
                                break;
                            }
                            catch (RuntimeException runtimeException) {
                                this.service.disableMicrophone();
                                throw runtimeException;
                            }
                        }
                        case 1: {
                            // Reading needs an open session; after stop or close this fails with
                            // "audio closed".
                            if (this.audio != null) {
                                result = this.audio.readFrame();
                                break;
                            }
                            throw new IOException("audio closed");
                        }
                        case 2: {
                            if (this.audio != null) {
                                this.audio.writeFrame(data);
                                break;
                            }
                            throw new IOException("audio closed");
                        }
                        case 3: {
                            this.stopAudio();
                            break;
                        }
                        default: {
                            throw new IOException("audio operation");
                        }
                    }
                    break;
                }
                case 2: {
                    // This handle is the map key; if it is missing, getLong throws JSONException,
                    // which propagates to the caller.
                    long l = request.getLong("handle");
                    AmrCodec amrCodec = (AmrCodec)this.codecs.get(l);
                    switch (code) {
                        case 0: {
                            // Opening needs an unused handle and fewer than 8 codecs. A reused
                            // handle or a ninth codec both fail with "codec limit".
                            if (amrCodec == null && this.codecs.size() < 8) {
                                this.codecs.put(l, new AmrCodec());
                                break;
                            }
                            throw new IOException("codec limit");
                        }
                        case 1: {
                            if (amrCodec != null) {
                                result = amrCodec.encode(data);
                                break;
                            }
                            throw new IOException("codec closed");
                        }
                        case 2: {
                            if (amrCodec != null) {
                                result = amrCodec.decode(data);
                                break;
                            }
                            throw new IOException("codec closed");
                        }
                        case 3: {
                            // Closing a handle that is not open does nothing but still replies ok.
                            if (amrCodec != null) {
                                amrCodec.close();
                                this.codecs.remove(l);
                            }
                            break;
                        }
                        default: {
                            throw new IOException("codec operation");
                        }
                    }
                    break;
                }
                default: {
                    throw new IOException("callback operation");
                }
            }
            reply.put("ok", true);
            // Flag 2 is Base64.NO_WRAP, which keeps the encoded data on one line inside the JSON
            // string.
            reply.put("data", Base64.encodeToString(result, 2));
        }
        catch (IOException | RuntimeException exception) {
            // A failure reply has no data field and does not say which check failed.
            reply.put("ok", false);
        }
        return reply;
    }

    @Override
    public synchronized void close() {
        this.stopAudio();
        Iterator<AmrCodec> iterator = this.codecs.values().iterator();
        AmrCodec amrCodec = null;
        while (iterator.hasNext()) {
            amrCodec = (AmrCodec)iterator.next();
            amrCodec.close();
        }
        // The map is cleared only after every codec is closed, so the same handles can be opened
        // again afterwards.
        this.codecs.clear();
    }
}
