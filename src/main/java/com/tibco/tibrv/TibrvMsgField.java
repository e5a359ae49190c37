package com.tibco.tibrv;

/**
 * <p><code>TibrvMsgField</code> is a container class for messages fields.</p>
 * 
 * @see com.tibco.tibrv.TibrvMsg
 */
public class TibrvMsgField {
    /**
     * Public fields; unset members stay null or 0.
     */
    public String      name = null;
    public int         id = 0;
    public Object      data = null;
    public short       type = 0;

    /**
     * The constructor for an empty-initialized message field.
     */
    public
    TibrvMsgField() {
    }

    /**
     * The copy-constructor for a message field.
     * 
     * @param f the field to be copied.
     */
    public
    TibrvMsgField(TibrvMsgField f) {
        name = f.name;
        // The data object is shared with the source field, not duplicated.
        data = f.data;
        id   = f.id;
        type = f.type;
    }

    /**
     * Constructs a message field, given a name and data.
     * 
     * @param fieldName field name
     * @param fieldData field data, can be null.
     */
    public
    TibrvMsgField(String fieldName, Object fieldData) {
        name = fieldName;
        // `type` and `id` stay 0.
        data = fieldData;
    }

    /**
     * Constructs a message field, given a name, data, and type.
     * 
     * @param fieldName field name
     * @param fieldData field data, can be null.
     * @param fieldType field type
     */
    public
    TibrvMsgField(String fieldName, Object fieldData, short fieldType) {
        name = fieldName;
        data = fieldData;
        type = fieldType;
    }

    /**
     * Constructs a message field, given a name, data, type, and ID.
     * 
     * @param fieldName field name
     * @param fieldData field data, can be null.
     * @param fieldType field type
     * @param fieldID field id
     */
    public
    TibrvMsgField(String fieldName, Object fieldData, short fieldType, int fieldID) {
        name = fieldName;
        data = fieldData;
        type = fieldType;
        id   = fieldID;
    }

    /**
     * Converts the field contents into a <code>java.lang.String</code>.
     */
    public String
    toString() {
        String sdata = (data == null) ? "null" : data.toString();
        // The numeric type follows its name in parentheses, e.g. type 8 gives "(8)".
        String stype = "(" + String.valueOf(type) + ")";

        return "TibrvMsgField[name=" + name 
                              + ",id=" + id 
                              + ",type="
                              + TibrvImplMsgUtil.getTypeName(type) + stype
                              + ",data=" + sdata
                              + "]";
    }
}
