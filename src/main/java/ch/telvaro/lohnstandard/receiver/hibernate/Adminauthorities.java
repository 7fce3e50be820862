/*
 * Maps each ADMINAUTHORITIES row to an entity whose only state is its composite key of user name
 * and authority, held in an embedded AdminauthoritiesId.
 */
package ch.telvaro.lohnstandard.receiver.hibernate;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An authority granted to an admin user.
 */
@Entity
@Table(name = "ADMINAUTHORITIES")
public class Adminauthorities {
	@EmbeddedId
	private AdminauthoritiesId id;

	public Adminauthorities() {
	}

	public Adminauthorities(AdminauthoritiesId id) {
		this.id = id;
	}

	public AdminauthoritiesId getId() {
		return id;
	}
}
