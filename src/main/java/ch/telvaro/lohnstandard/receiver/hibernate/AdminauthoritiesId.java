/*
 * Composite key embedded in Adminauthorities: a row is identified by the pair of user name and
 * authority, and equality and hash code both use exactly these two fields.
 */
package ch.telvaro.lohnstandard.receiver.hibernate;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

/**
 * Key of Adminauthorities: the user and the authority.
 */
@Embeddable
public class AdminauthoritiesId implements Serializable {
	private static final long serialVersionUID = 1L;
	private String username;
	private String authority;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	@Override
	public boolean equals(Object other) {
		// Two keys match only when both fields are equal, with null matching null; instanceof also
		// lets a subclass instance match.
		return other instanceof AdminauthoritiesId && Objects.equals(username, ((AdminauthoritiesId) other).username)
				&& Objects.equals(authority, ((AdminauthoritiesId) other).authority);
	}

	@Override
	public int hashCode() {
		return Objects.hash(username, authority);
	}
}
