package standins;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Spotify's accounts service (a sign-in service, not rebuilt): the access tokens it
 * issued at sign-in, which the Web API stand-in accepts.
 */
public class SpotifyAccounts {

    private static final Set<String> issued = Collections.synchronizedSet(new HashSet<String>());

    public static String issueToken() {
        String token = UUID.randomUUID().toString();
        issued.add(token);
        return token;
    }

    public static boolean isValid(String token) {
        return token != null && issued.contains(token);
    }
}
