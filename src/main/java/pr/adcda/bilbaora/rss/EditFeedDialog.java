/*
 * Lets the user change the title and URL of a saved feed and reports the edit to the hosting
 * activity. newInstance puts the FeedItem into the arguments as a Serializable, and onAttach keeps
 * the activity as the EditListener. onCreateDialog fills both fields from the item. Only the
 * positive button reports back; the neutral one just closes the dialog.
 */
package pr.adcda.bilbaora.rss;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import pr.adcda.bilbaora.settings.HttpClient;

public final class EditFeedDialog extends DialogFragment {
    private EditListener listener;

    public static EditFeedDialog newInstance(RssMainActivity.FeedItem item) {
        EditFeedDialog dialog = new EditFeedDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("feed", item);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (EditListener) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString() + " must implement listener");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final RssMainActivity.FeedItem item = (RssMainActivity.FeedItem) getArguments().getSerializable("feed");
        // Uses the same layout and field ids as FeedDialogs, but here both fields stay editable.
        View view = getActivity().getLayoutInflater().inflate(com.apps.tsengine.R.layout.input_rss_layout, null);
        final TextInputEditText titleInput = view.findViewById(com.apps.tsengine.R.id.edtInputRssFeedTitle);
        final TextInputEditText urlInput = view.findViewById(com.apps.tsengine.R.id.edtInputRssFeedUrl);
        titleInput.setText(item.title);
        urlInput.setText(item.url);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.setTitle(getString(com.apps.tsengine.R.string.input_rss_dialog_title)).setPositiveButton(getString(com.apps.tsengine.R.string.edit), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Without a network the typed text is dropped, and the listener gets null for the
                // item, the title and the URL. onFeedEdited therefore has to accept an all-null
                // call.
                if (!HttpClient.isNetworkAvailable(getContext())) {
                    listener.onFeedEdited(null, null, null);
                    return;
                }
                // The text is passed as typed, with no trimming or URL check. The original item
                // goes along so the listener can tell which feed changed.
                listener.onFeedEdited(item, titleInput.getText().toString(), urlInput.getText().toString());
            }
        }).setNeutralButton(getString(com.apps.tsengine.R.string.cancel), null).create();
    }

    public interface EditListener {
        void onFeedEdited(RssMainActivity.FeedItem feedItem, String title, String url);
    }
}
