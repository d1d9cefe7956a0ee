/*
 * Builds an AlertDialog that shows one entry object, found by guid from the fragment arguments,
 * with an Edit button that hands it to the entry manager and a Close button. "dialogtitle" is read
 * unconditionally, while "eobjGuidString" and "finishActivityOnClose" are optional. The hosting
 * activity must be a CodyBonesMainActivityL, since the manager and context come from it. If no
 * entry is found, the dialog has only its title.
 */
package com.quabevan.codybones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

//dialog specifically for viewing/editing associated data for the dialog
public class ViewObjectDialogFragment extends DialogFragment {
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String dialogtitle = "", eobjGuidString = "";
        boolean finishactivityonclose = false;
        EntryObject eobj;

        // The cast throws if the fragment is hosted by any other activity type.
        CodyBonesMainActivityL mainactivityl = (CodyBonesMainActivityL) getActivity();
        EntryManagerL emanager = mainactivityl.get_emanagerl();
        Context context = emanager.get_context();

        // Arguments must have been set, or this call fails.
        dialogtitle = args.getString("dialogtitle");

        if (args.containsKey("eobjGuidString"))
        {
            eobjGuidString = args.getString("eobjGuidString");
        }

        //find the entry for the edit
        if (eobjGuidString == "")
        {
            eobj = null;
        } else {
            // The lookup may return null; that case is handled after the builder is set up.
            eobj = emanager.findEntryObjectByGuidstring(eobjGuidString);
        }

        if (args.containsKey("finishActivityOnClose"))
        {
            finishactivityonclose = args.getBoolean("finishActivityOnClose");
        }

        EntryManager.logMessage("DEBUG: finding object with guid = " + eobjGuidString);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogtitle);
        builder.setCancelable(true);

        if (eobj == null) {
            EntryManager.logError("ERROR, in ViewObjectDialogFragment could not find edit dialog EntryObject via guid " + eobjGuidString);
            // Only the title is set at this point, so the dialog has no content or buttons and can
            // be dismissed normally.
            return builder.create();
        }

        //build view for our contents
        View content = eobj.buildDialogViewLayoutView(context);


        //set up the edit-object button and the callback for it
        final EntryObject f_eobj = eobj;
        // Edit occupies the negative-button slot; the dialog closes on click as AlertDialog
        // buttons do, and the manager takes over editing.
        builder.setNegativeButton(emanager.get_rstring(R.string.buttonEdit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                emanager.editEntryObject(f_eobj, null);
            }
        });

        //set up the close dialog button -- note, if requested via "finishActivityOnClose", closing also finishes the activity
        final boolean f_finishActivityOnClose = finishactivityonclose;
        builder.setPositiveButton(emanager.get_rstring(R.string.buttonClose), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // With the flag unset the click only lets the dialog close; with it set the
                // hosting activity is finished too.
                if (f_finishActivityOnClose)
                {
                    dialog.cancel();
                    ViewObjectDialogFragment.this.getActivity().finish();
                }
            }
        });

        builder.setView(content);

        //draw the dialog
        AlertDialog dialog = builder.create();

        // Back still cancels because setCancelable(true) was set above; only outside touches are
        // ignored.
        dialog.setCanceledOnTouchOutside(false);  //force user to confirm they're done and hit close...

        return dialog;
    }
}
