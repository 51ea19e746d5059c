package ru.fensazo.android.api.object;

/**
 * A social account linked to the profile: {"source":"facebook"} ("facebook", "vkontakte",
 * "google").
 */
public class SocialAccountObject {
    public String source;
}
