package com.rentarix.android.shared.mail;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user's contacts, held locally in memory. Addresses compare without regard to case.
 */
public class ContactManager {

    private final Set<String> contacts = ConcurrentHashMap.newKeySet();

    public void addContact(String email) {
        contacts.add(normalize(email));
    }

    public boolean isKnownContact(String email) {
        // A null address counts as unknown instead of being normalized.
        return email != null && contacts.contains(normalize(email));
    }

    private static String normalize(String email) {
        return email.trim().toLowerCase();
    }
}
