package com.telrovik.fuga.messaging;

/**
 * Holds the listener for a contact's name being edited in a chat.
 */
public class EditContactDialog {

    /**
     * The host implements this to receive the edited name.
     */
    public interface OnFragmentInteractionListener {
        void onEditContact(String name);
    }
}
