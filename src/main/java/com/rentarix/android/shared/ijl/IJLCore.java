package com.rentarix.android.shared.ijl;

/**
 * The core object that the app creates and hands to MailManager.initialize.
 */
public class IJLCore {
}
