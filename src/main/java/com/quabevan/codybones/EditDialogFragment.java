/*
 * Builds the edit dialog for one entry object held by the activity's EntryManagerL. The arguments
 * supply the title, the new-object flag and, optionally, a guid. The object builds its own edit
 * view, and the OK, Cancel and optional delete buttons hand it back to the manager to save,
 * release or delete.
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

public class EditDialogFragment extends DialogFragment {
	public EditDialogFragment() {
		// Empty constructor required for DialogFragment
	}

	@Override  
	public void onAttach(Activity activity) {
		super.onAttach(activity);  
	}
	
	 @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
		 	final Bundle fargs = getArguments();
		 	// The cast ties this fragment to CodyBonesMainActivityL, whose manager supplies the
		 	// objects, views and strings used below.
		 	final CodyBonesMainActivityL act = (CodyBonesMainActivityL) (getActivity());
		 	final EntryManagerL emanagerl = act.get_emanagerl();
		 	Context context = emanagerl.get_context();
		 	String dialogTitle = fargs.getString("dialogtitle");
		 	final boolean flag_objectisnew = fargs.getBoolean("flag_objectisnew");
		 	String guidString;
		 	if (fargs.containsKey("eobjGuidString")) {
		 		guidString = fargs.getString("eobjGuidString");
		 	} else {
		 		// A missing guid becomes the empty string, which sends even an existing object
		 		// down the last-edit-object path.
		 		guidString = "";
		 	}
		 	// existing objects are looked up by guid, new ones come from the last edit object
		 	final EntryObject eobj = (!flag_objectisnew && !"".equals(guidString)) ? emanagerl.findEntryObjectByGuidstring(guidString)
		 			: emanagerl.get_lastEditEntryObject();
		 	EntryManager.logMessage("DEBUG: finding object with guid = " + guidString);
		 	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		 	builder.setTitle(dialogTitle);
		 	builder.setIcon(android.R.drawable.ic_menu_edit);
		 	builder.setCancelable(true);
		 	// The row view of the object being edited is captured once and passed to both save and
		 	// delete.
		 	final View view = emanagerl.get_lastEditEntryView();
		 	// Without an object the dialog has only a title and an icon and no buttons, so nothing
		 	// can be saved.
		 	if (eobj == null) {
		 		EntryManager.logError("ERROR, could not find edit dialog EntryObject via guid " + guidString);
		 		return builder.create();
		 	}
		 	final View subview = eobj.buildEditLayoutView(context, flag_objectisnew);
		 	builder.setPositiveButton(emanagerl.get_rstring(R.string.buttonOk), new DialogInterface.OnClickListener() {
		 		@Override
		 		public void onClick(DialogInterface dialogInterface, int which) {
		 			emanagerl.doneObjectEditSave(eobj, view, subview, flag_objectisnew);
		 		}
		 	});
		 	builder.setNegativeButton(emanagerl.get_rstring(R.string.buttonCancel), new DialogInterface.OnClickListener() {
		 		@Override
		 		public void onClick(DialogInterface dialogInterface, int which) {
		 			// Only a new object is released; cancelling an existing edit leaves the
		 			// manager's objects untouched.
		 			if (flag_objectisnew) {
		 				emanagerl.release_lastEditEntryObject();
		 			}
		 		}
		 	});
		 	// Delete is offered only for existing objects that allow user deletion. Its label is
		 	// the delete text plus the object's class hint, upper-cased.
		 	if (!flag_objectisnew && eobj.get_allowuserdelete()) {
		 		builder.setNeutralButton((emanagerl.get_rstring(R.string.buttonDeleteThing) + " "
		 				+ eobj.get_class_displayhintlabel()).toUpperCase(), new DialogInterface.OnClickListener() {
		 			@Override
		 			public void onClick(DialogInterface dialogInterface, int which) {
		 				emanagerl.deleteVisibleEntryObjectWithConfirmation(eobj, view);
		 			}
		 		});
		 	}
		 	builder.setView(subview);
		 	AlertDialog dialog = builder.create();
		 	// Outside taps are ignored, so a stray touch cannot throw away the edit.
		 	dialog.setCanceledOnTouchOutside(false);
		 	return dialog;
	 }

	 // Back cancels the dialog without the Cancel button, so it releases the pending new object too.
	 @Override
	 public void onCancel(DialogInterface dialog) {
		 	super.onCancel(dialog);
		 	if (getArguments().getBoolean("flag_objectisnew")) ((CodyBonesMainActivityL) getActivity()).get_emanagerl().release_lastEditEntryObject();
	 }
}
