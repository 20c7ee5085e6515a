/*
 * Multi-choice dialog listing the enabled search providers, prechecked from the saved selection,
 * that saves the checked provider ids and notifies the target fragment. The builder's button
 * handlers are replaced in onResume with view click listeners, so the neutral select_all button
 * checks every row and leaves the dialog open, while Apply and Cancel close it themselves. An item
 * listener keeps at least one row checked. providerList and providers are filled in onCreateDialog
 * and shared with every click handler, with list positions matching indices in providers.
 */
package pr.adcda.bilbaora.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.tsengine.R;

import java.util.ArrayList;

import pr.adcda.bilbaora.activities.SettingsActivity2;
import pr.adcda.bilbaora.db.DatabaseHelper;
import pr.adcda.bilbaora.model.SearchProvider;
import pr.adcda.bilbaora.settings.SearchPreferences;
import pr.adcda.bilbaora.settings.ThemeUtils;

public final class ProviderDialogFragment extends DialogFragment {

    /**
     * List position i always shows providers.get(i), which is how checked rows are mapped back to
     * ids.
     */
    ListView providerList;
    ArrayList<SearchProvider> providers;

    public static ProviderDialogFragment newInstance()
    {
        return new ProviderDialogFragment();
    }


    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeUtils.getAlertDialogStyleResId(getActivity()));
        final View view = getActivity().getLayoutInflater().inflate(R.layout.simple_dialog_with_textview, null);

        TextView textView = view.findViewById(R.id.text);
        textView.setText(R.string.you_can_select_multiple_providers);

        providerList = view.findViewById(R.id.list_dialog);
        providerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        DatabaseHelper helper = DatabaseHelper.getInstance(getActivity());

        // Only enabled providers are listed, so a saved id of a disabled provider is never
        // prechecked and is dropped by the next Apply.
        providers = helper.getEnabledProviders();
        String[] providerNames = new String[providers.size()];
        int[] providerIds = new int[providers.size()];
        for(int i = 0; i<providers.size(); i++)
        {
            // names are padded with trailing spaces
            providerNames[i] = providers.get(i).name
                    + "                                                                                                                                                   ";
            providerIds[i] = providers.get(i).providerId;
        }

        // The single-choice row layout is used with CHOICE_MODE_MULTIPLE; the list's choice mode
        // is what lets several rows stay checked.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, providerNames);
        providerList.setAdapter(arrayAdapter);
        providerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                // ListView toggles a row before calling this listener, so a count of 0 means the
                // click unchecked the last row; that row is rechecked and a toast explains why.
                if(providerList.getCheckedItemCount() == 0) {
                    providerList.setItemChecked(position, true);
                    Toast.makeText(getActivity(), R.string.msg_you_have_to_include_at_least_one_provider, Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setTitle(R.string.search_provider);

        // Each button must be set on the builder to exist at all; onResume then swaps its click
        // handling.
        builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                // Sized by the checked count and filled in list order through a separate write
                // index j; with rows 0 and 2 checked this gives {id of row 0, id of row 2}.
                int[] selectedProviderIds = new int[providerList.getCheckedItemCount()];
                for(int i = 0, j = 0; i < providers.size(); i++) {
                    if(providerList.isItemChecked(i)) {
                        selectedProviderIds[j] = providers.get(i).providerId;
                        j++;
                    }
                }

                SearchPreferences.saveSelectedProviderIds(getActivity(), selectedProviderIds);

                if(getTargetFragment() != null)getTargetFragment().onActivityResult(SettingsActivity2.PROVIDER_DIALOG_REQUEST_CODE, 0, new Intent());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });
        builder.setNeutralButton(getString(R.string.select_all), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                // replaced in onResume
            }
        });

        builder.setCancelable(true);

        builder.setView(view);

        // Prechecks every listed provider whose id appears in the saved selection; saved ids with
        // no listed provider are skipped.
        int[] selectedProviderIds = SearchPreferences.getSelectedProviderIds(getActivity());
        for(int i = 0; i<providers.size(); i++) {
            for(int j = 0; j < selectedProviderIds.length; j++) {
                if(providers.get(i).providerId == selectedProviderIds[j]) {
                    providerList.setItemChecked(i, true);
                }
            }
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Button handlers are replaced here so that a click does not always dismiss the dialog
        final AlertDialog dialog = (AlertDialog) this.getDialog();
        // The dialog and its buttons exist only once it has been shown, which DialogFragment does
        // in onStart, before onResume.
        if (dialog != null) {
            View button = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // A listener set on the button view replaces the dialog's own handler, so the dialog
            // stays open unless dismiss is called here.
            button.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    Boolean wantToCloseDialog = Boolean.TRUE;
                    if(wantToCloseDialog) {
                        // save selected items
                        int[] selectedProviderIds = new int[providerList.getCheckedItemCount()];
                        for (int i = 0, j = 0; i < providers.size(); i++) {
                            if (providerList.isItemChecked(i)) {
                                selectedProviderIds[j] = providers.get(i).providerId;
                                j++;
                            }
                        }
                        // Saves the selection, tells the target fragment with the provider request
                        // code, then closes the dialog.
                        SearchPreferences.saveSelectedProviderIds(getActivity(), selectedProviderIds);

                        // Always reports SettingsActivity2.PROVIDER_DIALOG_REQUEST_CODE with
                        // result code 0, whatever request code was set with setTargetFragment;
                        // without a target fragment only the save happens.
                        if (getTargetFragment() != null)
                            getTargetFragment().onActivityResult(SettingsActivity2.PROVIDER_DIALOG_REQUEST_CODE, 0, new Intent());

                        dialog.dismiss();
                    }
                }
            });

            button = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            // Cancel closes without saving, so checks changed in the list are discarded.
            button.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    Boolean wantToCloseDialog = Boolean.TRUE;
                    if(wantToCloseDialog)
                        dialog.dismiss();
                }
            });

            button = dialog.getButton(Dialog.BUTTON_NEUTRAL);
            // Checks every row in the adapter and keeps the dialog open; the selection is saved
            // only if Apply is pressed afterwards.
            button.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    Boolean wantToCloseDialog = Boolean.FALSE;

                    try
                    {
                        for(int i = 0; i < providerList.getAdapter().getCount(); i++) {
                            providerList.setItemChecked(i, true);
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    if(wantToCloseDialog)
                        dialog.dismiss();
                }
            });
        }
    }
}
