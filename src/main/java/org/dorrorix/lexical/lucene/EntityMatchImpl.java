/*
 * Holds one lexical search hit: an entity built from a URI and preferred label, plus the matched
 * label, the highlighted text, a float score, and root and binding type strings that are set after
 * construction. Equality and hashing use only the entity, so two hits for the same entity are
 * equal whatever their scores or labels.
 */
package org.dorrorix.lexical.lucene;

import java.util.Objects;

import org.dorrorix.suggest.EntityMatch;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIURI;

public final class EntityMatchImpl implements EntityMatch {

	// ///////////
	// Fields //
	// ///////////

	/**
	 * The entity name taken from ei:preferredLabel
	 */
	private EIEntity entity;
	private String highlight;
	private String matchLabel;
	private float score;
	private String rootTypeLabel;
	private String bindingTypeURIStr;

	// /////////////////
	// Constructors //
	// /////////////////

	public EntityMatchImpl(String prefLabel, String matchLabel, String highlight, String URI, float score) {
		// These checks run only with assertions enabled; otherwise null labels are stored as
		// given.
		assert prefLabel != null;
		assert highlight != null;
		assert matchLabel != null;
		// With a null URI no entity is built, so getEntity returns null, toString prints "null",
		// and all such matches are equal with hash 0.
		if (URI != null) {
			this.entity = EIEntity.create(EIURI.create(URI), prefLabel);
		}
		this.highlight = highlight;
		this.matchLabel = matchLabel;
		this.score = score;
	}

	// /////////////////////
	// Public Methods //
	// /////////////////////

	public EIEntity getEntity() {
		return entity;
	}

	public float getScore() {
		return score;
	}

	@Override
	public String getHighlight() {
		return highlight;
	}
	
	@Override
	public String getMatchLabel() {
		return matchLabel;
	}
	
	@Override
	public void setRootTypeLabel(String rootType) {
		this.rootTypeLabel = rootType;
	}
	
	@Override
	public String getRootTypeLabel() {
		return rootTypeLabel;
	}
	
	public void setBindingTypeURIStr(String typeStr) {
		this.bindingTypeURIStr = typeStr;
	}
	
	public String getBindingTypeURIStr() {
		return bindingTypeURIStr;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(highlight);
		sb.append(" (");
		sb.append(entity);
		sb.append(", ");
		sb.append(score);
		sb.append(")");
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(entity);
	}
	
	@Override
	public boolean equals(Object other) {
		// A null argument fails instanceof, so equals(null) returns false.
		if (!(other instanceof EntityMatchImpl)) return false;
		
		return Objects.equals(((EntityMatchImpl)other).entity, entity);
	}

}
