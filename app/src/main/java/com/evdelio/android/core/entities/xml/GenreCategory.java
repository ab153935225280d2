/*
 * Plain holder for a genre category's id and name, filled by GenreCategories.
 */
package com.evdelio.android.core.entities.xml;

import java.io.Serializable;

public class GenreCategory implements IListItem, Serializable {
    public String Id;
    public String Name;
}
