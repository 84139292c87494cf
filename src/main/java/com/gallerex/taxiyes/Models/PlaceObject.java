/*
 * Holds a place from an autocomplete, details or geocode reply, whose equality and hash depend
 * only on place_id. Two objects with the same place_id therefore match in sets and maps, even if
 * their descriptions or addresses differ.
 */
package com.gallerex.taxiyes.Models;

public class PlaceObject {
    public String description;

    public String place_id;

    public PlaceGeometry geometry;

    public String formatted_address;

    /**
     * A null place_id on this object makes it equal only to itself, so two place-less entries
     * never merge.
     */
    @Override
    public boolean equals(Object that) {
        return this == that ||
                (that != null)
                        && (that instanceof PlaceObject)
                        && (this.place_id != null)
                        && (this.place_id.equals(((PlaceObject) that).place_id));
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals(), so equal objects share a hash, and a null place_id
        // always hashes to 17 * 31 = 527.
        return 17 * 31 + (this.place_id == null ? 0 : this.place_id.hashCode());
    }
}
