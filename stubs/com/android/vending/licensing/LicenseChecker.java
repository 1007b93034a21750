/*
 * Stand-in for the Android Market licensing library's checker (outside code that can't be had
 * here). The app only declares a field of this type and never creates one, so it has no members.
 */
package com.android.vending.licensing;

/**
 * The licensing library's version has a context-taking constructor and checkAccess; this one has
 * neither.
 */
public class LicenseChecker {
}
