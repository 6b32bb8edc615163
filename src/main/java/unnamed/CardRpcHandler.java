/*
 * Answers JSON RPC requests, selected by op and code, that open and exchange data with the active
 * card, run voice-call audio, and drive up to eight AmrCodec instances keyed by caller-chosen
 * handles. Every handled request gets a reply carrying its id, payloads travel Base64-encoded in
 * data in both directions, and any IOException or RuntimeException becomes ok=false instead of
 * propagating. All methods synchronize on the handler, so requests, stopAudio and close never
 * overlap.
 */
package unnamed;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.NativeIMS;
import org.json.JSONException;
import org.json.JSONObject;

public final class CardRpcHandler implements AutoCloseable {
    /**
     * Current audio session, or null when none. Only audio code 0 creates it, and stopAudio clears
     * it.
     */
    public VoiceCallAudio audio;
    /**
     * Maps the request's handle, boxed to Long on put, get and remove alike, to its AmrCodec.
     */
    public final HashMap codecs = new HashMap();
    public final BleCardService cardService;

    public CardRpcHandler(BleCardService service) {
        this.cardService = service;
    }

    /**
     * The field is cleared even if close throws, and the microphone is released even when no audio
     * session was open.
     */
    public final synchronized void stopAudio() {
        if (this.audio != null) {
            try {
                this.audio.close();
            } finally {
                this.audio = null;
            }
        }
        this.cardService.disableMicrophone();
    }

    /**
     * Returns ok=true with the result bytes in data, or ok=false without data. Because result
     * starts out empty, ops that produce no output reply with an empty data string.
     */
    public final synchronized JSONObject handleRpc(JSONObject request) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("kind", "reply");
        // getLong throws JSONException here, before the try block, so a request without an id
        // produces no reply object at all.
        response.put("id", request.getLong("id"));
        try {
            // Every op is refused until the passport gate reports valid, and the caller only sees
            // ok=false.
            if (!PassportGate.DEFAULT.isValid()) {
                throw new IOException("Passport required");
            }
            // Missing data decodes to an empty array. Malformed Base64 throws
            // IllegalArgumentException, which the catch turns into ok=false.
            byte[] data = Base64.decode(request.optString("data"), 0);
            // The limit applies to decoded bytes, so a frame of exactly 8192 bytes is accepted.
            if (data.length > 8192) {
                throw new IOException("frame limit");
            }
            byte[] result = new byte[0];
            // optInt returns 0 when code is missing, so such a request runs the first action of
            // its op.
            int code = request.optInt("code");
            String op = request.getString("op");
            switch (op) {
                case "card":
                    // 0: make sure the card is open, 1: exchange data with it, 2: no-op
                    if (code == 0) {
                        if (this.cardService.activeCard == null) {
                            throw new IOException("no active card");
                        }
                        if (!this.cardService.activeCard.isConnected()) {
                            // A negative slot is clamped to 0.
                            this.cardService.activeCard.openSlot(Math.max(0, this.cardService.activeCard.getSlot()));
                        }
                    } else if (code == 1) {
                        if (this.cardService.activeCard == null) {
                            throw new IOException("no active card");
                        }
                        result = this.cardService.activeCard.transmit(data);
                    } else if (code != 2) {
                        throw new IOException("card operation");
                    }
                    break;
                case "audio":
                    // 0: start, 1: read, 2: write, 3: stop
                    if (code == 0) {
                        // Any earlier session is stopped first, which also disables the
                        // microphone, before the microphone is enabled again for the new session.
                        stopAudio();
                        this.cardService.enableMicrophone();
                        try {
                            NativeIMS ims = this.cardService.ims;
                            boolean speakerphone = ims != null && ims.speakerphoneOn();
                            this.audio = new VoiceCallAudio(this.cardService, speakerphone);
                        } catch (RuntimeException e) {
                            this.cardService.disableMicrophone();
                            throw e;
                        }
                    } else if (code == 1) {
                        VoiceCallAudio current = this.audio;
                        if (current == null) {
                            throw new IOException("audio closed");
                        }
                        result = current.readFrame();
                    } else if (code == 2) {
                        VoiceCallAudio current = this.audio;
                        if (current == null) {
                            throw new IOException("audio closed");
                        }
                        current.writeFrame(data);
                    } else if (code == 3) {
                        stopAudio();
                    } else {
                        throw new IOException("audio operation");
                    }
                    break;
                case "codec": {
                    // 0: create, 1/2: process a frame, 3: release
                    long handle = request.getLong("handle");
                    AmrCodec codec = (AmrCodec) this.codecs.get(handle);
                    if (code == 0) {
                        // Both a reused handle and a ninth codec are refused; a handle is freed
                        // only by code 3 or by close.
                        if (codec != null || this.codecs.size() >= 8) {
                            throw new IOException("codec limit");
                        }
                        this.codecs.put(handle, new AmrCodec());
                    } else if (code == 1) {
                        if (codec == null) {
                            throw new IOException("codec closed");
                        }
                        result = codec.encode(data);
                    } else if (code == 2) {
                        if (codec == null) {
                            throw new IOException("codec closed");
                        }
                        result = codec.decode(data);
                    } else if (code == 3) {
                        // Releasing an unknown handle is not an error and still replies ok=true.
                        if (codec != null) {
                            codec.close();
                            this.codecs.remove(Long.valueOf(handle));
                        }
                    } else {
                        throw new IOException("codec operation");
                    }
                    break;
                }
                default:
                    throw new IOException("callback operation");
            }
            response.put("ok", true);
            response.put("data", Base64.encodeToString(result, 2));
        } catch (IOException | RuntimeException e) {
            StringBuilder sb = new StringBuilder("rpc ");
            sb.append(request.optString("op"));
            sb.append("/");
            sb.append(request.optInt("code"));
            sb.append(" failed: ");
            sb.append(e.getClass().getSimpleName());
            Log.w("SIMCAT_ENGINE", sb.toString());
            StringBuilder sb2 = new StringBuilder("[RPC] ");
            sb2.append(request.optString("op"));
            sb2.append("/");
            sb2.append(request.optInt("code"));
            sb2.append(" failed: ");
            sb2.append(e.getClass().getSimpleName());
            DebugLog.log(this.cardService, sb2.toString());
            response.put("ok", false);
        }
        return response;
    }

    @Override // java.lang.AutoCloseable
    public final synchronized void close() {
        stopAudio();
        for (AmrCodec amrCodec : (Collection<AmrCodec>) this.codecs.values()) {
            amrCodec.close();
        }
        this.codecs.clear();
    }
}
