package com.zaldavex.radius;

/** One RADIUS attribute (RFC 2865 section 5): a type and up to 253 bytes of value. */
public class RadiusAttribute {

    private final int type;
    private final byte[] value;

    public RadiusAttribute(final int p_type, final byte[] p_value) {

        this.type = p_type;
        this.value = p_value == null ? new byte[0] : p_value.clone();
    }

    public int getType() {

        return type;
    }

    public byte[] getValue() {

        return value.clone();
    }

} // End class RadiusAttribute
