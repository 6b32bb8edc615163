/*
 * Where the account service lives. Its real address is not known here: the system property
 * simcat.account.url names the base URL (on this machine, the loopback stand-in
 * stubs.account.AccountServer) and stays empty when unset, so no account request leaves the app
 * until a setting points it somewhere. Each endpoint is a path named after what it serves,
 * appended to that base.
 */
package unnamed;

public abstract class Endpoints {
    public static final String BASE_URL = System.getProperty("simcat.account.url", "");
    public static final String SESSION_PATH = path("session");
    public static final String LOCALE_PATH = path("locale");
    public static final String PASSKEYS_PATH = path("passkeys");
    public static final String PASSKEY_DELETE_PATH = path("passkeys/delete");
    public static final String PASSKEY_LOGIN_PATH = path("passkeys/login");
    // The user's OpenWrt gateways (GatewayTask discovery) and the relay to one of them, to which
    // GatewayClient appends the gateway id and "/request".
    public static final String GATEWAYS_PATH = path("gateways");
    public static final String RELAY_PATH = path("gateways/");

    public static String path(String name) {
        return "/" + name;
    }
}
