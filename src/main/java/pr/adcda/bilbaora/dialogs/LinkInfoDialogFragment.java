/*
 * Shows a themed, cancelable message dialog whose title, description and link come from the
 * arguments set by newInstance. Pressing OK opens the link. A value starting with "http" goes to
 * AppLauncher.openUrl, any other non-empty value goes to AppLauncher.openInPlayStore as it is, and
 * a null or empty link does nothing. Any exception thrown while opening is caught and its stack
 * trace printed, so the dialog closes without crashing the app.
 */
package pr.adcda.bilbaora.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import pr.adcda.bilbaora.settings.AppLauncher;
import pr.adcda.bilbaora.settings.ThemeUtils;

public final class LinkInfoDialogFragment extends DialogFragment {

    public static LinkInfoDialogFragment newInstance(String title,
                                                     String description, String link) {
        LinkInfoDialogFragment fragment = new LinkInfoDialogFragment();
        Bundle arguments = new Bundle();
        // The keys "title", "descr" and "link" must match the ones onCreateDialog reads back.
        arguments.putString("title", title);
        arguments.putString("descr", description);
        arguments.putString("link", link);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title");
        String description = args.getString("descr");
        final String link = args.getString("link");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                ThemeUtils.getAlertDialogStyleResId(
                        getActivity()))
                .setTitle(title)
                .setCancelable(true)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok,
                        new Dialog.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (link != null && link.length() > 0) {
                                        // This is a plain prefix test, so "https" links also take
                                        // this branch; every other non-empty string is handed to
                                        // openInPlayStore.
                                        if (link.startsWith("http")) {
                                            AppLauncher.openUrl(link, getActivity());
                                        } else {
                                            AppLauncher.openInPlayStore(getActivity(), link);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
        return builder.create();
    }
}
