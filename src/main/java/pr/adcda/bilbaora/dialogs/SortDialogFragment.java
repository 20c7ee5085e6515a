/*
 * Lets the user pick a sort order for one provider's result list and optionally make it the
 * default for all lists. The caller passes an array of sort ids that index a fixed label table,
 * the list position to check first, and the provider id. One inflated layout combines a
 * single-choice ListView with a checkbox. The clicked position lives in selectedIndex, which is
 * saved and restored across recreation. Apply writes the sort id to the "sort_all" preference or
 * clears it, stores it for the provider through DatabaseHelper.updateWrapper, and sends the
 * position back to the target fragment with result code 10.
 */
package pr.adcda.bilbaora.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.apps.tsengine.R;

import pr.adcda.bilbaora.db.DatabaseHelper;
import pr.adcda.bilbaora.settings.ThemeUtils;

public final class SortDialogFragment extends DialogFragment {

    /**
     * Holds a list position, not a sort id; sorts[selectedIndex] turns it into the id.
     */
    int selectedIndex;

    /**
     * Each value in sorts must lie in 0..10, because it indexes the eleven-entry label table in
     * onCreateDialog. selectedIndex must be a valid position within sorts.
     */
    public static SortDialogFragment newInstance(int[] sorts, int selectedIndex,
                                                 int providerIdOfFragment) {
        SortDialogFragment fragment = new SortDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putIntArray("sorts", sorts);
        arguments.putInt("selectedIndex", selectedIndex);
        arguments.putInt("providerIdOfFragment", providerIdOfFragment);

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The position in this table defines the sort ids: id 0 is best, 1 seeders, 4 latest, and
        // so on up to 10 for name.
        String[] sortCriterias = new String[]{
                getString(R.string.sort_criteria_best),
                getString(R.string.sort_criteria_seeders),
                getString(R.string.sort_criteria_peers),
                getString(R.string.sort_criteria_speed),
                getString(R.string.sort_criteria_latest),
                getString(R.string.sort_criteria_oldest),
                getString(R.string.sort_criteria_sizeA),
                getString(R.string.sort_criteria_sizeD),
                getString(R.string.sort_criteria_rating),
                getString(R.string.leechers),
                getString(R.string.name)
        };
        final int[] sorts = getArguments().getIntArray("sorts");

        // One row per entry in sorts. For example, sorts = {1, 4} gives two rows, seeders then
        // latest, so list position 1 means sort id 4.
        String[] choices = new String[sorts.length];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = sortCriterias[sorts[i]] + "                                                                                                                                                                                             ";
        }

        // The initial choice comes from the arguments; after a rotation the list and the field
        // keep the user's pick, restored from the saved state.
        final int selectedItem = this.getArguments().getInt("selectedIndex", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                ThemeUtils.getAlertDialogStyleResId(
                        getActivity()));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.simple_dialog_with_checkbox, null);
        final CheckBox cb = v.findViewById(R.id.checkbox);
        CompoundButtonCompat.setButtonTintList(cb, ColorStateList.valueOf(ThemeUtils.getThemeColor(getActivity())));
        cb.setVisibility(View.VISIBLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Any stored value of 0 or more means a global sort is set, so the box starts checked. The
        // value -1, which is also the default when the key is missing, leaves it clear.
        if (prefs.getInt("sort_all", -1) >= 0) {
            cb.setChecked(true);
        } else {
            cb.setChecked(false);
        }
        cb.setText(R.string.use_selected_order_for_all_if_possible);
        final ListView lv = v.findViewById(R.id.list_dialog);

        // Tints each row's check mark with the theme color. Lollipop and later use
        // setCheckMarkTintList, Jelly Bean through KitKat wrap the drawable with DrawableCompat,
        // and older versions keep the default color.
        lv.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, choices) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                CheckedTextView textView = view.findViewById(android.R.id.text1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textView.setCheckMarkTintList(ColorStateList.valueOf(ThemeUtils.getThemeColor(getActivity())));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    final Drawable d = DrawableCompat.wrap(textView.getCheckMarkDrawable());
                    DrawableCompat.setTint(d, ThemeUtils.getThemeColor(getActivity()));
                    textView.setCheckMarkDrawable(d);
                }
                return view;
            }
        });

        lv.setItemsCanFocus(true);
        // Single-choice mode lets setItemChecked show the first selection and lets the list move
        // the check when the user taps another row.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setItemChecked(selectedItem, true);
        if (savedInstanceState == null) selectedIndex = selectedItem;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Only the position is recorded here; nothing is written to preferences or the
                // database until Apply is pressed.
                selectedIndex = index;
            }
        });
        final DatabaseHelper dbHelper = DatabaseHelper.getInstance(getContext());
        // The title is the provider's name in parentheses followed by the sort-by label, using the
        // provider id from the arguments.
        builder.setTitle("(" + dbHelper.getProviderById(getArguments().getInt("providerIdOfFragment")).name + ") "
                + getContext().getString(R.string.sort_by));

        builder.setPositiveButton(R.string.apply, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // For example, with sorts = {1, 4} and the second row clicked, selectedIndex is 1
                // and sort becomes 4.
                int sort = sorts[selectedIndex];

                if (cb.isChecked()) {
                    // Store the sort id only while the box is checked. Otherwise -1 clears it,
                    // which the dialog reads as "off" when it opens.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("sort_all", sort).commit();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("sort_all", -1).commit();
                }
                // The sort id is stored for this provider whether or not the checkbox is checked.
                dbHelper.updateWrapper(getArguments().getInt("providerIdOfFragment"), -1, sort);
                Intent intent = new Intent();

                // The receiver gets the list position, not the sort id, under "sortIdx". It
                // arrives with result code 10 and the target's own request code.
                intent.putExtra("sortIdx", selectedIndex);

                getTargetFragment().onActivityResult(getTargetRequestCode(),
                        10, intent);
            }
        });
        // A null listener means Cancel only closes the dialog and leaves preferences and the
        // database untouched.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setView(v);

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the last clicked position across recreation. onCreateDialog keeps it and only
        // uses the "selectedIndex" argument on a fresh start.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("sel_index_in_list")) {
                selectedIndex = savedInstanceState.getInt("sel_index_in_list");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the key that onCreate reads back, so a recreated dialog keeps the last clicked
        // position.
        outState.putInt("sel_index_in_list", selectedIndex);
        super.onSaveInstanceState(outState);
    }
}
