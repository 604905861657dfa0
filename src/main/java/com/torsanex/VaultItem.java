package com.torsanex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/*! \internal */
public class VaultItem implements Iterable<Map.Entry<String, Object>> {
    /**
     * The constructor replaces this instance with the core passed in, so every getter reads that
     * core.
     */
    DatabaseCore.ObjectDatabaseCore core = new DatabaseCore.ObjectDatabaseCore();

    private final String id;
    private final String itemKey;
    /**
     * Stored as milliseconds; getPurchaseDate builds a new Date on each call, so changing the
     * returned Date leaves this item unchanged.
     */
    private final long purchaseDate;

    protected VaultItem(String id, String itemKey, long purchaseDate, DatabaseCore.ObjectDatabaseCore core) {
        this.id = id;
        this.itemKey = itemKey;
        this.purchaseDate = purchaseDate;
        // Keeps a reference to the caller's core, so later changes made through that core show up
        // in this item.
        this.core = core;
    }

    /** Get the id that uniquely identifies the item. */
    public String getId() { return id; }

    /** Get the item-key of the item. */
    public String getItemKey() { return itemKey; }

    /** Time of purchase. */
    public Date getPurchaseDate() { return new Date(purchaseDate); }

    public String toString() {
        return "Id:"+id+", Key:"+itemKey+" "+core.toString();
    }


    /** Get the number of properties on this item. */
    public int size(){
        return core.getValues().size();
    }

    /** Get all property names. */
    public ArrayList<String> properties(){ return core.keys(false); }

    /** Does the item contain a property at the given property expression. */
    public boolean contains(String propertyExpression) throws TorsaNexError{
        // A property counts as present whenever the Get deep action returns anything non-null.
        return core.performDeepAction(propertyExpression, DatabaseCore.DeepAction.Get, null) != null;
    }

    /**
     * Get the value of the property at propertyExpression as a plain object.
     * @param propertyExpression The expression
     * @return The value of the property
     * @throws TorsaNexError
     */
    public Object getValue(String propertyExpression) throws TorsaNexError{
        // The defaulted overloads pass false and treat a null result as not found. The overloads
        // that pass true call the result directly and rely on deepGet never returning null for
        // them.
        return core.deepGet(propertyExpression, true).getAsObject();
    }

    public String getString(String propertyExpression) throws TorsaNexError{
        return core.deepGet(propertyExpression, true).getString();
    }

    /** The string value of the property at propertyExpression or the default value if not found. */
    public String getString(String propertyExpression, String defaultValue) throws TorsaNexError{
        // The default is used only when nothing is found at the expression. A value that is found
        // but has another type still goes to getString.
        BigDBValue val = core.deepGet(propertyExpression, false);
        return val != null ? val.getString() : defaultValue;
    }

    /** The integer value of the property at propertyExpression. */
    public int getInt(String propertyExpression) throws TorsaNexError{
        return core.deepGet(propertyExpression, true).getInt();
    }

    /** The integer value of the property at propertyExpression or the default value if not found. */
    public int getInt(String propertyExpression, int defaultValue) throws TorsaNexError{
        BigDBValue val = core.deepGet(propertyExpression, false);
        return val != null ? val.getInt() : defaultValue;
    }

    /** The unsigned integer value of the property at propertyExpression. */
    public int getUInt(String propertyExpression) throws TorsaNexError{
        return core.deepGet(propertyExpression, true).getUInt();
    }

    /** The unsigned integer value of the property at propertyExpression or the default value if not found. */
    public int getUInt(String propertyExpression, int defaultValue) throws TorsaNexError{
        BigDBValue val = core.deepGet(propertyExpression, false);
        return val != null ? val.getUInt() : defaultValue;
    }

    /** The long value of the property at propertyExpression. */
    public long getLong(String propertyExpression) throws TorsaNexError{
        return core.deepGet(propertyExpression, true).getLong();
    }

    /** The long value of the property at propertyExpression or the default value if not found. */
    public long getLong(String propertyExpression, long defaultValue) throws TorsaNexError{
        BigDBValue val = core.deepGet(propertyExpression, false);
        return val != null ? val.getLong() : defaultValue;
    }

