/*
 * Stand-in for Google's ClientLogin sign-in (a sign-in service, so plain): it answers with the
 * token it was given for a username and password it knows, and refuses any other.
 */
package standin.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LoginServer extends StandInServer {

    private final Map<String, String[]> users = new HashMap<String, String[]>();

    public synchronized LoginServer addUser(String email, String password, String token) {
        users.put(email, new String[]{password, token});
        return this;
    }

    @Override
    protected String answer(String method, String path, Map<String, String> params, Map<String, String> headers, Response response) throws IOException {
        // Ignores "service"; ClientLogin gives each service its own token.
        String[] user = users.get(params.get("Email"));
        if (!"POST".equals(method) || user == null || !user[0].equals(params.get("Passwd"))) {
            response.status = 403;
            return "Error=BadAuthentication\n";
        }
        return "SID=sid-" + user[1] + "\nLSID=lsid-" + user[1] + "\nAuth=" + user[1] + "\n";
    }
}
