/*
 * Shows a licence text in a dialog, either for the user to accept or refuse, or read-only. When
 * type is true, both buttons report the choice to the listener and then close the dialog, and the
 * back key is ignored. When type is false, the buttons are hidden and the back key closes the
 * dialog. The licence text is wrapped in a small HTML page and rendered in a WebView.
 */
package com.belnolix.android.cloudnasfrontend.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.pojo.Licence;

/**
 * Licence dialog
 */
public class LicenceDialog extends Dialog {

	/**
	 * Licence dialog listener
	 */
	public interface LicenceListener {

		/**
		 * Accept licence
		 */
		void accept();

		/**
		 * Refuse licence
		 */
		void refuse();
	}

	/**
	 * Licence dialog calback
	 */
	private final LicenceListener licenceListener;
	/**
	 * Licence content
	 */
	private final Licence licence;
	/**
	 * Licence dilog type
	 */
	private final boolean type;
	/** Context */
	private final Context context;

	/**
	 * 
	 * Class constructor
	 * 
	 * @param context
	 *            current context (for rendering)
	 */
	public LicenceDialog(Context context, Licence licence,
			LicenceListener licenceListener, boolean type) {
		super(context);
		this.licenceListener = licenceListener;
		this.licence = licence;
		this.type = type;
		this.context = context;
	}

	/* (non-Javadoc)
	 * @see android.app.Dialog#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// When type is true the back key does nothing, so the user has to press a button; when
		// false it dismisses without calling the listener.
		if (!type)
			dismiss();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		View licenceView = mInflater.inflate(R.layout.licence_dialog,
				null);
		// The root view gets a minimum width of 80% of the screen width in pixels; for example,
		// 1080 px gives 864 px, truncated by the int cast.
		licenceView.setMinimumWidth((int) (screenWidth * 0.8f));
		setContentView(licenceView);
		setTitle(context.getResources().getText(R.string.app_name));
		Button accept = (Button) findViewById(R.id.licenceAccept);
		Button refuse = (Button) findViewById(R.id.licenceRefuse);
		WebView content = (WebView) findViewById(R.id.licenceContent);

		content.getSettings().setDefaultTextEncodingName("utf-8");
		// Set the licence content
		String html = "<html>"
				+ "<body text=\"#FFFFFF\" bgcolor=\"#206794\">"
				+ licence.getLicenceContent().replaceAll("\n", "\n<br>")
				+ "</body></html>";

		// Newlines in the licence text become a newline plus <br>, because HTML collapses plain
		// newlines; the body sets fixed text and background colours.
		content.loadData(html, "text/html; charset=utf-8", "utf-8");
		// React to user clicks on item
		if (type) {
			// Both buttons share one listener class, which tells them apart by view id.
			accept.setOnClickListener(new OKListener());
			refuse.setOnClickListener(new OKListener());
		} else {
			// In read-only mode the buttons are removed from the layout, so onBackPressed is what
			// closes the dialog.
			accept.setVisibility(View.GONE);
			refuse.setVisibility(View.GONE);
		}
	}

	/**
	 * OK/CANCEL click Listener
	 * 
	 */
	private class OKListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Any view id other than licenceAccept counts as a refusal; with a null listener the
			// callback is skipped.
			if (licenceListener != null) {
				if (v.getId() == R.id.licenceAccept)
					licenceListener.accept();
				else
					licenceListener.refuse();
			}
			// The dialog closes after every click, whether or not a listener is set.
			dismiss();
		}
	}
}
