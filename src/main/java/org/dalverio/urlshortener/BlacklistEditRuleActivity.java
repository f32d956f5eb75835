/*
 * Lets the user create, edit or delete one blacklist rule. A rule is stored as a protocol prefix,
 * which is picked from a spinner, followed by a pattern typed into a text field. onCreate either
 * loads an existing rule by the title passed in the intent, or starts a new one, optionally
 * prefilled from a URL. Any change to the pattern, the protocol or either test URL re-runs
 * updateTestResult. Saving, deleting and leaving all go through the BlacklistManager singleton,
 * and leaving first asks to save when hasUnsavedChanges finds differences. Clipboard monitoring in
 * UrlShortenerService is paused while this screen is in front and resumed in onPause.
 */
package org.dalverio.urlshortener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class BlacklistEditRuleActivity extends Activity implements BlacklistCallback {
	private TextView headlineView;
	private CheckBox activeCheckbox;
	private Button helpButton;
	private EditText titleInput, ruleInput, testUrl1Input, testUrl2Input;
	private Button saveButton, openBracketButton, closeBracketButton, wildcardButton, openSquareBracketButton, pipeButton;
	private Button closeSquareBracketButton, dotButton, slashButton, deleteButton;
	/**
	 * Title under which editedRule is stored in BlacklistManager. Save compares it with the
	 * trimmed input to decide between renameRule and saveRules.
	 */
	private String originalTitle;
	/**
	 * Stays null while a new, unsaved rule is edited. It becomes non-null once an existing rule is
	 * loaded or a new rule is first saved, and this selects the save path, the delete-button label
	 * and the change check.
	 */
	private BlacklistRule editedRule;
	private TextView testResultLabel;
	private Spinner protocolSpinner;
	/**
	 * Assigned at the end of onCreate and used only by updateTestResult to accept or reject test
	 * URLs.
	 */
	private UrlShortener urlValidator;
	/**
	 * isNewRule is set once in onCreate and stays true after a first save, so leaving still opens
	 * BlacklistActivity anew. isDeleting is set after a confirmed delete or discard and makes
	 * hasUnsavedChanges return false, so no save prompt follows.
	 */
	private boolean isNewRule = false, isDeleting = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    	// Check if we have to switch between light and dark color scheme
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The theme has to be set before super.onCreate and setContentView so that the layout is
		// inflated with it.
		if (sp.getBoolean("useDarkColors", false)) {
			setTheme(R.style.AppBaseThemeDark);
		}
		
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_blacklist_edit_rule);
		setContentView(R.layout.activity_blacklist_edit_rule);

        // Pause monitoring of clipboard
        UrlShortenerService.monitoringPaused = true;

        // Set default input mode
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Show back button in title bar 
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Setup input fields and callbacks
		activeCheckbox = (CheckBox) findViewById(R.id.aber_checkbox_active);
		titleInput = (EditText) findViewById(R.id.aber_input_title);
		ruleInput = (EditText) findViewById(R.id.aber_input_rule);
		testUrl1Input = (EditText) findViewById(R.id.aber_input_test_url_1);
		testUrl2Input = (EditText) findViewById(R.id.aber_input_test_url_2);
		helpButton = (Button) findViewById(R.id.aber_button_help);
		openBracketButton =  (Button) findViewById(R.id.aber_accessibility_open_bracket);
		closeBracketButton =  (Button) findViewById(R.id.aber_accessibility_close_bracket);
		wildcardButton =  (Button) findViewById(R.id.aber_accessibility_wildcard);
		openSquareBracketButton =  (Button) findViewById(R.id.aber_accessibility_open_square_bracket);
		pipeButton = (Button) findViewById(R.id.aber_accessibility_pipe);
		closeSquareBracketButton =  (Button) findViewById(R.id.aber_accessibility_close_square_bracket);
		dotButton =  (Button) findViewById(R.id.aber_accessibility_dot);
		slashButton =  (Button) findViewById(R.id.aber_accessibility_slash);
		saveButton = (Button) findViewById(R.id.aber_button_save);
		deleteButton = (Button) findViewById(R.id.aber_button_delete_rule);
		protocolSpinner = (Spinner) findViewById(R.id.aber_spinner_protocol);
		testResultLabel = (TextView) findViewById(R.id.aber_label_test_result);
		headlineView = (TextView) findViewById(R.id.aber_headline);
		
		
		// We may have to open a blacklist rule passed by the calling activity
		testResultLabel.setText("");
		// The title extra is a key into the map from getRules(). If no rule has that title,
		// editedRule stays null and the screen behaves as for a new rule.
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().get("INPUT_BLACKLIST_RULE_TITLE") != null) {
			editedRule = BlacklistManager.getInstance(getApplicationContext()).getRules().get(
					getIntent().getExtras().get("INPUT_BLACKLIST_RULE_TITLE"));
			
			if (editedRule != null) {
				headlineView.setText(editedRule.getTitle());
				activeCheckbox.setChecked(editedRule.isActive());
				originalTitle = editedRule.getTitle();
				titleInput.setText(originalTitle);
				
				String protocol = editedRule.getRule().substring(0, editedRule.getRule().indexOf("://") + 3);
				String rule =  editedRule.getRule().substring(editedRule.getRule().indexOf("://") + 3);
				ruleInput.setText(rule);
				
				// Selects the spinner entry whose text equals the protocol. If none matches, the
				// spinner keeps its current entry, and a later save stores that entry's prefix
				// instead.
				for (int i = 0; i < protocolSpinner.getCount(); i++) {
					if (protocol.equals(protocolSpinner.getItemAtPosition(i).toString())) {
						protocolSpinner.setSelection(i);
						break;
					}
				}
			}
		}
		
		// New rules start as active, and isNewRule makes every way out return by starting
		// BlacklistActivity.
		if (editedRule == null) {
			activeCheckbox.setChecked(true);
			isNewRule = true;
			
			// A URL may have been passed to create the new rule from
			if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("INPUT_BLACKLIST_URL") != null &&
					getIntent().getExtras().getString("INPUT_BLACKLIST_URL").trim().length() > 0) {
				
				// Only the rule string of the rule created from the passed URL is used. It is
				// split into protocol and pattern the same way as a stored rule, and the title is
				// left empty for the user.
				String url = BlacklistManager.getInstance(getApplicationContext()).createRule( getIntent().getExtras().getString("INPUT_BLACKLIST_URL"), true, false).getRule();
				String protocol = url.substring(0, url.indexOf("://") + 3);
				String rule = url.substring(url.indexOf("://") + 3);
				ruleInput.setText(rule);
				
				for (int i = 0; i < protocolSpinner.getCount(); i++) {
					if (protocol.equals(protocolSpinner.getItemAtPosition(i).toString())) {
						protocolSpinner.setSelection(i);
						break;
					}
				}
			}
		}
		

		
		// On help clicked
		helpButton.setOnClickListener(new View.OnClickListener() {

			// Shows the tutorial text, rendered from HTML, in a plain dialog that its own close
			// button dismisses.
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				final Dialog dialog = new Dialog(BlacklistEditRuleActivity.this);
	    		dialog.setContentView(R.layout.tutorial_blacklist);
	    		dialog.setTitle(R.string.tutbl_headline);
	    		final Button closeButton =  (Button) dialog.findViewById(R.id.tutbl_close);  
	    		
	    		// Set long description 
	    		TextView text = (TextView) dialog.findViewById(R.id.tutbl_text);
	    		text.setText(Html.fromHtml(getString(R.string.tutbl_text)));
	    		
	    		closeButton.setOnClickListener(new View.OnClickListener() {

	    			public void onClick(View v) {
	    				dialog.dismiss();
	    			}
	    		});
	    		
	    		dialog.show();
	    	}
		});
		
		
		// All three watchers act only after the text has changed, so updateTestResult always reads
		// the current field contents.
		ruleInput.addTextChangedListener(new TextWatcher() {
	         public void afterTextChanged(Editable s) {
	        	 updateTestResult();
	         }
	         public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
	         public void onTextChanged(CharSequence s, int start, int before, int count) {}
	     });
		
		testUrl1Input.addTextChangedListener(new TextWatcher() {
	         public void afterTextChanged(Editable s) {
	        	 updateTestResult();
	         }
	         public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
	         public void onTextChanged(CharSequence s, int start, int before, int count) {}
	     });
		
		testUrl2Input.addTextChangedListener(new TextWatcher() {
	         public void afterTextChanged(Editable s) {
	        	 updateTestResult();
	         }
	         public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
	         public void onTextChanged(CharSequence s, int start, int before, int count) {}
	     });
		
		// The protocol is part of the pattern being tested, so changing it re-evaluates the test
		// URLs as well.
		protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				updateTestResult();
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Shows "discard" while editedRule is null and "delete" otherwise; it runs again after a
		// new rule's first save.
		updateDeleteButtonLabel();
		
		// These buttons insert pattern characters at the cursor position, and each insert triggers
		// the rule watcher.
		openBracketButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				insertAtCursor("(");
			}
		});
		
		closeBracketButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				insertAtCursor(")");
			}
		});
		
		wildcardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				insertAtCursor("*");
			}
		});
		
		openSquareBracketButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				insertAtCursor("[");
			}
		});
		
		pipeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				insertAtCursor("|");
			}
		});
		
		closeSquareBracketButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				insertAtCursor("]");
			}
		});
		
		dotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				insertAtCursor(".");
			}
		});
		
		slashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				insertAtCursor("/");
			}
		});

		// Asks for confirmation first; only the positive button acts, and the negative one just
		// closes the dialog.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	// Must be set before onBackPressed so that hasUnsavedChanges reports
				        	// false and the screen closes without a save prompt. For an unsaved
				        	// new rule nothing is removed and the input is simply dropped.
				        	isDeleting = true;
				        	if (editedRule != null) {
				        		BlacklistManager.getInstance(getApplicationContext()).removeRule(editedRule.getTitle());
				        	}
				        	onBackPressed();
				            break;
				        }
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(BlacklistEditRuleActivity.this);
				// The message depends on whether a stored rule will be removed or only unsaved
				// input dropped.
				if (editedRule != null) {
					builder.setMessage(R.string.confirm_delete_blacklist_rule).setPositiveButton(R.string.yes, dialogClickListener)
				    	.setNegativeButton(R.string.no, dialogClickListener).show();
				} else {
					builder.setMessage(R.string.confirm_discard_blacklist_rule).setPositiveButton(R.string.yes, dialogClickListener)
			    	.setNegativeButton(R.string.no, dialogClickListener).show();
				}
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title is trimmed but the pattern is stored untrimmed. Only the emptiness
				// check at 291 uses the trimmed pattern, and validity is checked on the protocol
				// plus the raw pattern.
				String newTitle = titleInput.getText().toString().trim();
				String newRule = protocolSpinner.getSelectedItem().toString() + ruleInput.getText().toString();
				
				// Checks run in order and the first failure only shows a toast: empty title, empty
				// pattern, then a pattern that isValidPattern rejects. Nothing is stored until all
				// of them pass.
				if (newTitle.length() == 0) {
					Toast.makeText(getApplicationContext(), R.string.aber_toast_not_saved_no_title, Toast.LENGTH_LONG).show();
				} else if (ruleInput.getText().toString().trim().length() == 0) {
					Toast.makeText(getApplicationContext(), R.string.aber_toast_not_saved_no_rule, Toast.LENGTH_LONG).show();
				} else if (!BlacklistManager.getInstance(getApplicationContext()).isValidPattern(newRule)) {
					Toast.makeText(getApplicationContext(), R.string.aber_toast_not_saved_rule_makes_no_sense, Toast.LENGTH_LONG).show();
				} else {
					// An existing rule is changed in place and saved through the repository, by
					// renaming when the title changed. originalTitle follows so later saves compare
					// against the new title.
					if (editedRule != null) {
						// These setters also set BlacklistManager.changed, as shown in
						// BlacklistRule.
						editedRule.setActive(activeCheckbox.isChecked());
						editedRule.setRule(newRule);
						if (!originalTitle.equals(newTitle)) {
							BlacklistManager.getInstance(getApplicationContext()).renameRule(originalTitle, newTitle);
							originalTitle = newTitle;
						} else {
							BlacklistManager.getInstance(getApplicationContext()).saveRules();
						}
						headlineView.setText(editedRule.getTitle());
						Toast.makeText(getApplicationContext(), R.string.aber_toast_saved, Toast.LENGTH_SHORT).show();
					} else {
						// Title uniqueness is checked only when a new rule is added; the rename
						// path at 303 does not check here.
						if (BlacklistManager.getInstance(getApplicationContext()).nameExists(newTitle)) {
							Toast.makeText(getApplicationContext(), R.string.aber_toast_not_saved_already_exist, Toast.LENGTH_LONG).show();
						} else {
							// Once the rule is added, editedRule and originalTitle are set, so
							// later saves on this screen take the edit path above.
							editedRule = new BlacklistRule( newRule, newTitle, activeCheckbox.isChecked());
							BlacklistManager.getInstance(getApplicationContext()).addRule(newTitle, editedRule);
							originalTitle = newTitle;
							updateDeleteButtonLabel();
							Toast.makeText(getApplicationContext(), R.string.aber_toast_saved, Toast.LENGTH_SHORT).show();
						}
					}
					
					// Check if another rule has the same pattern and notify user
					String duplicatedName = BlacklistManager.getInstance(getApplicationContext()).findNameConflict(newRule, editedRule);
					if (duplicatedName != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.aber_toast_same_rule) + duplicatedName +
								getString(R.string.aber_toast_same_rule2), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		urlValidator = new UrlShortener(getApplicationContext());
	}
	
	
    /**
     * Keeps the delete button's label in step with whether a stored rule exists.
     */
    private void updateDeleteButtonLabel() {
		if (editedRule == null) {
			deleteButton.setText(R.string.aber_button_discard);
		} else {
			deleteButton.setText(R.string.aber_button_delete);
		}
	}


	/**
	 * Inserts a character at cursor position.
	 * @param character
	 */
    private void insertAtCursor(String character) {
		// Replaces the current selection with the given text and puts the cursor after it. For
		// example, with "abc" and characters 1 to 2 selected, inserting "*" gives "a*c" with the
		// cursor at 2. setText fires the rule watcher, so the test result is refreshed as well.
		int cursorPos = ruleInput.getSelectionStart();
		ruleInput.setText(ruleInput.getText().toString().substring(0, cursorPos) + 
				character + ruleInput.getText().toString().substring(ruleInput.getSelectionEnd(), ruleInput.getText().toString().length()));
		ruleInput.setSelection(cursorPos + character.length());
	}


	/**
     * Checks if a test URL matches the rule that is currently edited
     */
	private void updateTestResult() {
    	// The label is cleared when both test URLs are blank or the pattern is empty. It shows a
    	// hint when the pattern is invalid, and otherwise shows one HTML line per non-blank test
    	// URL.
    	if (testUrl1Input.getText().toString().trim().length() > 0 || testUrl2Input.getText().toString().trim().length() > 0) {
    		if (ruleInput.getText().toString().length() > 0) {
    			if (!BlacklistManager.getInstance(getApplicationContext()).isValidPattern(protocolSpinner.getSelectedItem().toString() +
    					ruleInput.getText().toString())) {
    				testResultLabel.setText(R.string.aber_rule_does_not_make_sense);
    			} else {
    				String url1 = testUrl1Input.getText().toString().trim();
    				String url2 = testUrl2Input.getText().toString().trim();
    				String message = "";
    				// String.matches needs the whole URL to match the regex built from the
    				// protocol plus the pattern, so a match on only part of the URL counts as no
    				// match.
    				String pattern = BlacklistManager.getInstance(getApplicationContext()).toRegex(protocolSpinner.getSelectedItem().toString() + ruleInput.getText().toString());

    				// Check URL 1
    				if (url1.length() > 0) {
    					// Patterns always start with a protocol, so a test URL needs one too.
    					// Without "://", or when UrlShortener rejects the URL, a hint is shown
    					// instead of a result.
    					if (url1.contains("://") && urlValidator.isValidUrl(url1)) {
    						if (url1.matches(pattern)) {
    							// Matches are shown in green and non-matches in red, each followed
    							// by a line break so the URL 2 line appears below.
    							message = "URL 1: " + "<font color=\"" + "#00aa04" + "\"><b>" + getString(R.string.aber_url_matches) + "</b></font><br/>"; 
    						} else {
    							message = "URL 1: " + "<font color=\"" + "#e94444" + "\"><b>" + getString(R.string.aber_url_not_matches) + "</b></font><br/>";
    						}
    					} else {
    						message = "URL 1: " + getString(R.string.aber_enter_test_url_with_protocol) + "<br/>";
    					}
    				}

    				// URL 2 is handled like URL 1, and its line is appended to any URL 1 line
    				// already in the message.
    				if (url2.length() > 0) {
    					if (url2.contains("://")  && urlValidator.isValidUrl(url2)) {
    						if (url2.matches(pattern)) {
    							message = message + "URL 2: " + "<font color=\"" + "#00aa04" + "\"><b>" + getString(R.string.aber_url_matches) + "</b></font><br/>"; 
    						} else {
    							message = message + "URL 2: " + "<font color=\"" + "#e94444" + "\"><b>" + getString(R.string.aber_url_not_matches) + "</b></font><br/>";
    						}
    					} else {
    						message = message + "URL 2: " + getString(R.string.aber_enter_test_url_with_protocol) + "<br/>";
    					}
    				}

    				// Html.fromHtml turns the font and bold tags into styled text for the label.
    				testResultLabel.setText(Html.fromHtml("<html>" + message + "</html>"));
    			}
    		} else {
    			testResultLabel.setText("");
    		}
    	} else {
    		testResultLabel.setText("");
    	}
    	
    	// When the label is still empty, for example with no test URLs entered, the pattern is
    	// still checked so that an invalid rule shows its hint anyway.
    	if (testResultLabel.getText().toString().length() == 0) {
    		// If after all checks the result is still empty: Check if rule makes sense
    		if (!BlacklistManager.getInstance(getApplicationContext()).isValidPattern(protocolSpinner.getSelectedItem().toString() +
					ruleInput.getText().toString())) {
    			testResultLabel.setText(R.string.aber_rule_does_not_make_sense);
    		}
    	}
    }
	
	/**
	 * Checks if user changed something. If so, the 'abort dialog' will popup.
	 * @return
	 */
	private boolean hasUnsavedChanges() {
		// Always false once a delete or discard is confirmed. For a new rule, only non-blank title
		// or pattern text counts, so the checkbox and spinner are ignored. For an existing rule, a
		// change to the title, the protocol plus pattern, or the active flag all count.
		boolean result = false;
		if (!isDeleting) {
			// For an existing rule, the title is compared trimmed, as save stores it. The rule is
			// compared with the protocol prepended, as it is stored.
			if (editedRule == null) {
				if (titleInput.getText().toString().trim().length() > 0 || ruleInput.getText().toString().trim().length() > 0) {
					result  = true;
				}
			} else if (!titleInput.getText().toString().trim().equals(editedRule.getTitle()) || !(protocolSpinner.getSelectedItem().toString()  + ruleInput.getText().toString())
					.equals(editedRule.getRule()) || activeCheckbox.isChecked() != editedRule.isActive()) {
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// If user changed something, a message will popup before he returns to previous activity
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            // performClick runs the save synchronously. If it failed with a toast, the
		            // input still differs from what is stored, so the screen stays open for the
		            // user to fix it.
		            saveButton.performClick();
		            if (!hasUnsavedChanges()) {
		            	// Leaving after a new rule returns by finishing this screen and starting
		            	// BlacklistActivity, instead of the default back handling.
		            	if (isNewRule) {
			            	Intent intent = new Intent(BlacklistEditRuleActivity.this, BlacklistActivity.class);
			            	BlacklistEditRuleActivity.this.finish();
			            	startActivity(intent);
		            	} else {
		            		BlacklistEditRuleActivity.super.onBackPressed();
		            	}
		            }
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            if (isNewRule) {
		            	Intent intent = new Intent(BlacklistEditRuleActivity.this, BlacklistActivity.class);
		            	BlacklistEditRuleActivity.this.finish();
		            	startActivity(intent);
	            	} else {
	            		BlacklistEditRuleActivity.super.onBackPressed();
	            	}
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(BlacklistEditRuleActivity.this);
		// hasUnsavedChanges decides whether to ask at all, and editedRule picks the prompt for an
		// existing rule or a new one.
		if (hasUnsavedChanges() && (editedRule != null)) {
			builder.setMessage(R.string.aber_toast_save_before_back).setPositiveButton(R.string.yes, dialogClickListener)
		    	.setNegativeButton(R.string.no, dialogClickListener).show();
		} else if (hasUnsavedChanges()) {
			builder.setMessage(R.string.aber_toast_save_before_back_new_rule).setPositiveButton(R.string.yes, dialogClickListener)
	    	.setNegativeButton(R.string.no, dialogClickListener).show();
		} else {
			// With no changes, the screen closes at once, using the same two exits as the dialog.
			if (isNewRule) {
            	Intent intent = new Intent(BlacklistEditRuleActivity.this, BlacklistActivity.class);
            	BlacklistEditRuleActivity.this.finish();
            	startActivity(intent);
        	} else {
        		BlacklistEditRuleActivity.super.onBackPressed();
        	}
		}
 	}
	
	
	// ---------------------------------------------------
    // Life cycle methods
    // ---------------------------------------------------
    
    @Override
    public void onStart () {
       // Pauses clipboard monitoring again whenever the screen becomes visible, since onPause
       // clears the flag.
       super.onStart();
        
       // Pause monitoring of clipboard
       UrlShortenerService.monitoringPaused = true;
    }
    
    @Override
    public void onResume() {
      super.onResume();
      
      // Pause monitoring of clipboard     
      UrlShortenerService.monitoringPaused = true;
    }
    
    @Override
    public void onPause() {
        // Each return to this screen re-pauses monitoring in onStart or onResume.
        super.onPause();
        
        // Resume monitoring of clipboard 
        UrlShortenerService.monitoringPaused = false;
     }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The title-bar back arrow goes through onBackPressed, so it gets the same save prompt as
	    // the hardware back button.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
