/*
 * An unchecked exception for a lookup that matched more than one identity; found holds the matches
 * so a caller can report them or choose among them.
 */
package ru.org.dalbemex.idm;

import com.sun.identity.idm.AMIdentity;

import java.util.Set;

public class MultipleFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public final Set<AMIdentity> found;

    public MultipleFoundException(String message, Set<AMIdentity> found) {
        super(message);
        this.found = found;
    }
}