    /** The boolean value of the property at propertyExpression. */
    public boolean getBool(String propertyExpression) throws TorsaNexError{
        return core.deepGet(propertyExpression, true).getBool();
    }

    /** The boolean value of the property at propertyExpression or the default value if not found. */
    public boolean getBool(String propertyExpression, boolean defaultValue) throws TorsaNexError{
        BigDBValue val = core.deepGet(propertyExpression, false);
        return val != null ? val.getBool() : defaultValue;
    }

    /** The float value of the property at propertyExpression. */
    public float getFloat(String propertyExpression) throws TorsaNexError{
        return core.deepGet(propertyExpression, true).getFloat();
    }

    /** The float value of the property at propertyExpression or the default value if not found. */
    public float getFloat(String propertyExpression, float defaultValue) throws TorsaNexError{
        BigDBValue val = core.deepGet(propertyExpression, false);
        return val != null ? val.getFloat() : defaultValue;
    }

    /** The double value of the property at propertyExpression. */
    public double getDouble(String propertyExpression) throws TorsaNexError{
        return core.deepGet(propertyExpression, true).getDouble();
    }

    /** The double value of the property at propertyExpression or the default value if not found. */
    public double getDouble(String propertyExpression, double defaultValue) throws TorsaNexError{
        BigDBValue val = core.deepGet(propertyExpression, false);
        return val != null ? val.getDouble() : defaultValue;
    }

    /** The bytes value of the property at propertyExpression. */
    public byte[] getBytes(String propertyExpression) throws TorsaNexError{
        return core.deepGet(propertyExpression, true).getBytes();
    }

    /** The bytes value of the property at propertyExpression or the default value if not found. */
    public byte[] getBytes(String propertyExpression, byte[] defaultValue) throws TorsaNexError{
        BigDBValue val = core.deepGet(propertyExpression, false);
        return val != null ? val.getBytes() : defaultValue;
    }

    /** The date-time value of the property at propertyExpression. */
    public Date getDateTime(String propertyExpression) throws TorsaNexError{
        return core.deepGet(propertyExpression, true).getDateTime();
    }

    /** The date-time value of the property at propertyExpression or the default value if not found. */
    public Date getDateTime(String propertyExpression, Date defaultValue) throws TorsaNexError{
        BigDBValue val = core.deepGet(propertyExpression, false);
        return val != null ? val.getDateTime() : defaultValue;
    }

    /** The object value of the property at propertyExpression. */
    public DatabaseObject getObject(String propertyExpression) throws TorsaNexError{
        return core.deepGet(propertyExpression, true).getObject();
    }

    /** The array value of the property at propertyExpression. */
    public DatabaseArray getArray(String propertyExpression) throws TorsaNexError{
        return core.deepGet(propertyExpression, true).getArray();
    }

    /**
     * Entries are read-only, and remove always throws UnsupportedOperationException.
     */
    public Iterator<Map.Entry<String, Object>> iterator() {
        return new Iterator<Map.Entry<String, Object>>(){
            // The names are captured when the iterator is created, so properties added later are
            // never visited. Values are read lazily, one per call to next.
            ArrayList<String> properties = properties();
            int index = 0;
            public void remove(){ throw new UnsupportedOperationException(); }
            public Map.Entry<String, Object> next() {
                if(!hasNext())
                    throw new NoSuchElementException();
                String key = properties.get(index++);
                Map.Entry<String, Object> entry;
                try {
                    Object result = getValue(key);
                    entry = new AbstractMap.SimpleImmutableEntry<String, Object>(key, result);
                } catch (TorsaNexError e) {
                    // A failed read yields the key with a null value instead of ending the loop. A
                    // null value therefore can mean either a stored null or a read that failed.
                    entry = new AbstractMap.SimpleImmutableEntry<String, Object>(key, null);
                }
                return entry;
            }
            public boolean hasNext() {
                return properties.size() > index;
            }
        };
    }
}
