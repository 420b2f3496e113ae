package com.renravia.quantiamd;

/**
 * A person an audio message can be sent to. toString gives the display name, which is what the
 * recipient spinner shows.
 */
public class AudioRecipient {
	private final long userId;
	private final String email;
	private final String displayName;

	public AudioRecipient(long userId, String email, String displayName) {
		this.userId = userId;
		this.email = email;
		this.displayName = displayName;
	}

	public long getUserId() {
		return userId;
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
