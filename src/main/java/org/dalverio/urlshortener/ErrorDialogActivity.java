/*
 * Shows an error text in a screen with the light or dark theme. The text comes from the
 * "NOTIFICATION_ERROR_MSG" extra of the starting intent, and tapping OK finishes the screen.
 */
package org.dalverio.urlshortener;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ErrorDialogActivity extends Activity implements BlacklistCallback {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		// Check if we have to switch between light and dark color scheme
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The dark theme is applied before super.onCreate and setContentView so that the layout is
		// inflated with it.
		if (sp.getBoolean("useDarkColors", false)) {
			setTheme(R.style.AppBaseThemeDark);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error_dialog);
		
		Button okButton = (Button) findViewById(R.id.ed_button_ok);
	
		TextView message = (TextView) findViewById(R.id.ed_message);
		// The starting intent has to carry extras, since getExtras() is used without a null check.
		message.setText(getIntent().getExtras().getString("NOTIFICATION_ERROR_MSG"));
	
		okButton.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View arg0) {
			ErrorDialogActivity.this.finish();
			}
		});
	}
}
