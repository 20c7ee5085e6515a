/*
 * Builds a themed list dialog of actions for one TorrentItem that newInstance stores in the
 * arguments under "object". The list comes from one of two string arrays, picked by whether the
 * item has a torrent file URL, and the nested adapter draws each row with a tinted icon. A tap
 * sends the chosen position to the target fragment, if one is set, through onActivityResult with
 * request code 7. The position is the result code and the item travels in an Intent extra. The
 * fragment must be created through newInstance so the arguments exist before onCreateDialog reads
 * them.
 */
package pr.adcda.bilbaora.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.apps.tsengine.R;

import pr.adcda.bilbaora.settings.ThemeUtils;
import pr.adcda.bilbaora.tags.Marker;
import pr.adcda.bilbaora.model.TorrentItem;

public final class ActionChooserDialogFragment extends DialogFragment {

    /**
     * Stores the item as a Serializable argument so it survives fragment recreation;
     * onCreateDialog reads it back under the same "object" key.
     */
    public static ActionChooserDialogFragment newInstance(
            TorrentItem item) {
        ActionChooserDialogFragment fragment = new ActionChooserDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("object", item);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Set in onAttach only when the activity implements Marker, otherwise it stays null, which is
     * why the click handler checks it before use.
     */
    private Marker listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (Marker) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is null if the fragment was not built through newInstance, so this
        // cast-and-read depends on that factory having run.
        final TorrentItem item = (TorrentItem) getArguments().getSerializable("object");
        // The dialog style comes from ThemeUtils for the current activity, so the dialog follows
        // the app's chosen theme.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(),
                ThemeUtils.getAlertDialogStyleResId(
                        this.getActivity()));
        builder.setTitle(item.title);
        int choicesResId;
        // An item with a non-empty torrentFileUrl gets the longer choice list, so item positions
        // depend on which array was used.
        if (item.torrentFileUrl != null && item.torrentFileUrl.length() > 0) {
            choicesResId = R.array.choices_with_torrent_link;
        } else {
            choicesResId = R.array.choices;
        }
        // The layout id 0 is not used to draw rows, because ActionAdapter.getView inflates its own
        // cell layout.
        ActionAdapter adapter = new ActionAdapter(getActivity(), 0, this.getResources()
                .getStringArray(choicesResId));
        // This local variable shadows the Marker field, so the handler has to reach the field
        // through ActionChooserDialogFragment.this.listener.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("object", item);
                if (getTargetFragment() != null) {
                    // Request code 7 identifies this dialog to the receiver, and the tapped
                    // position is the result code. For example, tapping the third row delivers
                    // resultCode 2, so the receiver must read positions against the same array
                    // choice made above.
                    getTargetFragment().onActivityResult(7, which, returnIntent);
                }
                if (ActionChooserDialogFragment.this.listener != null) {
                    switch (which) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            break;
                        case 3:
                            break;
                        case 4:
                            break;
                    }
                }
            }
        };
        // With setAdapter, a row tap calls the listener with that row's position and then closes
        // the dialog.
        builder.setAdapter(adapter, listener);
        return builder.create();

    }

    /**
     * Inner, non-static class, so getView can call the fragment's getActivity() and
     * getResources(); it only works while the fragment is attached.
     */
    final class ActionAdapter extends ArrayAdapter<String> {
        /**
         * Kept so that getCount and getView index the same array that was handed to the
         * superclass.
         */
        String[] items;

        public ActionAdapter(Context context, int resource, String[] choices) {
            super(context, 0, choices);
            items = choices;
        }

        @Override
        public int getCount() {
            // Positions therefore run from 0 to items.length - 1, one row per string in the chosen
            // array.
            return items.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Every call inflates a fresh cell from the cell layout and fills its text view from
            // items at that position.
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.choose_action_dialog_cell,
                    null);

            TextView tv = v.findViewById(R.id.tvChooseDialog);
            tv.setText(items[position]);
            // Positions 0 to 4 get a left icon tinted with the theme color using SRC_ATOP, which
            // keeps the icon's shape and replaces its color; position 0 is also bold. Positions 1
            // and 3 share the share icon, 2 and 4 the copy icon, and any later position shows text
            // only.
            switch (position) {
                case 0:
                    tv.setTypeface(null, Typeface.BOLD);
                    Drawable d = getResources()
                            .getDrawable(R.drawable.ic_action_file_file_download);
                    d.setColorFilter(ThemeUtils.getThemeColor(getActivity()),
                            PorterDuff.Mode.SRC_ATOP);
                    tv.setCompoundDrawablesWithIntrinsicBounds(
                            d, null, null, null);
                    // setCompoundDrawablePadding takes raw pixels, so this gap does not scale with
                    // screen density.
                    tv.setCompoundDrawablePadding(6);
                    break;
                case 1:
                    d = getResources().getDrawable(R.drawable.ic_action_social_share);
                    d.setColorFilter(ThemeUtils.getThemeColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
                    tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                    tv.setCompoundDrawablePadding(6);
                    break;
                case 2:
                    d = getResources()
                            .getDrawable(R.drawable.ic_action_content_content_copy);
                    d.setColorFilter(ThemeUtils.getThemeColor(getActivity()),
                            PorterDuff.Mode.SRC_ATOP);
                    tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                    tv.setCompoundDrawablePadding(6);
                    break;
                case 3:
                    d = getResources().getDrawable(R.drawable.ic_action_social_share);
                    d.setColorFilter(ThemeUtils.getThemeColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
                    tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                    tv.setCompoundDrawablePadding(6);
                    break;
                case 4:
                    d = getResources()
                            .getDrawable(R.drawable.ic_action_content_content_copy);
                    d.setColorFilter(ThemeUtils.getThemeColor(getActivity()),
                            PorterDuff.Mode.SRC_ATOP);
                    tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                    tv.setCompoundDrawablePadding(6);
                    break;
            }

            return v;
        }
    }
}
