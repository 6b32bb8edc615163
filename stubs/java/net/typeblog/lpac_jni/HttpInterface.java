/*
 * Stand-in for the lpac native library's HttpInterface (net.typeblog.lpac_jni): the ES9+ network
 * side that LpacJni drives. The project's LpacHttp implements it.
 */
package net.typeblog.lpac_jni;

public interface HttpInterface {
    HttpResponse transmit(String url, byte[] tx, String[] headers);

    void usePublicKeyIds(String[] keys);

    /** Status code and body of one ES9+ exchange. */
    final class HttpResponse {
        public final int rcode;
        public final byte[] data;

        public HttpResponse(int rcode, byte[] data) {
            this.rcode = rcode;
            this.data = data;
        }
    }
}
