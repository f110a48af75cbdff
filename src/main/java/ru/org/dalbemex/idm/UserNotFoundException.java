/*
 * A checked exception with no message or fields, so callers must catch or declare it.
 */
package ru.org.dalbemex.idm;

public class UserNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;
}
