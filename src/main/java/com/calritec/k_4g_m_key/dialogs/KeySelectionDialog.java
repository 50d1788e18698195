/*
 * Dialog fragment that adds no behavior of its own; onCreateDialog returns the base DialogFragment
 * dialog unchanged.
 */
package com.calritec.k_4g_m_key.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class KeySelectionDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
}
