/*
 * A plain holder for one message field: its name, numeric id, data object and type code, all
 * public and starting as null or zero. The constructors fill different subsets of these, and
 * toString shows each one, turning the type code into a name through TibrvMsg.getTypeName.
 */
package com.tibco.tibrv;

public class TibrvMsgField
{
    public String name = null;
    public int    id   = 0;
    public Object data = null;
    public short  type = 0;

    // Constructors
    public TibrvMsgField()
    {
    }

    /**
     * Copies references only, so both fields share the same data object; a null argument throws
     * NullPointerException.
     */
    public TibrvMsgField(
        TibrvMsgField field)      // other TibrvMsgField
    {
        this.name = field.name;
        this.data = field.data;
        this.id   = field.id;
        this.type = field.type;
    }

    /**
     * The id and type keep their default of zero.
     */
    public TibrvMsgField(
        String name,
        Object data)
    {
        this.name = name;
        this.data = data;
    }

    public TibrvMsgField(
        String name,
        Object data,
        short type)
    {
        this.name = name;
        this.data = data;
        this.type = type;
    }

    public TibrvMsgField(
        String name,
        Object data,
        short type,
        int id)
    {
        this.name = name;
        this.data = data;
        this.type = type;
        this.id   = id;
    }

    // Object.toString()
    public String toString()
    {
        String str = "";
        
        str += "TibrvMsgField[";
        str += "name=" + this.name;
        str += ",id=" + this.id;
        
        str += ",type=" + TibrvMsg.getTypeName(this.type);
        str += "(" + String.valueOf(this.type) + ")";
        
        str += ",data=";
        // A null data value prints as the text null.
        str += (this.data==null) ? "null" : this.data.toString();
        
        str += "]";
        return str;
    }
}
