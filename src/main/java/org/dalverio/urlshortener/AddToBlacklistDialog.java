/*
 * Shows a URL from the launching intent's "INPUT_URL" extra and lets the user pick how to
 * blacklist it: this URL, its domain, domain and subdomains, or a user-defined rule. The
 * domain-and-subdomains entry is offered only when the URL is not an IP address, so the spinner
 * positions shift. The OK handler turns the selected position into a
 * BlacklistManager.addRuleFromUrl call, or opens BlacklistEditRuleActivity with the URL for a
 * custom rule. The subdomainsAllowed flag, set in onCreate, tells that handler how to read
 * position 2.
 */
package org.dalverio.urlshortener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * AddToBlacklistDialog: a dialog that lets the user add a given URL to the blacklist.
 */
public class AddToBlacklistDialog extends Activity implements ActionHandler {
	private Button discardButton;
	private Button okButton;
	private Spinner chooseRuleSpinner;
	private TextView descriptionView;
	private String inputUrl;
	private UrlShortener urlChecker;
	/**
	 * True when the spinner holds the domain-and-subdomains entry. When false, the list is [this
	 * URL, domain, user-defined], so position 2 means the user-defined rule.
	 */
	private boolean subdomainsAllowed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_to_blacklist_dialog);

		urlChecker = new UrlShortener(this.getApplicationContext());

		discardButton = (Button) findViewById(R.id.abr_discard);
		okButton = (Button) findViewById(R.id.abr_ok);
		chooseRuleSpinner = (Spinner) findViewById(R.id.abr_choose_rule);
		descriptionView = (TextView) findViewById(R.id.abr_description);

		// Without an intent, extras or the INPUT_URL key there is no URL to work on, so show an
		// error and close. The return stops onCreate from using a null inputUrl.
		if (getIntent() == null || getIntent().getExtras() == null
				|| !getIntent().getExtras().containsKey("INPUT_URL")) {
			Toast.makeText(getApplicationContext(), R.string.error_occured,
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		inputUrl = getIntent().getExtras().getString("INPUT_URL");

		descriptionView.setText(Html.fromHtml("<html><b>"
				+ getString(R.string.atb_url) + "</b><br/>" + inputUrl
				+ "</html>"));

		ArrayList<String> spinnerList = new ArrayList<String>();
		spinnerList.add(getString(R.string.atb_this_url));
		spinnerList.add(getString(R.string.atb_domain));

		// The "domain and subdomains" option is only offered when the URL allows it
		if (!urlChecker.isIpAddressUrl(inputUrl.trim())) {
			subdomainsAllowed = true;
			spinnerList.add(getString(R.string.atb_domain_subdomains));
		}

		spinnerList.add(getString(R.string.atb_userdefined_rule));

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, spinnerList);

		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// This call replaces the dropdown layout set just above, so the dropdown uses
		// spinner_no_truncate.
		spinnerAdapter
				.setDropDownViewResource(R.layout.spinner_no_truncate);

		chooseRuleSpinner.setAdapter(spinnerAdapter);

		chooseRuleSpinner.setPrompt(getString(R.string.atb_prompt));

		discardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without creating any rule.
				Toast.makeText(getApplicationContext(),
						R.string.atb_no_clicked_hint, Toast.LENGTH_LONG).show();
				finish();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// These positions must follow the order in which spinnerList was filled in
					// onCreate.
					switch (chooseRuleSpinner.getSelectedItemPosition()) {
					// The two boolean flags pick the rule scope: (false, false) here, (true,
					// false) for the domain, and (false, true) for domain and subdomains.
					case 0:
						// Only this URL
						BlacklistManager.getInstance(
								AddToBlacklistDialog.this.getApplicationContext()).addRuleFromUrl(
								inputUrl, false, false);
						Toast.makeText(getApplicationContext(),
								R.string.atb_created, Toast.LENGTH_LONG).show();

						break;
					case 1:
						// Domain
						BlacklistManager.getInstance(
								AddToBlacklistDialog.this.getApplicationContext()).addRuleFromUrl(
								inputUrl, true, false);
						Toast.makeText(getApplicationContext(),
								R.string.atb_created, Toast.LENGTH_LONG).show();

						break;
					case 2:
						if (subdomainsAllowed) {
							// Domain and subdomains
							BlacklistManager.getInstance(
									AddToBlacklistDialog.this.getApplicationContext()).addRuleFromUrl(
									inputUrl, false, true);
							Toast.makeText(getApplicationContext(),
									R.string.atb_created, Toast.LENGTH_LONG)
									.show();
						} else {
							Intent i = new Intent(AddToBlacklistDialog.this,
									BlacklistEditRuleActivity.class);
							i.putExtra("INPUT_BLACKLIST_URL", inputUrl);
							startActivity(i);
							finish();
						}

						break;
					case 3:
						// Open edit dialog with new rule
						Intent i = new Intent(AddToBlacklistDialog.this,
								BlacklistEditRuleActivity.class);
						i.putExtra("INPUT_BLACKLIST_URL", inputUrl);
						startActivity(i);
						finish();
						break;
					}
					// If addRuleFromUrl throws UnsupportedOperationException, this line is
					// skipped, so the dialog stays open after the error toast.
					finish();
				} catch (UnsupportedOperationException e) {
					Toast.makeText(getApplicationContext(),
							R.string.error_occured, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
