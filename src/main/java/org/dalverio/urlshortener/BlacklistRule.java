package org.dalverio.urlshortener;

import java.io.Serializable;

/**
 * A blacklist rule: a unique title that is shown to the user, the rule itself
 * and whether the rule is active.
 *
 */
public class BlacklistRule implements Serializable {

	/**
	 * Keep this fixed so that rules serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = -4834956932214951397L;
	private String rule, title;
	private boolean active;
	
	protected BlacklistRule(String rule, String title, boolean active) {
		this.rule = rule;
		this.title = title;
		this.active = active;
	}
	
	protected String getRule() {
		return rule;
	}

	/**
	 * Setters flag the repository as changed. The constructor does not, so creating a rule alone
	 * leaves the flag untouched.
	 */
	protected void setRule(String rule) {
		this.rule = rule;
		BlacklistManager.changed = true;
	}
	
	protected void setActive(boolean active) {
		this.active = active;
		BlacklistManager.changed = true;
	}
	
	protected String getTitle() {
		return title;
	}

	protected void setTitle(String title) {
		this.title = title;
		BlacklistManager.changed = true;
	}

	protected boolean isActive() {
		return active;
	}
}
