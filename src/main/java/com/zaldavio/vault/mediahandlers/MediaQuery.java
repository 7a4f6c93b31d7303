package com.zaldavio.vault.mediahandlers;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

/**
 * MediaQuery is a set of flags used to select media items
 * 
 * These flags include an album, a filter, a sort (the ordering of the
 * returned items) and a collection id
 *
 */
public class MediaQuery implements Serializable, Cloneable {

	public Album album;
	public String filter;
	public Comparator<MediaItemDetails> sort;
	public int collectionId;
    public HashSet<String> fileNames;
	
	@Override
	public Object clone() {
		try {
			// The copy is shallow: album, sort and fileNames are shared with the original, so
			// changing a copied HashSet also changes the original's set.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return this;
		}
	}
	
	@Override
	public boolean equals(Object o) {
		// fileNames is not compared, so two queries that differ only in file names are equal. Null
		// album, filter or sort equals only another null.
		if (o instanceof MediaQuery) {
			MediaQuery that = (MediaQuery)o;
			
			boolean a, b, c, d;
			
			if (this.sort == null) {
				if (that.sort == null)
					a = true;
				else
					a = false;
			}
			else
				a = this.sort.equals(that.sort);
			
			if (this.album == null) {
				if (that.album == null)
					b = true;
				else
					b = false;
			}
			else
				b = this.album.equals(that.album);
			
			if (this.filter == null) {
				if (that.filter == null)
					c = true;
				else
					c = false;
			}
			else
				c = this.filter.equals(that.filter);
			
			if (this.collectionId == that.collectionId)
				d = true;
			else
				d = false;
			
			return (a && b && c && d);
		}
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Built from the fields equals compares, so equal queries hash alike.
		return Arrays.hashCode(new Object[] {sort, album, filter, collectionId});
	}
}
