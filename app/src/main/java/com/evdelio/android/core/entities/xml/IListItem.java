/*
 * Marker interface with no methods; Artist, Band, Genre and GenreCategory implement it.
 */
package com.evdelio.android.core.entities.xml;

public interface IListItem {

}
