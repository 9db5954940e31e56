package com.zallara.onedropcore.web;

import com.zallara.onedropcore.config.ConfigManager;

/**
 * Decides whether a web request may be served, based on the {@code token} query parameter.
 *
 * <p>The config fields are read on every call, so {@code /odc reload} takes effect at once.
 */
public class WebAuthService {

    private final ConfigManager cfg;

    public WebAuthService(ConfigManager cfg) {
        this.cfg = cfg;
    }

    /**
     * Checks a request's token against the configured one.
     *
     * @param token the request's {@code token} query parameter, or null when absent
     * @return true when auth is disabled, or when the token equals the configured token
     */
    public boolean isAuthorized(String token) {
        return !cfg.webAuthEnabled || cfg.webAuthToken.equals(token);
    }
}
