/*
 * Builds an updated state with a new name and contact details, working on Engine.copy of the given
 * state so the caller decides whether to persist it. An invalid alternate email, or a result
 * rejected by Engine.valid, throws IllegalArgumentException.
 */
package com.bravavio.financeiro;

import org.json.JSONObject;

public final class AccountProfile {
    public static JSONObject update(JSONObject state, String name, String email,
                                    String phone, String alternate) {
        Onboarding.profile(name, email, phone);
        // A null or blank alternate email is stored as empty. Only a non-empty one has to pass
        // Onboarding.email.
        String extra = alternate == null ? "" : alternate.trim();
        if (!extra.isEmpty() && !Onboarding.email(extra))
            throw new IllegalArgumentException("Confira o e-mail alternativo.");
        JSONObject next = Engine.copy(state);
        JSONObject settings = Engine.map(next, "settings");
        JSONObject previous = settings.optJSONObject("userProfile");
        JSONObject profile = previous == null ? new JSONObject() : Engine.copy(previous);
        Engine.put(next, "name", name.trim());
        Engine.put(profile, "email", email.trim());
        Engine.put(profile, "phone", phone.trim());
        Engine.put(profile, "alternateEmail", extra);
        Engine.put(settings, "userProfile", profile);
        if (!Engine.valid(next)) throw new IllegalArgumentException("Confira os dados do perfil.");
        return next;
    }
}
