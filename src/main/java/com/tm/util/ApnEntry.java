package com.tm.util;

/** One access point name; equal by apn and name, whatever its priority (1 = preferred). */
public final class ApnEntry {

	private String type;
	private String name;
	private int priority;

	public final void setType(final String apn) {
		type = apn;
	}

	public final void setName(final String value) {
		name = value;
	}

	public final void setPriority(final int value) {
		priority = value;
	}

	@Override
	public final boolean equals(final Object o) {
		if (!(o instanceof ApnEntry)) {
			return false;
		}
		final ApnEntry other = (ApnEntry) o;
		return (type == null ? other.type == null : type.equals(other.type))
				&& (name == null ? other.name == null : name.equals(other.name));
	}

	@Override
	public final int hashCode() {
		return (type == null ? 0 : type.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
	}
}
