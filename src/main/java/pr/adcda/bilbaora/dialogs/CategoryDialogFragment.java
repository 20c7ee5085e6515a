/*
 * Single-choice dialog for picking a search category for one provider, plus a checkbox that
 * controls the shared "cat_all" preference. Category codes arrive as an int array whose values
 * index a fixed list of eight labels, while the chosen row position is kept in a field that
 * survives recreation through saved state. Apply writes "cat_all", stores the code for the
 * provider in the database and passes the row position to the target fragment with result code 10;
 * Cancel changes nothing.
 */
package pr.adcda.bilbaora.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;

import pr.adcda.bilbaora.db.DatabaseHelper;
import pr.adcda.bilbaora.model.SearchProvider;
import pr.adcda.bilbaora.settings.ThemeUtils;

public final class CategoryDialogFragment extends DialogFragment {

    /**
     * A row position in the shown list, not a category code; Apply maps it through the categories
     * array.
     */
    private int selectedIndex;

    /**
     * categories holds codes 0 to 7 into the label list built in onCreateDialog, and selectedIndex
     * is a position in categories. E.g. categories {0, 2, 6} with selectedIndex 1 preselects the
     * category_video row.
     */
    public static CategoryDialogFragment newInstance(int[] categories, int selectedIndex, int providerId)
    {
        CategoryDialogFragment fragment = new CategoryDialogFragment();
        Bundle args = new Bundle();
        args.putIntArray("categories", categories);
        args.putInt("selectedIndex", selectedIndex);
        args.putInt("providerIdOfFragment", providerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Order matters: a category code is an index here, so code 3 shows category_ebooks.
        String[] allCategories = {
                getString(com.apps.tsengine.R.string.category_all),
                getString(com.apps.tsengine.R.string.category_audio),
                getString(com.apps.tsengine.R.string.category_video),
                getString(com.apps.tsengine.R.string.category_ebooks),
                getString(com.apps.tsengine.R.string.category_images),
                getString(com.apps.tsengine.R.string.category_mobile),
                getString(com.apps.tsengine.R.string.category_games),
                getString(com.apps.tsengine.R.string.category_applications)
        };

        final int[] categories = getArguments().getIntArray("categories");
        String[] catArray = new String[categories.length];
        for(int i = 0; i < categories.length; i++) {
            // Each label gets the same long run of trailing spaces; a code outside 0 to 7 throws
            // ArrayIndexOutOfBoundsException.
            catArray[i] = allCategories[categories[i]]
                    + "                                                                                                                                                                                                 ";
        }

        int selectedIndex = getArguments().getInt("selectedIndex");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeUtils.getAlertDialogStyleResId(getActivity()));
        final View view = getActivity().getLayoutInflater().inflate(com.apps.tsengine.R.layout.simple_dialog_with_checkbox, null);
        final CheckBox checkBox = view.findViewById(com.apps.tsengine.R.id.checkbox);
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(ThemeUtils.getThemeColor(getActivity())));
        checkBox.setVisibility(View.VISIBLE);
        // A stored "cat_all" of 0 or more means the box was checked at the last Apply; -1 or no
        // value leaves it unchecked.
        if(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("cat_all", -1) >= 0){
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        checkBox.setText(com.apps.tsengine.R.string.use_selected_cat_for_all_if_possible);

        ListView listView = view.findViewById(com.apps.tsengine.R.id.list_dialog);

        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, catArray) {
            @Override
            public final View getView(int position, View convertView, android.view.ViewGroup parent) {
                // The check mark is tinted with the theme color: through setCheckMarkTintList from
                // Lollipop, and by wrapping and tinting the drawable from Jelly Bean to KitKat;
                // older versions keep the default.
                View v = super.getView(position, convertView, parent);
                CheckedTextView tv = v.findViewById(android.R.id.text1);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    tv.setCheckMarkTintList(ColorStateList.valueOf(ThemeUtils.getThemeColor(getActivity()))); //setTint
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    Drawable d = DrawableCompat.wrap(tv.getCheckMarkDrawable());
                    DrawableCompat.setTint(d, ThemeUtils.getThemeColor(getActivity()));
                    tv.setCheckMarkDrawable(d);
                }
                return v;
            }
        });
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(selectedIndex, true);
        // The field starts at the passed index; after recreation onActivityCreated, which runs
        // after the dialog is built, puts back the restored value.
        this.selectedIndex = selectedIndex;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks only move the field; nothing is saved until Apply.
                CategoryDialogFragment.this.selectedIndex = position;
            }
        });

        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext());
        SearchProvider searchProvider = databaseHelper.getProviderById(getArguments().getInt("providerIdOfFragment"));
        // The title reads "(provider name) " followed by the categories string, with the name
        // looked up by the id from the arguments.
        builder.setTitle("(" + searchProvider.name + ") " + getContext().getString(com.apps.tsengine.R.string.categories))
                .setPositiveButton(getContext().getString(com.apps.tsengine.R.string.apply), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // Maps the row back to a code: categories {0, 2, 6} with row 2 gives
                        // category 6.
                        int category = categories[CategoryDialogFragment.this.selectedIndex];

                        // Checked stores that code as "cat_all"; unchecked writes -1, which the
                        // next opening reads as unchecked.
                        if(checkBox.isChecked()) {
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("cat_all", category).commit();
                        } else {
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("cat_all", -1).commit();
                        }

                        databaseHelper.updateWrapper(getArguments().getInt("providerIdOfFragment"), category, -1);

                        // The result carries the row position under "catIdx", not the code, so the
                        // receiver gets a position within the categories it passed in; the request
                        // code is the one set with setTargetFragment.
                        Intent intent = new Intent();
                        intent.putExtra("catIdx", CategoryDialogFragment.this.selectedIndex);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 10, intent);
                    }
                })
                .setNegativeButton(com.apps.tsengine.R.string.cancel, null);
        builder.setView(view);
        return builder.create();
    }


    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Only a bundle containing "sel_index_in_list" replaces the field; a fresh instance keeps
        // the argument value.
        if(savedInstanceState != null && savedInstanceState.containsKey("sel_index_in_list")){
            selectedIndex = savedInstanceState.getInt("sel_index_in_list");
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the row that was picked but not yet applied, so it survives recreation.
        savedInstanceState.putInt("sel_index_in_list", selectedIndex);
        super.onSaveInstanceState(savedInstanceState);
    }
}
