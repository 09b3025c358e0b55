/*
 * Returns the custom authenticator named in the authentication settings, or null unless a custom
 * config exists, is enabled and has a name.
 */
package com.zaldavex.vps.auth;

import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.authconfig.CustomConfig;

public class AuthenticatorFactory {
    public Authenticator createAuthenticator() {
        CustomConfig config = SystemConfig.getAuthentication().getCustomConfig();

        if((config == null) || (!config.isEnabled()) || (config.getName() == null)) return null;

        // Only the name SUNYARD, matched case-sensitively, maps to a class; any other name yields
        // null.
        if("SUNYARD".equals(config.getName())) return new SunyardLogin(config.getAttributes());

        return null;
    }
}
