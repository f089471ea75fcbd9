package com.raltatia.datacollection.util;

/**
 * A column of a stored table: its name, the class of its values and the schema version that
 * added it.
 */
public interface ColumnSource {

    String getName();

    Class getValueType();

    int getMinVersion();
}
