package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Host stand-in: the rows of a query or of an entry.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
