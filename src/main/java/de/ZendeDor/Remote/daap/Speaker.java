package de.ZendeDor.Remote.daap;

/**
 * One entry of the speaker list (getspeakers): the computer's own speakers (id 0) or a
 * network speaker.
 */
public class Speaker {

	private final long id;
	private final String name;
	private final int relativeVolume;
	private boolean active;

	/** Reads one mdcl entry: msma id, minm name, cmvo relative volume, caia active flag. */
	Speaker(Response mdcl) {
		id = mdcl.getNumberLong("msma");
		name = mdcl.getString("minm");
		relativeVolume = (int) mdcl.getNumberLong("cmvo");
		active = mdcl.getNumberLong("caia") != 0;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** Volume 0..100 relative to the master volume. */
	public int getRelativeVolume() {
		return relativeVolume;
	}

	public boolean isActive() {
		return active;
	}

	/** Changes the local flag only; Status.setSpeakers sends the active set. */
	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isLocalSpeaker() {
		return id == 0;
	}
}
