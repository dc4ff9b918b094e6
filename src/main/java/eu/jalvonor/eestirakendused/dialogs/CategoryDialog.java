/*
 * Shows a multi-choice list of categories and, on OK, saves the chosen indexes and asks the server
 * for the apps in those categories. The selection starts as a copy of
 * CategoryApplicationsFragment.mSelectedItems and is changed by checkbox clicks, so Cancel leaves
 * the fragment's list untouched. OK stores the indexes in shared preferences as a JSON array
 * string and hands the list back to the fragment. It then sends a CATEGORY request, whose reply
 * goes to the fragment's static livedata. The fragment's static context and livedata must already
 * be set when OK is pressed.
 */
package eu.jalvonor.eestirakendused.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import eu.jalvonor.eestirakendused.Config;
import eu.jalvonor.eestirakendused.R;
import eu.jalvonor.eestirakendused.api.ApiCall;
import eu.jalvonor.eestirakendused.api.ApiRequest;
import eu.jalvonor.eestirakendused.fragments.CategoryApplicationsFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryDialog extends DialogFragment {
	/**
	 * Holds indexes into R.array.category_array. The field is static, so it is shared by every
	 * dialog instance.
	 */
	public static ArrayList<Integer> mSelectedItems;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Copied so that unchecking here does not change the fragment's list until OK.
		mSelectedItems = new ArrayList<Integer>(CategoryApplicationsFragment.mSelectedItems);
		String[] catArray = getResources().getStringArray(R.array.category_array);
		// Example: a saved selection [0, 3] with five categories gives checkedItems true, false,
		// false, true, false.
		boolean[] checkedItems = new boolean[catArray.length];
		for (int i = 0; i < catArray.length; i++) {
			if (mSelectedItems.contains(i)) {
				checkedItems[i] = true;
			} else {
				checkedItems[i] = false;	
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.category)
			.setMultiChoiceItems(R.array.category_array, checkedItems,
					new DialogInterface.OnMultiChoiceClickListener() {
		        public void onClick(DialogInterface dialog, int which,
		                    boolean isChecked) {
		                if (isChecked) {
		                    // Items are appended in click order, so checking 3 and then 1 sends
		                    // the array [3, 1].
		                    mSelectedItems.add(which);
		                } else if (mSelectedItems.contains(which)) {
		                    // Integer.valueOf makes remove drop that value rather than the element
		                    // at index which.
		                    mSelectedItems.remove(Integer.valueOf(which));
		                }
		            }
		    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						// Request body: action "category", the selected indexes, and the stored
						// sort order, which is 0 when none has been saved.
						JSONObject jo = new JSONObject();
						try {
							jo.put("action", "category");
							JSONArray category = new JSONArray();
							for (int i = 0; i < mSelectedItems.size(); i++) {
								category.put(i, mSelectedItems.get(i));
							}
							jo.put("category", category);
							jo.put("sort", CategoryApplicationsFragment.context.getSharedPreferences(Config.sharedPref,
									Context.MODE_PRIVATE).getInt(Config.sharedSortInt, 0));
						} catch (JSONException e) {
							e.printStackTrace();
						}
			
					getActivity().setProgressBarIndeterminateVisibility(true);
					SharedPreferences prefs = CategoryApplicationsFragment.context.getSharedPreferences(Config.sharedPref,
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
				
					// A second copy of the same indexes, stored as a string so the selection
					// persists in shared preferences.
					JSONArray json = new JSONArray();
					for (int i = 0; i < mSelectedItems.size(); i++) {
				
						json.put(mSelectedItems.get(i));
					}
					editor.putString(Config.sharedCategorySelection, json.toString());
					editor.commit();
					// The fragment now shares this list object; the next dialog copies it again
					// before editing.
					CategoryApplicationsFragment.mSelectedItems = mSelectedItems;
					// The reply arrives in CategoryApplicationsFragment.livedata.updateUi with
					// ApiCall.CATEGORY.
					new ApiRequest(ApiCall.CATEGORY, CategoryApplicationsFragment.livedata, CategoryApplicationsFragment.context, jo.toString()).execute();
				}
		    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
		    });	
		return builder.create();
	}
}
