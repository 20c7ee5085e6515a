/*
 * Non-cancelable alert with a title and an HTML description that reports the user's choice to its
 * host activity, which must implement BlockingDialogListener. Quit reports false. Yes first stores
 * "blocking_dialog_accepted" in default preferences, which SplashActivity checks so the notice is
 * not shown again, and then reports true.
 */
package pr.adcda.bilbaora.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;

import pr.adcda.bilbaora.settings.ThemeUtils;

public final class BlockingDialogFragment extends DialogFragment {

    /**
     * Title and description travel in the arguments Bundle so they survive the fragment being
     * recreated.
     */
    public static BlockingDialogFragment newInstance(String title, String descr)
    {
        BlockingDialogFragment fragment = new BlockingDialogFragment();

        // Not cancelable: the two buttons are the only ways out.
        fragment.setCancelable(false);

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("descr", descr);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            // The listener is the host activity; a host without the interface leaves it unset.
            this.listener = (BlockingDialogListener) activity;
        } catch (ClassCastException e) {
        }
    }

    public interface BlockingDialogListener
    {
        void onBlockingResult(boolean accepted);
    }

    private BlockingDialogListener listener;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = this.getArguments();

        String title = args.getString("title");
        String descr = args.getString("descr");

        Spanned htmlText;
        // On API 24 and up the flag form is used, since the one-argument fromHtml is deprecated
        // there; FROM_HTML_MODE_LEGACY keeps the same parsing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            htmlText = Html.fromHtml(descr,
                    Html.FROM_HTML_MODE_LEGACY);
        } else {
            htmlText =  Html.fromHtml(descr);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeUtils.getAlertDialogStyleResId(getActivity()));
        builder.setTitle(title)
                .setMessage(htmlText)
                .setNegativeButton("Quit app", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        listener.onBlockingResult(false);
                    } })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // The acceptance is saved before the callback, so SplashActivity's later
                        // checks already see it; apply makes the new value visible in memory at
                        // once.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("blocking_dialog_accepted", true).apply();
                        listener.onBlockingResult(true);
                    } });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
